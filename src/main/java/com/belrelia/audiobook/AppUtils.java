package com.belrelia.audiobook;

import android.content.Context;
import android.util.TypedValue;
import java.util.Arrays;

/**
 * Names of the app and of its top-level screens (the launcher's list, R.array.activity_000_*),
 * for share texts and analytics.
 */
public final class AppUtils
{
	private AppUtils()
	{
	}

	/** @return the screen's place in the launcher's list, or -1 when it is not listed */
	public static int getActivityId(Context context, String className)
	{
		// Matched by exact string, so className must be the fully qualified name as written in the
		// array; any other form gives -1.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_screen_classes))
			.indexOf(className);
	}

	/** @return the launcher's title of the screen at id, or the app's name for an unlisted one */
	public static String getActivityName(Context context, int id)
	{
		String[] titles = context.getResources().getStringArray(R.array.activity_000_screen_titles);
		// An out-of-range id, including -1 from getActivityId, falls back to the app label instead
		// of throwing.
		return id >= 0 && id < titles.length ? titles[id] : appLabel(context);
	}

	/** The theme's accent colour (colorAccent). */
	public static int getAccentColor(Context context)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
		// The true argument follows references, so data holds the colour itself rather than a
		// resource id.
		return value.data;
	}

	/**
	 * The app's name as the launcher shows it.
	 *
	 * @param accentColor the screen's accent colour (getAccentColor); the name is the same for
	 *                    every colour
	 */
	public static String getAppName(Context context, int accentColor)
	{
		return appLabel(context);
	}

	private static String appLabel(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
