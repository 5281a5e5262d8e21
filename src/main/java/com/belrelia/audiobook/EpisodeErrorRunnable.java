package com.belrelia.audiobook;

import android.widget.Toast;

final class PodcastEpisodes$18 implements Runnable {

	final PodcastEpisodes this$0;

	PodcastEpisodes$18(PodcastEpisodes episodes) {
		this$0 = episodes;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
