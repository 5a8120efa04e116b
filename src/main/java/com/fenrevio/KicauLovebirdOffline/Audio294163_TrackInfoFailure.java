/*
 * Ends a failed track info lookup: closes dialog 3 and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.widget.Toast;

final class Audio294163_TrackInfoFailure implements Runnable {
				Audio294163_TrackInfoFailure(Audio294163 a) {
					super();
					audio = a;
				}

				final Audio294163 audio;

				@Override
				public final void run() {

					audio.removeDialog(3);
					Toast.makeText(audio,
							R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).show();
				}
			}
