/*
 * Holds the service through a WeakReference, so the binder alone does not keep the service from
 * being garbage collected.
 */
package com.mivorio.dev702461.app843920;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder extends Binder {

    final WeakReference<Service> serviceRef;

    public ServiceBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
