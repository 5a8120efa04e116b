package com.fenrevio.KicauLovebirdOffline;

import android.widget.Toast;

final class AudioTrackInfoFailure implements Runnable {
    final Audio294160 audio;

    AudioTrackInfoFailure(Audio294160 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Closes dialog 3 and shows a toast. No track fields or showingTrackInfo change.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
