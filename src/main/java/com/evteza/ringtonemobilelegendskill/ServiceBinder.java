/*
 * Gives bound clients the service through a weak reference, so get() may return null once the
 * service is collected.
 */
package com.evteza.ringtonemobilelegendskill;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the local service itself. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
