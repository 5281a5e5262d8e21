/*
 * Receives a track-info load result for one captured audio item, passing success on through
 * access$3300 and storing the message of certain errors on the activity.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$16 implements TrackInfoLoader.TrackListener {
	final AudioplayerActivity activity;
	final AudioItem val$item;

	AudioplayerActivity$16(final AudioplayerActivity owner,
			final AudioItem paramAudioItem) {
		this.activity = owner;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onSuccess(final TrackInfo2 trackInfo) {
		AudioplayerActivity.access$3300(activity, val$item, trackInfo);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 are kept; any other code leaves trackInfoError as it was.
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.trackInfoError = errorMessage;
		}
	}
}
