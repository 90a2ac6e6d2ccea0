/*
 * Wraps a service in a LocalBinder and types it by the service's class.
 */
package com.fennorex.katyperry.music;

import android.app.Service;

/**
 * A LocalBinder made from the given service.
 */
public class ServiceBinder<T extends Service>
extends LocalBinder
{
	public ServiceBinder(T service)
	{
		super(service);
	}
}
