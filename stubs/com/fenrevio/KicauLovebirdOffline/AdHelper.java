package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;

/**
 * Stand-in for the ad service: it shows no ads.
 */
public class AdHelper
{
    public static void initialize(Context context)
    {
    }
}
