/*
 * Fills the activity's track fields for one AudioItem with only its title and path, blanks the
 * rest, then closes dialog 3 and opens dialog 2.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$18
	implements Runnable
{

	@Override
	public final void run()
	{
        audioplayer.removeDialog(3);
        audioplayer.resetResultCount();
        // Views are refreshed before the fields below change, which is the reverse of the order in
        // AudioplayerActivity$17.
        audioplayer.refreshViews();
        audioplayer.trackTitle = audioitem.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackPath = audioitem.path;
        audioplayer.showFinalResultDialog();
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
	}

	final AudioItem audioitem;
	final AudioplayerActivity audioplayer;

	AudioplayerActivity$18(AudioplayerActivity audioplayer1, AudioItem audioitem1)
	{
        super();
        audioplayer = audioplayer1;
        audioitem = audioitem1;
	}
}
