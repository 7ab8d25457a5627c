/*
 * Looks up values in a context's theme: the resource an attribute points to, a copy of the theme
 * with a style laid over it, and colours, whether the attribute holds a colour itself or a colour
 * resource.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and themes out of the current theme's attributes. */
final class ThemeUtils
{
	private ThemeUtils() {}

	/** The theme resource that attr names in the context's theme, or 0. */
	static int resolveThemeRes(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true resolves references, so value.resourceId is the final resource; 0 means the
		// attribute is missing.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme resolveTheme(Context context, int themeRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Copies first, so the context's own theme is never changed.
		theme.setTo(context.getTheme());
		// force set to true lets the style replace attributes the base theme already sets.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	static int resolveColor(Context context, int attr)
	{
		return resolveColor(context.getTheme(), attr);
	}

	private static int resolveColor(Resources.Theme theme, int attr)
	{
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true))
			return Color.BLACK;
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		// Otherwise the attribute names a colour resource, such as a selector, and its default
		// colour is used.
		return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
	}

	/** The theme's primary text colour. */
	static int getForegroundColor(Resources.Theme theme)
	{
		return resolveColor(theme, android.R.attr.textColorPrimary);
	}

	/** The colour muted by the theme's disabled alpha, for controls that are off. */
	static int getTintedColor(Resources.Theme theme, int color)
	{
		TypedValue value = new TypedValue();
		float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		// Only alpha is scaled, e.g. an opaque 255 with 0.5 gives round(127.5) = 128.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
