/*
 * Fills the activity's track-info fields for one captured audio item from a TrackInfo result, then
 * dismisses dialog 3 and opens dialog 2 with them.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem val$item;

	AudioplayerActivity$17(final AudioplayerActivity owner,
			final AudioItem paramAudioItem) {
		this.activity = owner;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo paramTrackInfo) {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		activity.infoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and description blanked so no
		// values from an earlier item remain.
		if (paramTrackInfo != null) {
			activity.infoArtist = paramTrackInfo.artist;
			activity.infoAlbum = paramTrackInfo.album;
			activity.infoDescription = paramTrackInfo.description;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoDescription = "";
		}
		// The comment field is blank in both branches.
		activity.infoComment = "";
		activity.infoPath = val$item.path;
		AudioplayerActivity.access$5100(activity);
		activity.showingTrackInfo = true;
		AudioplayerActivity.access$5500(activity);
		activity.showDialog(2);
	}
}
