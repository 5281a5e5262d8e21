package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_00f3336b4d$18 implements Runnable {

	final Podcast_1585029692_00f3336b4d this$0;

	Podcast_1585029692_00f3336b4d$18(Podcast_1585029692_00f3336b4d episodes) {
		this$0 = episodes;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
