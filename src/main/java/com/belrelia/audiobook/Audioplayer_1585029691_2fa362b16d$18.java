/*
 * Shows the track info dialog for an item that has no details: it removes the wait dialog, sets
 * the title and URI, blanks the other info fields and marks the info as showing before the dialog
 * opens.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_2fa362b16d$18
implements Runnable
{

@Override
public final void run()
{
	// Dismiss the dialog
	outer.removeDialog(3);

	outer.clearTrackInfoTask();

	outer.clearTrackInfoItem();

	// Show the current item but keep the info empty
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoGenre = "";
	outer.trackInfoComment = "";
	outer.trackInfoDescription = item.uri;

	outer.resetTrackInfoScroll();
	outer.showingTrackInfo = true;

	outer.showDialog(2);
}

	final Audioplayer_1585029691_2fa362b16d outer;
	final AudioItem item;

	Audioplayer_1585029691_2fa362b16d$18(Audioplayer_1585029691_2fa362b16d activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
}
