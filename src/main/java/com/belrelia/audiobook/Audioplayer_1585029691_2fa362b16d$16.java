package com.belrelia.audiobook;

// Receives track info and errors for an audio item
final class Audioplayer_1585029691_2fa362b16d$16
implements Downloader.TrackListener
{

	/**
	 * Activity the result is forwarded to.
	 */
	final Audioplayer_1585029691_2fa362b16d outer;
	final AudioItem item;

	Audioplayer_1585029691_2fa362b16d$16(Audioplayer_1585029691_2fa362b16d activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		// Hands the info over together with the item it was requested for.
		outer.showTrackInfo(item, trackInfo);
	}

	// Only error codes -3 and -1 keep their message
	@Override
	public final void onError(String html, int errorCode)
	{
		// Other codes leave any earlier message in place.
		if(errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
	}
}
