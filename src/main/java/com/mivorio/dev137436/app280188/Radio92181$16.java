/*
 * A callback that closes dialog 3, stops the loading indicator and fills the owner's track info
 * fields from the captured item and the loaded result, then refreshes the views and shows dialog
 * 2.
 */
package com.mivorio.dev137436.app280188;

final class Radio92181$16
    implements LoadCallback
{
	final Radio92181 owner ;
	final AudioItem item ;

	Radio92181$16 (Radio92181 owner, AudioItem item) {
		this.owner = owner ;
		this.item = item ;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.stopLoadingIndicator();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still shows the dialog, with only the title and description filled.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfo();
        owner.showDialog(2);
    }

}
