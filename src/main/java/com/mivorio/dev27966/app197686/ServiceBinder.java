/*
 * Wraps a service for in-process binding, holding it weakly so the binder does not keep the
 * service alive.
 */
package com.mivorio.dev27966.app197686;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds its service weakly, so the reference may come back
 * null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The reference is set once and never changed; callers read it with get().
        serviceReference = new WeakReference<>(service);
    }
}
