/*
 * Caches whether the active network is connected, or connected or connecting, in static volatile
 * flags that any thread can read without a Context. init reads the state once and, for each new
 * application context, registers a receiver that runs update on every connectivity change. Both
 * flags stay false until init has run.
 */
package com.fennorex.katyperry.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the device's connectivity, updated by a connectivity receiver, for callers without a context.
 */
public class NetworkChecker
{
	private static Context appContext;
	private static volatile boolean online;
	private static volatile boolean available;
	
	/** Reads the state now and follows its changes in the application of the given context. */
	static synchronized void init(Context context)
	{
		Context app = context.getApplicationContext();
		// A receiver is registered only for an application context not seen before, so repeated
		// init calls add none and just refresh the state.
		if (app != appContext)
		{
			appContext = app;
			app.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					update(context);
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		update(app);
	}
	
	private static void update(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		// online needs a connected network, while available also accepts one that is connecting,
		// so available is true whenever online is.
		online = info != null && info.isConnected();
		available = info != null && info.isConnectedOrConnecting();
	}
	
	/** True while the active network is connected. */
	public static boolean isOnline()
	{
		return online;
	}
	
	/** True while the active network is connected or connecting. */
	public static boolean isAvailable()
	{
		return available;
	}
}
