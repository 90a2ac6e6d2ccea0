/*
 * Binder for clients in this process; it holds the service only weakly, so serviceRef.get() can
 * give null once the service has been collected.
 */
package com.fennorex.katyperry.music;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; they reach the service through serviceRef.
 */
public class LocalBinder
extends Binder
{
	public final WeakReference<Service> serviceRef;
	
	public LocalBinder(Service service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
