/*
 * A runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app280188;

import android.widget.Toast;

final class Radio92181$18
    implements Runnable
{
	final Radio92181 owner ;

	Radio92181$18 (Radio92181 owner) {
		this.owner = owner ;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
