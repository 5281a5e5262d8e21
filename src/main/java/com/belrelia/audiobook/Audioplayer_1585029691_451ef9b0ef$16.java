package com.belrelia.audiobook;

/**
 * Forwards a track info result, together with the item it was requested for, to the player.
 */
final class Audioplayer_1585029691_451ef9b0ef$16 implements Downloader.TrackListener {
	final Audioplayer_1585029691_451ef9b0ef player;
	final AudioItem item;

	Audioplayer_1585029691_451ef9b0ef$16
	(
			Audioplayer_1585029691_451ef9b0ef context, AudioItem item
	)
	{
		this.player = context; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		player.showTrackInfo(item, info);
	}

	// only error codes -3 and -1 keep their message
	@Override
	public final void onError(String message, int errorCode) {
	    if (
				(errorCode == -3) || 
				(errorCode == -1)
	    ) {
	    	// Any other code leaves the previous lastBadHtml unchanged.
	    	player.lastBadHtml = message;
	    }
	}
}
