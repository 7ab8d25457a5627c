/*
 * Launches the app the way a launcher would and prints its first screen; it asserts nothing, so
 * only its output shows a problem. The launcher activity is resolved from the package's
 * MAIN/LAUNCHER intents and built with that intent. It is then laid out at 480 by 800. The title,
 * each row's two texts, the now-playing line and the visible player controls are printed.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app as Android's launcher does and prints what the screen shows. Kept out of the
 * default test run: mvn -q -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Device device = new Device();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
		// Takes the first match, so the package must declare at least one launcher activity.
		List<ResolveInfo> launchers = device.app.getPackageManager().queryIntentActivities(main, 0);
		Intent launch = new Intent(main).setClassName(device.app, launchers.get(0).activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Class<? extends Activity> type = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		device.settle();

		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		View root = activity.getWindow().getDecorView();
		// The list only has child views once it is laid out, and only rows that fit in 800 pixels
		// are counted below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// The cast requires the launcher activity to be Audio365860.
		System.out.println("Title: " + ((Audio365860)activity).getSupportActionBar().getTitle());
		for (int row = 0; row < list.getChildCount(); ++row)
		{
			ViewGroup item = (ViewGroup)list.getChildAt(row);
			System.out.println("Row " + (row + 1) + ": " + ((TextView)item.getChildAt(0)).getText() + " | " + ((TextView)item.getChildAt(1)).getText());
		}
		System.out.println("Now playing: " + text(activity, R.id.track_title)
				+ "   " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		StringBuilder controls = new StringBuilder("Controls:");
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat })
		{
			View control = activity.findViewById(id);
			// Only visible controls are listed, so an idle player shows play but not pause.
			if (control.getVisibility() == View.VISIBLE)
				controls.append(" [").append(control.getContentDescription()).append(']');
		}
		System.out.println(controls);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
