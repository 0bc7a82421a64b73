package com.pritafen.animemusicoffline;

import android.os.Binder;

/**
 * Hands a client in the same process the service that it is bound to.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    /**
     * Hands back the service object itself, so this works only for a client in the same process.
     */
    public T getService() {
        return service;
    }
}
