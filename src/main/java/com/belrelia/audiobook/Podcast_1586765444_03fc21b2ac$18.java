/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the outer object as the Toast context.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586765444_03fc21b2ac$18 implements Runnable {
	final Podcast_1586765444_03fc21b2ac outer;

	Podcast_1586765444_03fc21b2ac$18(Podcast_1586765444_03fc21b2ac outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
