/*
 * Fills the outer screen's track-info fields when a lookup for an AudioItem finishes, then removes
 * dialog 3 and shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586142621_f7e33c3b21_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast_1586142621_f7e33c3b21 outer;
	final AudioItem item;
	
	Podcast_1586142621_f7e33c3b21_TrackInfoLoadedCallback(Podcast_1586142621_f7e33c3b21 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	outer.clearTrackInfoTask();
        // Title and description always come from the item. Artist, album and year come from
        // trackInfo, or are blank when it is null, and the shoutcast field is always blanked.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
	        outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
        } else {
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
    	outer.resetTrackInfoScroll();
    	outer.showingTrackInfo = true;
    	// The item is cleared here after the fields are set; ShowTrackInfoRunnable clears
    	// it before them.
    	outer.clearTrackInfoItem();
        outer.showDialog(2);
    }
}
