package com.evteza.ringtonemobilelegendskill;

/** Attribute sets of the app's own views, in the index order that each view reads. */
final class Attributes
{
	private Attributes() {}

	static final class Styleable
	{
		private Styleable() {}

		/** 0 fit (width 1, height 2), 1 heightRatio, 2 relativeTo, 3 widthRatio: ascending ids. */
		static final int[] AspectRatioImageView = {
			R.attr.fit, R.attr.heightRatio, R.attr.relativeTo, R.attr.widthRatio
		};
	}
}
