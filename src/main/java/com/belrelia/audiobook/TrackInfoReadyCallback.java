/*
 * Callback that removes dialog 3 and fills the owner's track fields once metadata arrives. It
 * takes the title and description from the item, and the artist, album and year from the metadata
 * when present. It then resets the scroll, clears the pending task and item, and shows dialog 2.
 */
package com.belrelia.audiobook;

/**
	 * Updates and displays the retrieved track metadata.
	 */
	final class TrackInfoReadyCallback implements TrackInfoCallback {
		final Podcast_1585029692_6245f59f19 owner;

		final AudioItem item;

		TrackInfoReadyCallback(
				Podcast_1585029692_6245f59f19 owner,
				AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo metaData) {
			owner.removeDialog(3);
			owner.clearTrackInfoTask();
			owner.trackTitle = item.title; 
			// With null metadata the result is the same as TrackInfoFallbackTask: empty artist,
			// album and year.
			if (metaData != null) {
				owner.trackArtist = metaData.artist;
				owner.trackAlbum = metaData.album;
				owner.trackYear = metaData.year;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackYear = "";
			}
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.clearTrackInfoItem();
			owner.showDialog(2);
		}
	}
