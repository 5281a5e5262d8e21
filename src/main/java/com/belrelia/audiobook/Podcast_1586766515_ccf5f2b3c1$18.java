/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586766515_ccf5f2b3c1$18 implements Runnable {
	
	final Podcast_1586766515_ccf5f2b3c1 podcast;
	Podcast_1586766515_ccf5f2b3c1$18(Podcast_1586766515_ccf5f2b3c1 activity) {
		podcast = activity;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
