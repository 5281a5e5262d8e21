package com.belrelia.audiobook;

/**
 * Passes track details from the downloader to the activity for one audio item.
 */
final class AudioplayerActivity$16  implements Downloader.TrackListener {
	final AudioplayerActivity player;
	final AudioItem audioItem;
	AudioplayerActivity$16(AudioplayerActivity player,
			AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
	{
		this.player.showTrackInfo(this.audioItem, paramTrackInfo2);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only status codes -3 and -1 keep their message for the activity; any other code is
		// ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.player.lastBadHtml = paramString;
	}

}
