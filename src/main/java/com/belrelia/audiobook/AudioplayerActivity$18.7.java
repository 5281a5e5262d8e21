/*
 * Runnable that shows the info dialog for one item without track metadata: title and path come
 * from the item, and artist, album, year and comment are emptied.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$18 implements Runnable {



	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		// Unlike the track-info callback, access$5500 runs here before the fields are filled
		// rather than after infoReady is set.
		AudioplayerActivity.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.infoReady = true;
		this.outer.showDialog(2);
	}

	AudioplayerActivity$18(AudioplayerActivity outer, AudioItem audioItem) {
		super();
		this.outer=outer;
		this.item=audioItem;
	}
	final AudioplayerActivity outer;
	final AudioItem item;
}
