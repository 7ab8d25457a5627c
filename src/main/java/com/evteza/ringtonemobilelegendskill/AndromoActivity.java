/*
 * Base class for the app's screens. onCreate has the subclass lay out its content and then shows
 * the action bar's up arrow when isParentReachable allows it. A tap on that arrow is handled as a
 * back press. The analytics, colour, ad and parent hooks default to false, empty or doing nothing,
 * and subclasses override them.
 */
package com.evteza.ringtonemobilelegendskill;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content that the screen names, keeps its title in the
 * action bar and offers up navigation when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen has a parent screen to go up to. */
	public static class ParentNavigation
	{
		/** A parent is reachable when another screen of the app's list started this one's task. */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// Both tests must pass: this screen may not be the root of its task, and the parent
			// list must hold more than one name; with the base's empty array the answer is false.
			return !activity.isTaskRoot() && activity.getParentClassNamesArray().length > 1;
		}
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * By default, analytics gets the screen's current title and the concrete class's simple name.
	 */
	protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

	protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }

	protected boolean isDetailActivity() { return false; }

	protected boolean isParentReachable() { return false; }

	public String[] getParentClassNamesArray() { return new String[0]; }

	protected boolean getHandleCustomWindowColor() { return false; }

	/** Called with the toolbar's background and foreground colours; -1 where there is none. */
	protected void onToolbarSwatchReady(int background, int foreground) {}

	/** Called when the screen may load its ads again. */
	public void onDelayedAdLoad() {}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		// The action bar is read only after the layout is set, and it can be null, for example
		// under a theme without one; then no up arrow is shown.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/** Ends the screen's own menu; the flag asks for the base's items, of which there are none. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		// Only the menu is passed on to the framework's handler, and its answer is returned.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// android.R.id.home is the up arrow; acting as a back press, it returns to the previous
		// screen in the task rather than starting the parent again.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
