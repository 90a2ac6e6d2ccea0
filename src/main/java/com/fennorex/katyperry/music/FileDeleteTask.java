/*
 * Deletes the file at the first path passed to execute on a background thread and hands
 * File.delete's result to the callback on the main thread, false when the file was not removed.
 */
package com.fennorex.katyperry.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback whether it went.
 */
public class FileDeleteTask
extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean result);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
