/*
 * Hands out increasing request codes from one shared atomic counter, so even concurrent callers
 * never get the same code.
 */
package com.fennorex.katyperry.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, for PendingIntents that must not match each other.
 */
final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);
	
	private RequestCodes()
	{
	}
	
	static int next()
	{
		// The first call returns 1001.
		return last.incrementAndGet();
	}
}
