/*
 * Closes dialog 3 on the outer Audio294164 and shows a long toast with the
 * unable_to_get_track_info string, leaving lookup state untouched.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.widget.Toast;

final class Audio294164_TrackInfoFailure
  implements Runnable
{
  final Audio294164 outer;

  Audio294164_TrackInfoFailure(Audio294164 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
