/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_c3c0f20a95$19 implements Runnable {
	Audioplayer_1585029691_c3c0f20a95$19(Audioplayer_1585029691_c3c0f20a95 activity) { this.activity = activity; }
	final Audioplayer_1585029691_c3c0f20a95 activity;
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
