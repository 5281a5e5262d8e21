/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched;
 * it touches dialogs, so it must run on the UI thread.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586766026_462b5fa9b0_TrackInfoErrorTask implements Runnable {
	
	final Podcast_1586766026_462b5fa9b0 activity;
	
	Podcast_1586766026_462b5fa9b0_TrackInfoErrorTask(final Podcast_1586766026_462b5fa9b0 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
