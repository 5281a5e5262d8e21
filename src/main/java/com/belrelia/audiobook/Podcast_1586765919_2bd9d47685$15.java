/*
 * Listener that passes downloaded track info for one audio item on to the activity, and keeps the
 * HTML that comes with certain download errors.
 */
package com.belrelia.audiobook;

final class Podcast_1586765919_2bd9d47685$15    implements Downloader.TrackListener
{
	final  Podcast_1586765919_2bd9d47685 outer;
	final  AudioItem item;

	Podcast_1586765919_2bd9d47685$15( Podcast_1586765919_2bd9d47685 activity, AudioItem audioItem )
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		outer.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Codes -3 and -1 both store the HTML in lastBadHtml; any other code is ignored and leaves
		// the earlier value in place.
		if (errorCode == -3) {
			outer.lastBadHtml = html;
			return;
		}
		if (errorCode == -1) {
			outer.lastBadHtml = html;
			return;
		}
		return;
	}

}
