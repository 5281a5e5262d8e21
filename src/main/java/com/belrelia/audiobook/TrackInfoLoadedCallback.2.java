package com.belrelia.audiobook;

/**
 * Called once track info has loaded. It fills the track-info fields, with empty strings when no
 * info came back, and then shows the info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast_1586142621_f7e33c3b21 outer;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Podcast_1586142621_f7e33c3b21 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	outer.removeDialog(3);
    	outer.applyFilter();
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
    	outer.editTrackInfo();
    	outer.showingTrackInfo = true;
    	// The update here runs after the fields are set; ShowTrackInfoRunnable runs it before
    	// them.
    	outer.updateTrackInfo();
        outer.showDialog(2);
    }
}
