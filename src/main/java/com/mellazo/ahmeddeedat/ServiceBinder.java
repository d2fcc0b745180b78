package com.mellazo.ahmeddeedat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service; clients take the service from {@link #serviceRef}.
 */
class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder never keeps the service alive; get() can return null.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
