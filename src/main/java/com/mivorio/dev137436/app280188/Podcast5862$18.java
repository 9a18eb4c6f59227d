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
		// Closes the getting-track-info dialog and shows a long toast.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
