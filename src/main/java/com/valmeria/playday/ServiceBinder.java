/*
 * Gives a client in the same process the service object itself; the tests cast the binder they get
 * from binding to ServiceBinder of AudioCacheService and call getService.
 */
package com.valmeria.playday;

import android.os.Binder;

/**
 * The {@code ServiceBinder} class hands a bound client the service itself.
 *
 * @param <T> The class of the service.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * The bound service.
     */
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    /**
     * Returns the bound service.
     *
     * @return The service instance.
     */
    public T getService()
    {
        return service;
    }
}
