/*
 * Application subclass that sets up app-wide services and tracks whether any activity is visible.
 * Started activities are counted through lifecycle callbacks, and the static foregroundListener
 * hears only about the first start and the last stop. onCreate stores the resources and
 * application context in static fields, runs AppSetup and AdHelper, configures the AppRate rating
 * prompt, and updates the install date and launch count in the rating preference file.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Date;

public class AndromoApplication extends AirBopApplication
{
    /**
     * Static hook assigned by other code. While it is null, foreground changes are counted but not
     * reported.
     */
    public static ForegroundListener foregroundListener;
    private static Resources resources;
    private static Context appContext;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped. When moving from activity A to
     * B, B starts before A stops, so the count goes 1, 2, 1 and no background event fires.
     */
    public int startedActivityCount = 0;

    public static Context getAppContext()
    {
        return appContext;
    }

    /**
     * Uses appContext for the background case, so it needs onCreate to have run first.
     */
    static void updateForeground(boolean foreground)
    {
        if (foreground)
        {
            AppVisibility.onForeground();
            return;
        }
        AppVisibility.onBackground(appContext);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can load before any setup code uses them.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override
            public void onActivityStarted(Activity activity)
            {
                if (++startedActivityCount == 1 && foregroundListener != null)
                    foregroundListener.onForegroundChanged(true);
            }
            @Override
            public void onActivityResumed(Activity activity) { }
            @Override
            public void onActivityPaused(Activity activity) { }
            @Override
            public void onActivityStopped(Activity activity)
            {
                if (--startedActivityCount == 0 && foregroundListener != null)
                    foregroundListener.onForegroundChanged(false);
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
        // Set before AppSetup.init and AdHelper.initialize. getAppContext returns null until this
        // line has run.
        resources = this.getResources();
        appContext = this.getApplicationContext();
        AppSetup.init();
        AdHelper.initialize(this);
        // The prompt is allowed after one install day and zero launches, with a reminder interval
        // of one.
        hotchemi.android.rate.AppRate rate = hotchemi.android.rate.AppRate.with(this);
        rate.setInstallDays(1);
        rate.setLaunchTimes(0);
        rate.setRemindInterval(1);
        rate.setMessage(R.string.rate_popup_text);
        // Store the install date on first launch and count launches for the rating prompt
        if (this.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L)
        {
            // Written only while the stored install date is still the default 0, so later launches
            // keep the first timestamp.
            SharedPreferences.Editor editor = this.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // A missing key reads as 0, so the first launch stores 1 and each later onCreate adds one.
        int launchTimes = this.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = this.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    /**
     * Callback to indicate whether the application is in the foreground or background.
     */
    public interface ForegroundListener
    {
        /**
         * Called back when app moves either to foreground or background. When the first activity
         * starts this receives true, when the last started activity stops it receives false.
         * @param foreground    The new state of the app
         */
        void onForegroundChanged(boolean foreground);
    }
}
