/*
 * Reads the stored player type from the default shared preferences.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The settings screen's preferences (R.xml.preferences), read where the app needs them. */
public class PodcastPreferences
{
    public static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context)
    {
        // A missing setting gives STREAM, and so does a stored name that matches no PlayerType
        // constant, because valueOf then throws.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try
        {
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return PlayerType.STREAM;
        }
    }
}
