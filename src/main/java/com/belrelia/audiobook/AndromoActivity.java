package com.belrelia.audiobook;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of every screen. A screen gives its content view, title and parent screens through
 * the hooks below; this class shows the title in the action bar and takes Up to the parent.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether one of a screen's parent classes is a screen of this app that Up can open.
	 */
	public static class ParentActivityChecker
	{
		/**
		 * @param activity the screen, an AndromoActivity
		 * @param navigationStyle the navigation style of the app's screens ("material")
		 */
		public boolean isReachable(Activity activity, String navigationStyle)
		{
			// navigationStyle plays no part; only whether findParent finds a declared screen
			// counts.
			return findParent(activity) != null;
		}
	}

	static ComponentName findParent(Activity activity)
	{
		// The cast requires an AndromoActivity; any other Activity throws ClassCastException.
		String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
		for (String className : parents)
		{
			// A screen listed as its own parent is skipped, so Up never reopens the current
			// screen.
			if (className.equals(activity.getClass().getName()))
				continue;
			ComponentName parent = new ComponentName(activity, className);
			try
			{
				// Throws NameNotFoundException for a class not declared as an activity of this
				// package; the first declared class in the array wins.
				activity.getPackageManager().getActivityInfo(parent, 0);
				return parent;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not a screen of this app
			}
		}
		return null;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** A detail screen goes Up to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called with the toolbar's colours; -1 where there are none.
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	/** Called once the screen is shown, when its ads may load. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
				actionBar.hide();
			// Up is shown for detail screens even without a reachable parent; they go Up by
			// finishing.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
		}
		onToolbarSwatchReady(-1, -1);
		// Posted, so onDelayedAdLoad runs after onCreate has returned, not during it.
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * The screens' onCreateOptionsMenu inflate their own menu and end here.
	 * @return showMenu, whether the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		// The menu shows only when both the base result and showMenu are true.
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);

		// A detail screen never starts a parent; it only finishes and returns to the screen that
		// opened it.
		ComponentName parent = isDetailActivity() ? null : findParent(this);
		if (parent != null)
		{
			// CLEAR_TOP reuses the parent when it is already in the task and drops the screens
			// above it, instead of stacking a new copy.
			startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		finish();
		return true;
	}
}
