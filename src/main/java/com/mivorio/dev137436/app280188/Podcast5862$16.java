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
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dismisses dialog 3 before showing the track info dialog (2).
		podcast.removeDialog(3);
		podcast.stopLoadingIndicator();
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.hideTrackInfo();
		podcast.showDialog(2);
	}
}
