/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * over the outer activity.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586767175_1aa7c4cc60$18 implements Runnable {

	final Podcast_1586767175_1aa7c4cc60 outer;

	Podcast_1586767175_1aa7c4cc60$18(Podcast_1586767175_1aa7c4cc60 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
