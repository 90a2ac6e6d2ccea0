/*
 * Looks up a screen's label by index. The index picks a class name from the activity_000_classes
 * string array, the name is joined to the package name to find the declared activity, and that
 * activity's label is returned. An index out of range, or a class the package doesn't declare,
 * yields the application's label instead.
 */
package com.fennorex.katyperry.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in the activity_000_classes list.
 */
final class ActivityNames
{
	private ActivityNames()
	{
	}
	
	static String getTitle(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		if (index >= 0 && index < classes.length)
		{
			try
			{
				// Class names in the array are relative to the package, so an entry "Main" is
				// looked up as <package>.Main.
				ComponentName name = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classes[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not declared: fall back to the app's name
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
