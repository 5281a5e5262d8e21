package com.belrelia.audiobook;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the screens that bind to it. The reference is weak so a
 * client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<Service> serviceRef;

    public ServiceBinder(S service) {
        // Held as Service, so callers cast get() back to the concrete type. get() is null once the
        // service has been collected.
        serviceRef = new WeakReference<Service>(service);
    }
}
