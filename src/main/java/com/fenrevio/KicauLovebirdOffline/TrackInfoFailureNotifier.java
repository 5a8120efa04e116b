/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.widget.Toast;

final class TrackInfoFailureNotifier
	implements Runnable
{
	final Audio294165 owner;
	
	TrackInfoFailureNotifier(Audio294165 caller)
	{
		owner = caller;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
