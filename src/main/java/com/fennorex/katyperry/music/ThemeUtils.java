/*
 * Static helpers that read a colour or a resource id from the current theme and the background of
 * a given theme, and that derive a contrast or blended colour from ARGB ints.
 */
package com.fennorex.katyperry.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes and derives the colours the controls are drawn in.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}
	
	/** The colour the current theme gives the attribute, 0 when it gives none. */
	static int getColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		// TypedArrays come from a shared pool and must be recycled after use.
		a.recycle();
		return color;
	}
	
	/** The resource the current theme gives the attribute, 0 when it gives none. */
	static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, references are followed, so resourceId names the final
		// resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}
	
	/** The background colour of the given theme or style. */
	static int getBackgroundColor(Context context, int themeResId)
	{
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorBackground, android.R.attr.background });
		// Tries colorBackground first, then background, then falls back to white.
		int color = a.getColor(0, a.getColor(1, Color.WHITE));
		a.recycle();
		return color;
	}
	
	/** Black or white, whichever reads better on the given colour. */
	static int getContrastColor(int color)
	{
		// Gives a weighted luminance from 0 to 1; mid grey (128,128,128) gives about 0.502, and so
		// black.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}
	
	/** The colour half way between the two. */
	static int blendColors(int a, int b)
	{
		// Each channel is averaged with integer division, so alphas of 255 and 0 give 127.
		return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
				(Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
	}
}
