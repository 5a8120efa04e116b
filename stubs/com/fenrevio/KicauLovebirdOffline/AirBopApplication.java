package com.fenrevio.KicauLovebirdOffline;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base class: a plain Application.
 * The service itself is not part of this build.
 */
public class AirBopApplication extends Application
{
}
