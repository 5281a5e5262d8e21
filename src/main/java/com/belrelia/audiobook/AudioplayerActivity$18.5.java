/*
 * Shows track info for one captured audio item without any metadata: it dismisses dialog 3, sets
 * only the title and path, blanks the other info fields and opens dialog 2.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem val$item;

	AudioplayerActivity$18(final AudioplayerActivity owner,
			final AudioItem paramAudioItem) {
		this.activity = owner;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		// Unlike the TrackInfoCallback path, access$5500 runs here before the fields are filled.
		AudioplayerActivity.access$5500(activity);
		activity.infoTitle = val$item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoDescription = "";
		activity.infoComment = "";
		activity.infoPath = val$item.path;
		AudioplayerActivity.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
