package com.belrelia.audiobook;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and tags: RSS (RFC 822, e.g. "Mon, 13 Apr 2020 10:00:00 GMT"),
 * Atom/ISO 8601 (e.g. "2020-04-13T10:00:00Z") and plain dates and years ("2020-04-13", "2020").
 */
public final class DateParser
{
	/**
	 * parse accepts a pattern only if it consumes the whole text. The order therefore decides only
	 * between patterns that both match the whole text.
	 */
	private static final String[] FORMATS = {
		"EEE, d MMM yy HH:mm:ss Z",
		"EEE, d MMM yy HH:mm Z",
		"d MMM yy HH:mm:ss Z",
		"d MMM yy HH:mm Z",
		"EEE, d MMM yy HH:mm:ss",
		"d MMM yy",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy-MM",
		"yyyy",
	};

	private DateParser()
	{
	}

	/** @return the date, or null when the text is none of the formats above */
	public static Date parse(String text)
	{
		if (text == null)
			return null;
		text = text.trim();
		// ISO 8601 zones ("Z", "+02:00") in the RFC 822 form ("+0000", "+0200") that Z reads
		if (text.endsWith("Z"))
			text = text.substring(0, text.length() - 1) + "+0000";
		else if (text.matches(".*T.*[+-]\\d\\d:\\d\\d"))
			text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);

		for (String format : FORMATS)
		{
			// A new parser is built on every attempt because SimpleDateFormat is not thread-safe.
			// Locale.US makes English day and month names parse whatever the device locale.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			// Strict mode rejects values that are out of range, such as month 13, instead of
			// rolling them over into the next year.
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(text, position);
			// The index check rejects text that has trailing characters after a date that
			// otherwise parses.
			if (date != null && position.getIndex() == text.length())
				return date;
		}
		return null;
	}
}
