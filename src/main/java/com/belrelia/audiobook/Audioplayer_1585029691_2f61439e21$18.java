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
					// hide cover items, if any 
					activity.clearTrackInfoTask();
					activity.clearTrackInfoItem();
					// set the necessary values used for displaying dialog
					activity.downloadTitle = audioItem.title;
					activity.downloadAlbum = "";
					activity.downloadArtist = "";
					activity.downloadGenre = "";
					activity.downloadComment = "";
					activity.downloadUrl = audioItem.url;
					activity.resetTrackInfoScroll();
					// Set before dialog 2 is shown, the same order as in the track-info callback.
					activity.showingDownloadDialog = true;
					// show the dialog used to download online tracks
					activity.showDialog(2);
					
				}
				
			}
