/*
 * A runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing the other track fields; this matches the callback's null-result case, except that
 * hideTrackInfo runs before showingTrackInfo is set.
 */
package com.mivorio.dev137436.app280188;

final class Radio92181$17
    implements Runnable
{
	final Radio92181 owner ;
	final AudioItem item ;

	Radio92181$17 (Radio92181 owner, AudioItem item) {
		this.owner = owner ;
		this.item = item ;
	}   
	   
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopLoadingIndicator();
        owner.hideTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
