package com.belrelia.audiobook;

final class Audioplayer_1585029691_2f61439e21$17 implements TrackInfoCallback {
				
				final AudioItem audioItem;
				final Audioplayer_1585029691_2f61439e21 activity;

				Audioplayer_1585029691_2f61439e21$17(final Audioplayer_1585029691_2f61439e21 activity, final AudioItem audioItem) {
					this.activity = activity;
					this.audioItem = audioItem;
				}

				/**
				 * Called when information for the online track is available
				 * @param trackInfo The track information for the selected online track
				 */
				@Override
				public final void onTrackInfo(final TrackInfo trackInfo) {
					// remove the progress dialog that shows searching for the online track
					activity.removeDialog(3);
					// forget the finished track-info task
					activity.clearTrackInfoTask();
					// When no track info is given, album, artist and genre are cleared so values
					// from an earlier download are not shown.
					activity.trackInfoTitle = audioItem.title;
					if (trackInfo != null) {
						activity.trackInfoAlbum = trackInfo.album;
						activity.trackInfoArtist = trackInfo.artist;
						activity.trackInfoGenre = trackInfo.genre;
					} else {
						activity.trackInfoAlbum = "";
						activity.trackInfoArtist = "";
						activity.trackInfoGenre = "";
					}
					activity.trackInfoComment = "";
					activity.trackInfoDescription = audioItem.uri;
					activity.resetTrackInfoScroll();
					// The flag is set before dialog 2 is shown; dialog 3 is removed first so the
					// search progress dialog does not stay over it.
					activity.showingTrackInfo = true;
					// forget the item the info was asked for
					activity.clearTrackInfoItem();
					// show the dialog that allows download
					activity.showDialog(2);
				}
				
			}
