package com.mivorio.dev137436.app280188;

/** Inner class. */
final class Podcast5862$16 implements LoadCallback {
	final Podcast5862 podcast;
	final AudioItem item;

	Podcast5862$16(Podcast5862 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		// Dismisses dialog 3 before showing the track info dialog (2).
		podcast.removeDialog(3);
		Podcast5862.access$4600(podcast);
		podcast.trackInfoTitle = item.c;
		// A null TrackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.c;
			podcast.trackInfoAlbum = trackInfo.d;
			podcast.trackInfoYear = trackInfo.e;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.d;
		Podcast5862.access$4400(podcast);
		podcast.showingTrackInfo = true;
		Podcast5862.access$4800(podcast);
		podcast.showDialog(2);
	}
}
