/*
 * Runs downloads on the IntentService worker thread, one queued intent at a time, and reports each
 * stage through broadcasts that carry the source URI. onHandleIntent reads the extras, calls
 * downloadFile, then sends a downloaded or cancelled broadcast. downloadFile announces the
 * download, holds a Wi-Fi lock while HttpUtils writes the file, and sends an error broadcast on
 * I/O failure. Cancel requests arrive through onStartCommand on the main thread and set the
 * volatile cancelled flags on the service and on the current ProgressReporter. The fromUri and
 * progressReporter fields describe the download in progress, so a cancel can be matched against
 * it.
 */
package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by a cancel or by onDestroy, and read on the worker thread after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent being handled, written on the worker thread so that onStartCommand can
     * compare a cancel request against it.
     */
    private volatile String fromUri;
    /**
     * Replaced for each download, so a cancel reaches the reporter of the transfer in progress.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads fromUri to toPath (or into toPath when it is a directory).
     *
     * @param fromUri source object to download
     * @param toPath  path where download is to be saved
     * @param unacceptableMimeTypes optional, list of MIME types that are not valid downloads
     * @param overwrite should an existing file be overwritten?
     * @return the local {@link File} object, null if failure
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        // A missing source or target returns null with no broadcast here, because onHandleIntent
        // checks the same case first and reports it itself.
        if (fromUri == null || toPath == null)
            return null;

        File localFile = new File(toPath);
        // A directory target gets a file name guessed from the URI; for example, a URI ending in
        // /song.mp3 gives toPath/song.mp3.
        if (localFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            localFile = new File(localFile, filename);
        }
        // With overwrite off, an existing file is returned untouched, with no download and no
        // downloading broadcast, and onHandleIntent still reports it as downloaded.
        if (overwrite || !localFile.exists()) {
            WifiManager.WifiLock wifiLock = null;
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally frees
                    // it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring throws this exception, it is logged and the download
                        // continues without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Tell dependencies we are downloading
                String localPath = localFile.getAbsolutePath();
                // This is announced before the connection opens, so receivers learn the target
                // path even if the transfer later fails.
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app280188.extra.TO_PATH", localPath);
                sendBroadcast(intent);

                // A new reporter is made for each download. The field lets cancel paths on the
                // main thread flag it, and the local copy keeps this transfer bound to its own
                // reporter.
                progressReporter = new ProgressReporter(fromUri);
                ProgressReporter reporter = progressReporter;

                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A listed content type is turned into a FileNotFoundException, which the
                    // IOException handler below catches like any other I/O failure.
                    if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    HttpUtils.download(connection, localFile, reporter);
                }
            } catch (IOException e) {
                // Any I/O failure sends an error broadcast with the exception message and returns
                // null, so onHandleIntent sends no downloaded broadcast.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                return null;
            } finally {
                // The lock is released whether the transfer succeeded, failed or threw an
                // unchecked exception.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return localFile;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app280188.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation, so a transfer still running sees it on its reporter's next progress
        // call.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancel intents reach this queue as well, because onStartCommand passes them on after
        // acting on them, so here they are skipped.
        if ("com.mivorio.dev137436.app280188.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app280188.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app280188.extra.OVERWRITE", true);
        // An invalid request sends an error broadcast, whose URI may be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        } else {
            final File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation is checked before the result, so a cancelled request is never reported
            // as downloaded.
            if (cancelled)
                broadcastCancelled(fromUri);
            else if (localFile != null) {
                // Autoplay is passed from the request to the downloaded broadcast and defaults to
                // false.
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", false);
                String localPath = localFile.getAbsolutePath();
                Intent i = new Intent();
                i.setAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev137436.app280188.extra.TO_PATH", localPath);
                i.putExtra("com.mivorio.dev137436.app280188.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be mid-transfer, so it acts only
            // through the volatile flags and broadcasts.
            if (action != null && action.equals("com.mivorio.dev137436.app280188.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FROM_URI");
                // A cancel with no URI stops whatever is running. Otherwise the URI must be
                // non-empty and equal the current one, so a cancel for another URI is ignored.
                // Because && binds tighter than ||, an empty string never matches.
                if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    broadcastCancelled(fromUri);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents also go to the superclass, so they are queued; onHandleIntent skips them,
        // and the superclass stops the service once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns byte counts from HttpUtils into progress broadcasts and answers each progress call
     * with the cancel flag.
     */
    private final class ProgressReporter implements HttpUtils.ProgressListener {
        private String fromUri;
        /**
         * Running total of the addTotalBytes deltas, starting at zero; deltas of 1000 and then 500
         * give 1500, which is sent with every later progress broadcast.
         */
        private long totalBytes;
        /**
         * Volatile because it is written from the main thread and read on the worker thread.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent and every call returns true.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app280188.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app280188.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app280188.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev137436.app280188.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long deltaBytes) {
            totalBytes += deltaBytes;
        }
    }
}
