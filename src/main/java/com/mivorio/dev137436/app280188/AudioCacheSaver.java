package com.mivorio.dev137436.app280188;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache handed over in AUDIO_CACHE to the file FILENAME in the app's storage, on
 * its worker thread, and answers SAVED, ERROR, or CANCELLED when there was no cache to write.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev137436.app280188.extra.FILENAME");
		// Without a file name nothing is written and no answer is broadcast.
		if (filename == null || filename.length() == 0)
			return;
		final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app280188.extra.AUDIO_CACHE");
		if (cache == null) {
			// A missing cache answers CANCELLED, so it can be told apart from a write that failed.
			broadcast("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.CANCELLED", filename);
			return;
		}
		// AtomicFile keeps the previous file until the new one is complete.
		final AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
		FileOutputStream stream = null;
		try {
			stream = file.startWrite();
			final DataOutputStream out = new DataOutputStream(stream);
			cache.writeTo(out);
			// Pushes out anything the data stream still holds before finishWrite closes and
			// commits the file.
			out.flush();
			file.finishWrite(stream);
			broadcast("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.SAVED", filename);
		} catch (IOException e) {
			e.printStackTrace();
			// When startWrite itself threw, there is no stream to abandon. Otherwise failWrite
			// drops the partial file.
			if (stream != null)
				file.failWrite(stream);
			broadcast("com.mivorio.dev137436.app280188.AudioCacheSaver.broadcast.ERROR", filename);
		}
	}

	/**
	 * Every answer carries FILENAME, so a listener can tell which cache file it is about.
	 */
	private void broadcast(final String action, final String filename) {
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app280188.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
