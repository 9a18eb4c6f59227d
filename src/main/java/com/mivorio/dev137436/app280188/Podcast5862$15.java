/*
 * Download callback for one Podcast5862 and AudioItem: loaded episode info is shown for that item,
 * and error codes -1 and -3 store the message in lastBadHtml while other codes are ignored.
 */
package com.mivorio.dev137436.app280188;

/** Inner class. */
final class Podcast5862$15 implements DownloadListener2 {
	final Podcast5862 podcast;
	final AudioItem item;

	Podcast5862$15(Podcast5862 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(Episode episode) {
		podcast.showTrackInfo(item, episode);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		default:
			return;
		case -1:
		case -3:
			podcast.lastBadHtml = message;
		}
	}
}
