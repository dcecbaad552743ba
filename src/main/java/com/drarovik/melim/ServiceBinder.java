package com.drarovik.melim;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handing a local service to the clients that bind to it.
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
