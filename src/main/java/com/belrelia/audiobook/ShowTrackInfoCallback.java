/*
 * Runs when track metadata arrives for one AudioItem: it closes dialog 3, fills the outer object's
 * track info fields from the item and the metadata, and opens dialog 2.
 */
package com.belrelia.audiobook;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Podcast_1586766737_153f278cb0 outer;

    ShowTrackInfoCallback(Podcast_1586766737_153f278cb0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override // com.belrelia.audiobook.TrackInfoCallback
    public final void onTrackInfo(TrackInfo metadata) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // The item is cleared only after every field is copied, just before showDialog(2).
        this.outer.clearTrackInfoItem();
        this.outer.showDialog(2);
    }
}
