/*
 * One audio cache entry: the downloaded file's path, whether it is pinned, its download or
 * playback status and when that status was set; empty() gives an entry with no file and status
 * NONE.
 */
package com.fennorex.katyperry.music;

/**
 * One entry of the audio cache: the file a download went to, whether it is kept, and its status.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}
	
	/** The path of the downloaded file, "" when there is none. */
	public String filename = "";
	public boolean pinned;
	public Status status = Status.NONE;
	/** Seconds since the epoch of the last status change; the later change wins a merge. */
	int timestamp;
	
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
