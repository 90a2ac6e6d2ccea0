package com.fennorex.katyperry.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: no ad is ever loaded, and the ad area
 * is left empty.
 */
final class AdManager
{
	private AdManager()
	{
	}
	
	static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}
	
	static void refresh()
	{
		// there are no ads to refresh
	}
}
