package com.fenrevio.KicauLovebirdOffline;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads, and leaves a screen's ad container empty.
 */
public class AdHelper
{
    public static void initialize(Context context)
    {
    }

    public static void loadBanner(Activity activity, LinearLayout container)
    {
    }

    public static void resume()
    {
    }
}
