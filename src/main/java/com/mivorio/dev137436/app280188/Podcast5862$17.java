/*
 * Closes the getting-track-info dialog and opens the track-info dialog for one AudioItem, showing
 * only its title and description; artist, album, year and shoutcast are blanked so earlier values
 * do not linger.
 */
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
		podcast.removeDialog(Podcast5862.DIALOG_GETTING_TRACK_INFO);
		podcast.stopLoadingIndicator();
		podcast.hideTrackInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast5862.DIALOG_TRACK_INFO);
	}
}
