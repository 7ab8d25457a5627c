/*
 * Checks how AspectRatioImageView sizes a 400x200 drawable, a 2:1 ratio, under exact measure specs
 * for each fit mode and when an ancestor's width caps it.
 */
package com.evteza.ringtonemobilelegendskill;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/** Measures a 400x200 image fitted as asked inside width x height; returns "w x h". */
	private static String measure(String fit, int width, int height, boolean limited)
	{
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (limited)
			attrs.addAttribute(R.attr.relativeTo, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5");
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(400);
		image.setIntrinsicHeight(200);
		view.setImageDrawable(image);
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
		ancestor.addView(view);
		// The measured size can exceed the exact sizes given, as the first check shows.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void fitsWidthHeightBothAndAncestorLimit()
	{
		// Width fit uses all 300 and derives 150, ignoring the 120 height. Height fit uses the 120
		// and derives 240.
		assertEquals("300x150", measure("width", 300, 120, false));
		assertEquals("240x120", measure("height", 300, 120, false));
		// Fitting both takes the tighter bound: in 300x120 the height limits the size, while in
		// 300x300 the width does.
		assertEquals("240x120", measure("width|height", 300, 120, false));
		assertEquals("300x150", measure("width|height", 300, 300, false));
		// The ancestor's width of 200 times 0.5 caps the width at 100, giving 100x50.
		assertEquals("100x50", measure("width|height", 300, 300, true));
	}
}
