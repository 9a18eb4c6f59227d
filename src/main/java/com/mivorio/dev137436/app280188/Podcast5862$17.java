package com.mivorio.dev137436.app280188;

/** Inner class. */
final class Podcast5862$17 implements Runnable {
	final Podcast5862 podcast;
	final AudioItem item;

	Podcast5862$17(Podcast5862 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and description, leaving the
		// other fields empty.
		podcast.removeDialog(3);
		Podcast5862.access$4600(podcast);
		Podcast5862.access$4800(podcast);
		podcast.trackInfoTitle = item.c;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.d;
		Podcast5862.access$4400(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
