/*
 * Runnable that fills the owner's track fields from the item alone, leaving artist, album, year
 * and shoutcast empty. It then clears the pending task and item, removes dialog 3 and shows dialog
 * 2.
 */
package com.belrelia.audiobook;

/**
	 * Shows the track info with only the item's own title and description.
	 */
	final class TrackInfoFallbackTask implements Runnable {
		final Podcast_1585029692_6245f59f19 owner;

		final AudioItem item;

		TrackInfoFallbackTask(Podcast_1585029692_6245f59f19 owner,
				AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfoTask();
			owner.clearTrackInfoItem();
			owner.trackTitle = item.title; 
			// Empty strings rather than null, matching what TrackInfoReadyCallback stores when no
			// metadata arrives.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
