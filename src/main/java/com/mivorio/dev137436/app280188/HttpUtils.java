package com.mivorio.dev137436.app280188;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for the downloader: open a connection, look at its content type, and copy its body
 * to a file while reporting progress.
 */
final class HttpUtils {

    /** Told about a running download; onProgress returning true stops it. */
    interface ProgressListener {
        boolean onProgress(long progressBytes);

        void addTotalBytes(long deltaBytes);
    }

    private HttpUtils() {
    }

    /**
     * Connects to an http(s) address with the given Accept header (and User-Agent, when not null)
     * and timeouts in milliseconds. An answer of 400 or above is thrown as an IOException that
     * carries the status.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // Other schemes, such as file:, are turned away before any request.
        if (!(urlConnection instanceof HttpURLConnection))
            throw new MalformedURLException("Not an HTTP address: " + url);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // This sends the request, so every header has to be set above it.
        int code = connection.getResponseCode();
        // Codes below 400 come back as a connection, including a redirect the connection did not
        // follow.
        if (code >= 400) {
            String message = connection.getResponseMessage();
            // The caller gets no connection to close, so it is closed here.
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /** True when the answer's MIME type (without parameters) is one of the given types. */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // "Audio/MPEG; charset=x" becomes "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : mimeTypes) {
            if (type != null && type.toLowerCase(Locale.US).equals(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Copies the answer's body into toFile through "toFile.part", which takes the file's place
     * once complete. The listener hears the length and each chunk's running total; when it asks
     * to stop, or the transfer fails, the partial file is removed and toFile is left as it was.
     */
    static void download(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            int length = connection.getContentLength();
            // The length is -1 when unknown (or too big for an int) and is then not reported.
            if (length > 0 && listener != null)
                listener.addTotalBytes(length);
            InputStream in = connection.getInputStream();
            // Any part file left from an earlier try is overwritten.
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // A long total keeps counting past 2 GiB.
                    total += count;
                    // Stopping returns normally, without an exception. The outer finally then
                    // deletes the part file, and toFile is untouched.
                    if (listener != null && listener.onProgress(total))
                        return;
                }
            } finally {
                out.close();
                in.close();
            }
            // Read as (exists and delete failed) or rename failed. The old file is removed first
            // because File.renameTo may not replace an existing file.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile.getPath());
            complete = true;
        } finally {
            // The connection is closed on every path, success or not.
            connection.disconnect();
            if (!complete)
                partFile.delete();
        }
    }
}
