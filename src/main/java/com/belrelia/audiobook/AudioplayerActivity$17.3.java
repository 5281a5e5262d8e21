/*
 * Takes track metadata for one AudioItem, copies it into the activity's track fields, then closes
 * dialog 3 and opens dialog 2 with the result.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$17
	implements TrackInfoCallback
{

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
        audioplayer.removeDialog(3);
        audioplayer.resetResultCount();
        audioplayer.trackTitle = audioitem.title;
        // A null trackinfo still opens the result dialog, but with artist, album and genre blank,
        // so values from an earlier track are not left behind.
        if(trackinfo != null)
        {
            audioplayer.trackArtist = trackinfo.artist;
            audioplayer.trackAlbum = trackinfo.album;
            audioplayer.trackGenre = trackinfo.genre;
        } else
        {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackPath = audioitem.path;
        audioplayer.showFinalResultDialog();
        audioplayer.trackInfoShown = true;
        audioplayer.refreshViews();
        audioplayer.showDialog(2);
	}

	final AudioItem audioitem;
	final AudioplayerActivity audioplayer;

	AudioplayerActivity$17(AudioplayerActivity audioplayer1, AudioItem audioitem1)
	{
        super();
        audioplayer = audioplayer1;
        audioitem = audioitem1;
	}
}
