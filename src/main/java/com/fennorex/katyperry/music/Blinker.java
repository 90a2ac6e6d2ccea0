/*
 * Runs a runnable on the main looper every 500 ms while running is set: tick runs it and posts
 * itself again, and stop clears the flag and removes the posted tick.
 */
package com.fennorex.katyperry.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running.
 */
final class Blinker
{
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long intervalMillis = 500;
	final Runnable tick;
	
	Blinker(final Runnable runnable)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				if (running)
				{
					runnable.run();
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
	
	void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
