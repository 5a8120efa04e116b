/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.widget.Toast;

final
class Audio294161_TrackInfoFailure implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	Audio294161_TrackInfoFailure(final Audio294161 owner) {
		this.owner = owner;
	}

	private final Audio294161 owner;
}
