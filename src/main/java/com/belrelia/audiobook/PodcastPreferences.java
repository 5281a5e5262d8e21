package com.belrelia.audiobook;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen (res/xml/podcast_preferences.xml), opened from the podcast
 * screens' menus, and the readers of its settings.
 */
public class PodcastPreferences extends PreferenceActivity
{
	/** How episodes that are not downloaded play: a PlayerType name. */
	private static final String KEY_PLAYER_TYPE = "player_type";

	/** Set when the user has dismissed the "track info not available" alert for good. */
	public static final String ALERT_DISMISS_TRACK_INFO = "alert_dismiss_track_info";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	/**
	 * Read on each call, so a change on the settings screen applies from the next call.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant. STREAM is used only when the setting has never been stored.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
