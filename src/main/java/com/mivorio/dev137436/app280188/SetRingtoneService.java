/*
 * onHandleIntent reads the item, folder and type from extras named with PREFIX, then picks the
 * public folder for the type. It streams the source chosen by open into a file named after the
 * source's last path segment. It registers that file in the media store with the matching
 * ringtone, notification or alarm flag, and sets it as the default for the type. After the
 * null-intent check, each request ends in one broadcast.
 */
package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset, a local file or a web address) to the shared sounds folder of its
 * kind and makes it the phone's ringtone (type 1), notification sound (2) or alarm sound (4).
 * Answers with RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app280188.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to 1, the ringtone type, when the extra is absent.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri.length() == 0) {
            broadcast("ERROR", getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // 2 picks notifications, 4 picks alarms, and every other value, including 1, picks
        // ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file keeps the source's last path segment, so tones/bell.mp3 becomes bell.mp3 in
        // that folder, replacing any file of the same name.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        try {
            // If the folder still cannot be made, opening the output stream fails and an ERROR is
            // sent.
            target.getParentFile().mkdirs();
            // Both streams are closed before the media store insert, so the file is complete when
            // it is registered.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // An empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : target.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // Exactly one flag is true for types 1, 2 and 4; any other type sets all three to
            // false while the file still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // When the insert returns null, the file URI is set directly instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound != null ? sound : Uri.fromFile(target));
            broadcast("RINGTONE_SET", item.title);
        } catch (IOException | RuntimeException e) {
            broadcast("ERROR", getString(R.string.unable_to_set_sound, item.title));
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are read from folder/uri, so folder tones with uri bell.mp3 opens
            // tones/bell.mp3; a missing or empty folder uses uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Any status other than 200 throws, and onHandleIntent turns that into an ERROR
            // broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private void broadcast(String what, String text) {
        // The action is PREFIX plus RINGTONE_SET or ERROR, sent only to this package, with the
        // text in the PREFIX MESSAGE extra.
        Intent intent = new Intent(PREFIX + what).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
        intent.putExtra(PREFIX + "MESSAGE", text);
        sendBroadcast(intent);
    }
}
