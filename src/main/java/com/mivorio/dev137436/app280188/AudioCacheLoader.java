package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the file FILENAME in the app's storage, on its worker thread, and
 * answers LOADED with the cache in AUDIO_CACHE, or ERROR when the file cannot be read. A file not
 * written yet is an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
		// Without a file name there is no file to read and nothing is broadcast, so no answer
		// arrives.
		if (filename == null || filename.length() == 0)
			return;
		final AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
		AudioCacheMap cache;
		DataInputStream in = null;
		try {
			in = new DataInputStream(file.openRead());
			cache = AudioCacheMap.readFrom(in);
		} catch (FileNotFoundException e) {
			// A missing file only means nothing was saved yet, so it loads as an empty cache
			// rather than ERROR.
			cache = new AudioCacheMap();
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable file, including one with an unknown state name, answers ERROR and
			// leaves the file as it is.
			final Intent broadcast = new Intent("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);
			sendBroadcast(broadcast);
			return;
		} finally {
			try {
				// in stays null when openRead failed, so only a stream that was opened gets
				// closed.
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.mivorio.dev137436.app280188.AudioCacheLoader.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
