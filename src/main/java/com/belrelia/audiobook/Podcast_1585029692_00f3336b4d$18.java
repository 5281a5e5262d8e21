/*
 * Runs when track info can't be fetched: it closes dialog 3 and shows a long toast with the
 * failure message.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_00f3336b4d$18 implements Runnable {

	final Podcast_1585029692_00f3336b4d activity;

	Podcast_1585029692_00f3336b4d$18(Podcast_1585029692_00f3336b4d activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
