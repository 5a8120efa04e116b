package com.fenrevio.KicauLovebirdOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its clients. The reference is weak, so a client that keeps the binder
 * does not keep a destroyed service alive; get() then gives null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
