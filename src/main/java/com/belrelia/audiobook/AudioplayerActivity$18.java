package com.belrelia.audiobook;

/**
 * Shows the info dialog with just the title and location when no track details can be had.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity player;
	final AudioItem audioItem;
	AudioplayerActivity$18(AudioplayerActivity player,
			AudioItem audioItem2) {
		this.player = player;
		this.audioItem = audioItem2;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		AudioplayerActivity.access$5300(player);
		AudioplayerActivity.access$5500(player);
		this.player.infoTitle = this.audioItem.title;
		// Cleared so values from a previous item do not appear in the dialog.
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoLocation = this.audioItem.location;
		AudioplayerActivity.access$5100(player);
		this.player.infoAvailable = true;
		this.player.showDialog(2);
	}
}
