package com.mivorio.dev137436.app280188;

import android.widget.Toast;

/** Inner class. */
final class Podcast5862$18 implements Runnable {
	final Podcast5862 podcast;

	Podcast5862$18(Podcast5862 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast5862.DIALOG_GETTING_TRACK_INFO);
		// Closes dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
