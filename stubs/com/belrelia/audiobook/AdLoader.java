package com.belrelia.audiobook;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot run here: it shows no ad. Banner requests leave the
 * ad container empty; an interstitial is skipped and the launch it was to precede runs at once.
 */
public final class AdLoader
{
	private AdLoader()
	{
	}

	/** Would fill adContainer with a banner ad. */
	public static void loadAd(Activity activity, LinearLayout adContainer)
	{
	}

	/** Would show an interstitial ad, then run launch; here launch runs at once. */
	public static void showInterstitial(Activity activity, Runnable launch)
	{
		launch.run();
	}

	/** Would allow the next interstitial after the screen comes back (onRestart). */
	public static void reset()
	{
	}
}
