package com.evteza.ringtonemobilelegendskill;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest
{
	@Test
	public void startShowsTitleRowsAndIdleControls() throws Exception
	{
		Device device = new Device();
		Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		ActivityController<Audio365860> controller = Robolectric.buildActivity(Audio365860.class, launch).setup();
		final Audio365860 activity = controller.get();
		device.settle();

		assertEquals("Ringtones", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("no track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());
	}
}
