/*
 * Holds a single object of any type; the tests cast the binder to ServiceBinder of
 * AudioCacheService or of AudioCacheControl.
 */
package com.torvalin.dangdutorgenterbaik;

import android.os.Binder;

/**
 * Returned by onBind; a client in the same process gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
