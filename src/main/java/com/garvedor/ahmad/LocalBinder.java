/*
 * Gives same-process clients direct access to the service object it was made with, typed by T so
 * no cast is needed.
 */
package com.garvedor.ahmad;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands back the service it was made with.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
