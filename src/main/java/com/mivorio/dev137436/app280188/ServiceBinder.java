package com.mivorio.dev137436.app280188;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services hand to the screens that bind them: it holds the service weakly,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
