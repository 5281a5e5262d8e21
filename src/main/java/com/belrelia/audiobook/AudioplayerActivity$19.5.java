/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity activity;

	AudioplayerActivity$19(final AudioplayerActivity owner) {
		this.activity = owner;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
