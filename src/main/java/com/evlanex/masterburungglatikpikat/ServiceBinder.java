package com.evlanex.masterburungglatikpikat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; the service is held weakly so a client does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
