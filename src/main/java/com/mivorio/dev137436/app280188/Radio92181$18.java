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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, com.mivorio.dev137436.app280188.R.string.unable_to_get_track_info, 1).show();
    }

}
