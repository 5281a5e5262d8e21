package com.belrelia.audiobook;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/**
 * Formats play times ("m:ss", or "h:mm:ss" from an hour on) and download sizes.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** A play position or length in milliseconds. */
	public static String formatTime(int millis)
	{
		// Truncates; for example, 59999 ms shows as 0:59.
		return formatSeconds(millis / 1000);
	}

	/** A play position or length in seconds. */
	public static String formatSeconds(int seconds)
	{
		// For example, 3725 s gives 1:02:05, while 125 s gives 2:05 with no hour part.
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		int secs = seconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/** A byte count in the units of a download progress bar (KiB), which fit an int. */
	public static int toProgressUnits(long bytes)
	{
		// An int holds up to 2^31-1 KiB, about 2 TiB. Partial KiB are dropped, so 1536 bytes gives
		// 1.
		return (int) (bytes / 1024);
	}

	/**
	 * @param template a string with %1$s (bytes done) and %2$s (bytes in all),
	 *                 e.g. "Downloading %1$s of %2$s"
	 */
	public static String formatProgress(Context context, long bytes, long totalBytes, String template)
	{
		return String.format(template, Formatter.formatFileSize(context, bytes),
			Formatter.formatFileSize(context, totalBytes));
	}

	/** @param template a string with %1$s (bytes done), e.g. "Downloading %1$s" */
	public static String formatByteCount(Context context, long bytes, String template)
	{
		return String.format(template, Formatter.formatFileSize(context, bytes));
	}
}
