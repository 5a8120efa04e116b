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

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does for the app's services what Android does: creates each one on first use, hands its binder
 * to bindService, and delivers the intents started for it (an IntentService's on the calling thread).
 */
class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();

    Host()
    {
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

    /** Runs the main looper and every service intent started so far, until none is left. */
    void run() throws Exception
    {
        idle();
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; idle())
        {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL")))
            {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
                service.onStartCommand(intent, 0, 1);
        }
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
