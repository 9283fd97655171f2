package com.elreza.roostersound;

import android.os.Binder;

/**
 * The binder a service returns from onBind: it hands the service itself to a bound caller.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * The binder holds this exact instance; a caller in the same process uses it directly.
     */
    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
