/*
 * Lets a client in the same process reach the service through serviceReference, whose get() yields
 * null once the service has been collected.
 */
package com.mivorio.dev230101.app308461;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it holds the service weakly so a bound client
 * does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder
{
    final WeakReference<S> serviceReference;

    public LocalBinder(S service)
    {
        serviceReference = new WeakReference<S>(service);
    }
}
