/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using outer as
 * the toast's Context.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Podcast_1586142621_f7e33c3b21 outer;

	TrackInfoFailedRunnable(Podcast_1586142621_f7e33c3b21 outer) {
		this.outer = outer;
	}

	@Override
    public final void run() {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
