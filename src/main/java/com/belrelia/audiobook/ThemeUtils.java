package com.belrelia.audiobook;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and screen-size helpers of the screens.
 */
public final class ThemeUtils
{
	/** Screens at least this many dp wide lay lists out in several columns. */
	private static final int WIDE_SCREEN_DP = 600;

	private ThemeUtils()
	{
	}

	public static boolean isWideScreen(Context context)
	{
		// smallestScreenWidthDp does not change with rotation, so a screen that is wide counts as
		// wide in both orientations.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= WIDE_SCREEN_DP;
	}

	/** The width, in pixels, that a grid's default column count is meant for. */
	public static int getReferenceWidth(Context context)
	{
		// 600 dp in pixels, rounded. For example, 1200 at density 2.0 and 900 at density 1.5.
		return Math.round(WIDE_SCREEN_DP * context.getResources().getDisplayMetrics().density);
	}

	/** @return the resource id the theme gives the attribute (e.g. a style), or 0 when none */
	public static int resolveAttribute(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute that points at another attribute
		// gives the final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/** The context with the theme (e.g. a toolbar theme) laid over its own. */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of the context's theme. */
	public static int getTextColor(Context context)
	{
		TypedArray colors = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try
		{
			// 0 (transparent) when the theme has no primary text colour. The array is recycled
			// after the value is read.
			return colors.getColor(0, 0);
		}
		finally
		{
			colors.recycle();
		}
	}
}
