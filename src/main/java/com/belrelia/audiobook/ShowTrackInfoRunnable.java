/*
 * Shows the track-info dialog with only the item's own title and description and every fetched
 * field blank, after closing dialog 3 and clearing the pending task and item.
 */
package com.belrelia.audiobook;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast_1586142621_f7e33c3b21 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast_1586142621_f7e33c3b21 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.clearTrackInfoTask();
    	outer.clearTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
    	outer.resetTrackInfoScroll();
    	outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
