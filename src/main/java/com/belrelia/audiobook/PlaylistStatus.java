package com.belrelia.audiobook;

/**
 * What a playlist manager service last did with its playlist. The managers keep it in their
 * preferences and send it in their broadcasts by name().
 */
public enum PlaylistStatus
{
	/**
	 * Renaming or removing a constant breaks readStatus for values already saved under the old
	 * name.
	 */
	UNKNOWN,
	LOADING,
	/** Loaded from a saved file younger than the allowed age */
	FRESH,
	/** The saved file is older than the allowed age, so it was not used */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
