package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connection, as the download rules ask about it. Callable from any thread.
 */
public class NetworkState
{
    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * A network is up or coming up, so a download may be started.
     */
    public static boolean isAvailable()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * A network is up, so queued downloads are started now.
     */
    public static boolean isOnline()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /**
     * Connected over Wi-Fi: downloaded files are kept for offline play only then.
     */
    public static boolean isWifi()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
