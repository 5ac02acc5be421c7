/*
 * Wraps a service in a Binder so a local client can reach it through serviceRef without the binder
 * keeping it alive.
 */
package net.mivorio.dev594165.app865689;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service. The reference is weak, so get() may return
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
