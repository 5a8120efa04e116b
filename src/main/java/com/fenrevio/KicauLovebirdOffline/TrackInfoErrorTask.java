package com.fenrevio.KicauLovebirdOffline;

import android.widget.Toast;

/**
 * TrackInfoErrorTask runnable that reports that the track info
 * could not be obtained.
 */
final class TrackInfoErrorTask implements Runnable {
	/**
	 * The {@link Audio294166} using this runnable task.
	 */
	final Audio294166 owner;

	TrackInfoErrorTask(Audio294166 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the toast, with the owner serving as its Context.
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
