/*
 * A download listener that passes loaded info for the captured item to the owner's showTrackInfo,
 * and for error codes -1 and -3 stores the message in owner.lastBadHtml; it ignores all other
 * codes.
 */
package com.mivorio.dev137436.app280188;

final class Radio92181$15
    implements DownloadListener2
{
	final Radio92181 owner ;
	final AudioItem item ;

	Radio92181$15 (Radio92181 owner, AudioItem item) {
		this.owner = owner ;
		this.item = item ;
	}   
	   
    @Override
    public final void onInfoLoaded(Episode shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch(code)
        {
        case -3:
        case -1:
        	owner.lastBadHtml = message;
            break;
        }
    }

}
