package com.evteza.ringtonemobilelegendskill;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: there is no ad network here, so it loads and shows no ad
 * and leaves the ad layout empty.
 */
final class AdLoader
{
	private AdLoader() {}

	static void loadInto(Activity activity, LinearLayout adLayout)
	{
	}

	static void reload()
	{
	}
}
