/*
 * A Runnable for a failed track info fetch: it removes the fetching dialog and shows a long toast
 * saying the info could not be got.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586752820_d86d3e7507_TrackInfoErrorTask implements Runnable {
	final Podcast_1586752820_d86d3e7507 podcast;

	Podcast_1586752820_d86d3e7507_TrackInfoErrorTask(Podcast_1586752820_d86d3e7507 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// dialog 3: fetching track info
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
