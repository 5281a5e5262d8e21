/*
 * Passes a track-info download result for one AudioItem on to its AudioplayerActivity, and on some
 * errors stores the message in errorMessage.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$16
	implements Downloader.TrackListener
{

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
        audioplayer.processTrackInfoResponse(audioitem, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
        // Only codes -3 and -1 record the message; any other code leaves errorMessage as it was.
        if(i == -3)
            audioplayer.errorMessage = s;
        else
        if(i == -1)
            audioplayer.errorMessage = s;
	}

	final AudioItem audioitem;
	final AudioplayerActivity audioplayer;

	AudioplayerActivity$16(AudioplayerActivity audioplayer1, AudioItem audioitem1)
	{
        super();
        audioplayer = audioplayer1;
        audioitem = audioitem1;
	}
}
