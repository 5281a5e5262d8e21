/*
 * Track-info callback for one audio item that closes dialog 3, fills the activity's info fields
 * from the item and the returned track info, marks the info ready and then shows dialog 2.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$17 implements TrackInfoCallback {



	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// instead of track values.
		if (trackInfo != null)
		{
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.infoReady = true;
		AudioplayerActivity.access$5500(this.outer);
		this.outer.showDialog(2);
	}

	AudioplayerActivity$17(AudioplayerActivity outer, AudioItem audioItem) {
		super();
		this.outer=outer;
		this.item=audioItem;
	}
	final AudioplayerActivity outer;
	final AudioItem item;
}
