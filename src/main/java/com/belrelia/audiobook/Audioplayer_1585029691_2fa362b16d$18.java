package com.belrelia.audiobook;

final class Audioplayer_1585029691_2fa362b16d$18
implements Runnable
{

@Override
public final void run()
{
	// Dismiss the dialog
	outer.removeDialog(3);

	Audioplayer_1585029691_2fa362b16d.access$5300(outer);

	Audioplayer_1585029691_2fa362b16d.access$5500(outer);

	// Show the current item but keep the info empty
	outer.currentTitle = item.title;
	outer.currentArtist = "";
	outer.currentAlbum = "";
	outer.currentGenre = "";
	outer.currentFileSize = "";
	outer.currentDuration = item.duration;

	Audioplayer_1585029691_2fa362b16d.access$5100(outer);
	outer.onlineTrackInfo = true;

	outer.showDialog(2);
}

	final Audioplayer_1585029691_2fa362b16d outer;
	final AudioItem item;

	Audioplayer_1585029691_2fa362b16d$18(Audioplayer_1585029691_2fa362b16d activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}
}
