package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;

/**
 * Stand-in for the push-notification service's visibility reports: it only keeps the last state
 * told, since no push service runs in this build.
 */
public class AppVisibility
{
    static boolean foreground;

    public static void onForeground()
    {
        foreground = true;
    }

    public static void onBackground(Context context)
    {
        foreground = false;
    }
}
