/*
 * Sizes an ImageView so its drawable keeps its own width-to-height ratio. The constructor reads
 * the fit, relativeTo and ratio attributes once into final fields, and onMeasure uses them on
 * every pass. onMeasure first works out the content space the parent offers. If an ancestor id and
 * a ratio are set, it shrinks that space to a fraction of the ancestor's size. It then fixes the
 * width, the height or both from the drawable's intrinsic size, and falls back to ImageView's own
 * measuring when there is no drawable or no usable intrinsic size.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Displays an image whilst preserving the aspect ratio of the original image.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * With both flags false, onMeasure defers entirely to ImageView.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Id of an ancestor whose size caps this view; -1 means no ancestor is used.
	 */
	private final int relativeToId;
	/**
	 * The ratios default to 1.0, and the ancestor cap only applies when at least one of them
	 * differs from that.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Layout attributes come first and the style passed in fills any gaps. The array must be
		// recycled once all values are read, as done below.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
			R.styleable.AspectRatioImageView, defStyle, 0);

		// fit is a bit set: 0x01 fits the width and 0x02 fits the height. With both bits
		// set, the image fits inside both.
		matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
		matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
		relativeToId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is taken off the spec sizes here and added back onto the final exact specs, so
		// the ratio applies to the content area only.
		int wrapHorizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		int wrapVerticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - wrapHorizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - wrapVerticalPadding;

		if ((relativeToId != -1) && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up from the direct parent and stops at the first ancestor whose id matches; if
			// none matches, the loop ends at the root and nothing is capped.
			View v = (View)this.getParent();

			while (v != null)
			{
				if (v.getId() == relativeToId)
				{
					ViewGroup.LayoutParams vlp = v.getLayoutParams();

					if (vlp != null)
					{
						// A positive layout width is preferred; otherwise the ancestor's measured
						// width is used. For example, width 400, widthRatio 0.5 and 20 px of
						// horizontal padding give maxWidth 180.
						int vw = vlp.width > 0 ? vlp.width : v.getMeasuredWidth();
						double maxWidth = vw * widthRatio - wrapHorizontalPadding;
						double maxHeight = vlp.height > 0 ?
							(vlp.height * heightRatio) - wrapVerticalPadding :
							(v.getMeasuredHeight() * heightRatio) - wrapVerticalPadding;

						// The cap can only shrink the available space, and a non-positive cap
						// (such as an unmeasured ancestor) is ignored.
						if (maxWidth > 0 && availableWidth > maxWidth)
						{
							availableWidth = maxWidth;
						}

						if (maxHeight > 0 && availableHeight > maxHeight)
						{
							availableHeight = maxHeight;
						}
					}

					break;
				}

				v = (View)v.getParent();
			}
		}

		final Drawable drawable = this.getDrawable();

		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (matchWidth && matchHeight)
		{
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();

			// Drawables without an intrinsic size report -1, so any non-positive value falls back
			// to normal measuring and avoids a division by zero.
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// The smaller scale makes the image fit inside both bounds. For example, 300x120 of
			// space and a 200x100 drawable give scales 1.5 and 1.2, so the result is 240x120.
			// Math.abs keeps the scale positive if padding exceeds the spec size.
			final double widthScale = Math.abs(availableWidth / intrinsicWidth);
			final double heightScale = Math.abs(availableHeight / intrinsicHeight);
			final double scale = Math.min(widthScale, heightScale);

			// Adding 0.5 before the int cast rounds to the nearest pixel; padding is then added
			// back.
			super.onMeasure(
				MeasureSpec.makeMeasureSpec((int)(0.5 + (intrinsicWidth * scale)) + wrapHorizontalPadding, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)(0.5 + (intrinsicHeight * scale)) + wrapVerticalPadding, MeasureSpec.EXACTLY));
		}
		else if (matchWidth)
		{
			double intrinsicWidth = drawable.getIntrinsicWidth();

			if (intrinsicWidth <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			double intrinsicHeight = drawable.getIntrinsicHeight();
			// The width spec passes through unchanged and only the height is derived. For example,
			// 300 px of available width and a 200x100 drawable give a height of 150.
			double calculatedHeight = availableWidth * intrinsicHeight / intrinsicWidth;

			super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec((int)(0.5 + calculatedHeight) + wrapVerticalPadding, MeasureSpec.EXACTLY));
		}
		else if (matchHeight)
		{
			double intrinsicHeight = drawable.getIntrinsicHeight();

			if (intrinsicHeight <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}


			double intrinsicWidth = drawable.getIntrinsicWidth();
			// Mirrors the width case: 120 px of available height and a 200x100 drawable give a
			// width of 240, while the height spec is kept.
			double calculatedWidth = availableHeight * intrinsicWidth / intrinsicHeight;

			super.onMeasure(
				MeasureSpec.makeMeasureSpec((int)(0.5 + calculatedWidth) + wrapHorizontalPadding, MeasureSpec.EXACTLY),
				heightMeasureSpec);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
