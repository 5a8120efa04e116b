package com.fenrevio.KicauLovebirdOffline;

public class AppSetup
{
    /** Joins the application's foreground tracking to its visibility reports. */
    public static void init()
    {
        AndromoApplication.foregroundListener = AndromoApplication::updateForeground;
    }
}
