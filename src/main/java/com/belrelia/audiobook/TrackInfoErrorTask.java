/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be retrieved.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
		final Podcast_1585029692_6245f59f19 owner;
		TrackInfoErrorTask(Podcast_1585029692_6245f59f19 owner) {
			super();
			this.owner = owner;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);		
			Toast.makeText(owner, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).show();
		}
	};
