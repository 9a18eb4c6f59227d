/*
 * Load callback that fills Podcast5862's track-info fields from the loaded info plus this item's
 * title and description, refreshes the views and opens the track-info dialog.
 */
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
		// Dismisses the getting-track-info dialog before showing the track info dialog.
		podcast.removeDialog(Podcast5862.DIALOG_GETTING_TRACK_INFO);
		podcast.stopLoadingIndicator();
		podcast.trackInfoTitle = item.title;
		// A null result clears artist, album and year so values from an earlier item do not show.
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
		podcast.showDialog(Podcast5862.DIALOG_TRACK_INFO);
	}
}
