package com.fenrevio.KicauLovebirdOffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does for the app's services what Android does: creates each one on first use, hands its binder
 * to bindService, and delivers the intents started for it (an IntentService handles them on its own worker thread).
 */
class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();

    Host()
    {
        // A new process: no broadcast manager yet, so no receiver of an earlier test answers.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // Every media source plays for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ComponentName player = new ComponentName(app, AudioService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(player, service(AudioService.class).onBind(new Intent()));
        Intent cacheIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START", null, app, AudioCacheService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if (service == null)
            services.put(type, service = Robolectric.buildService(type).create().get());
        return (T) service;
    }

    /** Hands every service intent started so far to its service, as Android does, without waiting for workers. */
    boolean deliver()
    {
        boolean any = false;
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; any = true)
            service(serviceClass(intent)).onStartCommand(intent, 0, 1);
        return any;
    }

    private static Class<? extends Service> serviceClass(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, the started services and their worker threads until nothing is left to do. */
    void run()
    {
        do
        {
            idle();
            for (Service service : services.values())
                if (service instanceof IntentService)
                    Shadows.shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            idle();
        }
        while (deliver());
    }

    static void idle()
    {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the services, whose receivers would otherwise outlive the test. */
    void shutdown()
    {
        for (Service service : services.values())
            service.onDestroy();
    }
}
