/*
 * The binder keeps only a weak reference, so a client reading serviceRef can get null once the
 * service is collected.
 */
package com.dranelix.LaguWaliBand;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
