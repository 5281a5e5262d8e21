package com.belrelia.audiobook;

final class Audioplayer_1585029691_2fa362b16d$17
implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dismiss the dialog
		outer.removeDialog(3);

		outer.clearTrackInfoTask();

		// Info fields are blank when no track info was received
		outer.currentTitle = item.title;
		outer.currentArtist = (info != null) ? info.artist : "";
		outer.currentAlbum = (info != null) ? info.album : "";
		outer.currentGenre = (info != null) ? info.genre : "";

		// File size is not known for online track info, so it is always left blank.
		outer.currentFileSize = "";

		outer.currentDuration = item.duration;

		outer.resetTrackInfoScroll();

		// Set before the dialog is shown so it presents the data as online info.
		outer.onlineTrackInfo = true;

		outer.clearTrackInfoItem();
		outer.showDialog(2);
	}

	final Audioplayer_1585029691_2fa362b16d outer;
	final AudioItem item;

	Audioplayer_1585029691_2fa362b16d$17(Audioplayer_1585029691_2fa362b16d activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}
}
