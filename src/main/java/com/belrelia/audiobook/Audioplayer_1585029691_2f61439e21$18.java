package com.belrelia.audiobook;

final class Audioplayer_1585029691_2f61439e21$18 implements Runnable {
				
				final AudioItem audioItem;
				final Audioplayer_1585029691_2f61439e21 activity;

				Audioplayer_1585029691_2f61439e21$18(final Audioplayer_1585029691_2f61439e21 activity, final AudioItem audioItem) {
					this.activity = activity;
					this.audioItem = audioItem;
				}

				@Override
				public final void run() {
					// remove the progress dialog that shows searching for the online track
					activity.removeDialog(3);
					// forget the finished track-info task and its item
					activity.clearTrackInfoTask();
					activity.clearTrackInfoItem();
					// set the necessary values used for displaying dialog
					activity.trackInfoTitle = audioItem.title;
					activity.trackInfoAlbum = "";
					activity.trackInfoArtist = "";
					activity.trackInfoGenre = "";
					activity.trackInfoComment = "";
					activity.trackInfoDescription = audioItem.uri;
					activity.resetTrackInfoScroll();
					// Set before dialog 2 is shown, the same order as in the track-info callback.
					activity.showingTrackInfo = true;
					// show the dialog used to download online tracks
					activity.showDialog(2);
					
				}
				
			}
