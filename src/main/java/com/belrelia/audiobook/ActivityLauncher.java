package com.belrelia.audiobook;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run; handed to AdLoader.showInterstitial, which runs it after the ad.
 */
public class ActivityLauncher implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	/**
	 * Nothing is started here; the screen opens each time run is called, on the caller's thread.
	 */
	public ActivityLauncher(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
