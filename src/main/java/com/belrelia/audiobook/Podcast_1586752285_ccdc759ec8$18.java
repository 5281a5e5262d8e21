/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586752285_ccdc759ec8$18 implements Runnable {
	final Podcast_1586752285_ccdc759ec8 owner;

	Podcast_1586752285_ccdc759ec8$18(Podcast_1586752285_ccdc759ec8 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
