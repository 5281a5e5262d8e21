package com.belrelia.audiobook;

import android.content.Context;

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
		return context.getResources().getConfiguration().smallestScreenWidthDp >= WIDE_SCREEN_DP;
	}

	/** The width, in pixels, that a grid's default column count is meant for. */
	public static int getReferenceWidth(Context context)
	{
		return Math.round(WIDE_SCREEN_DP * context.getResources().getDisplayMetrics().density);
	}
}
