/*
 * Passes Downloader track callbacks to the owner: track info goes to owner.showTrackInfo with the
 * stored item, and the error HTML is kept only for reasons -1 and -3.
 */
package com.belrelia.audiobook;

final class TrackInfoDownloadListener implements Downloader.TrackListener {

		final Podcast_1585029692_6245f59f19 owner;

		final AudioItem item;

		TrackInfoDownloadListener(Podcast_1585029692_6245f59f19 owner,
				AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String html, int reason) {
			// Any other reason code leaves owner.lastErrorHtml unchanged.
			if (reason == -3 || reason == -1) {
				owner.lastErrorHtml = html;
			}
		}

	}
