package com.velvevia.lagu_naff_best_album.offline;

import android.os.Binder;

/**
 * The binder a service returns from onBind: it hands a bound client the service itself.
 * @param <T> The type of the service.
 */
public class ServiceBinder<T> extends Binder {
    /** The service that is bound. */
    private final T service;

    /**
     * Creates a binder for a service.
     * @param service The service to hand to clients.
     */
    public ServiceBinder(T service) {
        // A client gets the service object itself, so this works only for clients in the same
        // process.
        this.service = service;
    }

    /** Returns the bound service. */
    public T getService() {
        return service;
    }
}
