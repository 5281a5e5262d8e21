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
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = (info != null) ? info.artist : "";
		outer.trackInfoAlbum = (info != null) ? info.album : "";
		outer.trackInfoGenre = (info != null) ? info.genre : "";

		// The comment is not known for online track info, so it is always left blank.
		outer.trackInfoComment = "";

		outer.trackInfoDescription = item.uri;

		outer.resetTrackInfoScroll();

		// Set before the dialog is shown.
		outer.showingTrackInfo = true;

		outer.clearTrackInfoItem();
		outer.showDialog(2);
	}

	final Audioplayer_1585029691_2fa362b16d outer;
	final AudioItem item;

	Audioplayer_1585029691_2fa362b16d$17(Audioplayer_1585029691_2fa362b16d activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
}
