/*
 * Gets a screen's title through two lookups: the class name at the index in activity_000_classes,
 * then a string resource named after that class.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.Context;

/** Titles of the app's screens, by their index in activity_000_classes. */
final class ActivityTitles
{
	private ActivityTitles() {}

	/** The string NAME_activity_title of the class at index; the app's name when there is none. */
	static String getTitle(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length)
		{
			// The string is looked up by name at run time; for the class name "Home" it asks for
			// Home_activity_title, and an id of 0 means no such string exists.
			int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
			if (id != 0)
				return context.getString(id);
		}
		return context.getString(R.string.app_name);
	}
}
