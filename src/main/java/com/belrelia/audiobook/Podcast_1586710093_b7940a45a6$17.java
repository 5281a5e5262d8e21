/*
 * Runnable that opens track-info dialog 2 for an item using only its title and description, with
 * artist, album, year and shoutcast left empty. It first removes dialog 3 and clears the pending
 * task, then resets the scroll before showing.
 */
package com.belrelia.audiobook;

final class Podcast_1586710093_b7940a45a6$17 implements Runnable
{
	final Podcast_1586710093_b7940a45a6 podcast;
	final AudioItem item;
	
	Podcast_1586710093_b7940a45a6$17(final Podcast_1586710093_b7940a45a6 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfoTask();
		// Unlike the metadata callback, the item is cleared before the fields are set.
		podcast.clearTrackInfoItem();
		
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
