/*
 * Passes downloader results to the player: track info is shown for the captured audio item, and on
 * error code -3 or -1 the returned HTML is kept in the player's lastBadHtml.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$16  implements Downloader.TrackListener {
	final AudioplayerActivity player;
	final AudioItem audioItem;
	AudioplayerActivity$16(AudioplayerActivity player,
			AudioItem audioItem) {
		this.player = player;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		this.player.showTrackInfo(this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
			this.player.lastBadHtml = html;
	}

}
