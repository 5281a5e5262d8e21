/*
 * Shows the track info dialog without fetched metadata: title and description come from the item,
 * and artist, album, genre and comment are left blank.
 */
package com.belrelia.audiobook;

// Class specific for this track
final class Audioplayer_1585029691_d4ad906603$18
        implements Runnable {

    final Audioplayer_1585029691_d4ad906603 owner;
    final AudioItem item;

    Audioplayer_1585029691_d4ad906603$18(Audioplayer_1585029691_d4ad906603 activity,
                          AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Unlike the TrackInfoCallback path, the pending task and the item are both cleared before
        // any field is filled.
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        owner.resetTrackInfoScroll();
        // The flag is set just before showDialog(2), once every field holds its new value.
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
