/*
 * Launches Audio365860 from its launch intent, lays its window out at 480 by 800, and checks the
 * title, the four track rows with their descriptions, and the idle player line and buttons.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest
{
	private static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTitleRowsAndIdleControls() throws Exception
	{
		Device device = new Device();
		Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		Audio365860 activity = Robolectric.buildActivity(Audio365860.class, launch).setup().get();
		device.settle();
		View root = activity.getWindow().getDecorView();
		// Layout is needed before the list creates its row views; 800 pixels is tall enough for
		// all four rows.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);

		assertEquals("Ringtones", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		String[] rows = { "Intro|A short rising tone", "Victory|Two bright notes", "Hero One|Hero voice lines", "Hero Two|Hero voice lines" };
		// Child count equals the track count only because every row fits on screen.
		assertEquals(rows.length, list.getChildCount());
		for (int row = 0; row < rows.length; ++row)
			assertEquals(rows[row], text(list.getChildAt(row), R.id.title) + "|" + text(list.getChildAt(row), R.id.description));
		assertEquals("no track 0:00 / 0:00", text(root, R.id.track_title) + " " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
		// Idle player: play shows and pause is GONE, not just invisible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}
}
