package com.belrelia.audiobook;

final class Audioplayer_1585029691_2f61439e21$16 implements Downloader.TrackListener {
			
			final AudioItem audioItem;
			final Audioplayer_1585029691_2f61439e21 activity;
			
			Audioplayer_1585029691_2f61439e21$16(final Audioplayer_1585029691_2f61439e21 activity, final AudioItem audioItem) {
				this.activity = activity;
				this.audioItem = audioItem;
			}

			@Override
			public final void onTrackInfo(final TrackInfo2 trackInfo) {
				// Hands the looked-up track info to the activity for this audio item.
				activity.showTrackInfo(audioItem, trackInfo);
			}

			@Override
			public final void onError(String html, int reason) {
				// remember the page of the lookup that failed for these error codes
				if (reason == -3) {
					// Codes -3 and -1 record the page; every other code is ignored.
					activity.lastBadHtml = html;
				} else if (reason == -1) {
					activity.lastBadHtml = html;
				}
			}
			
		}
