package com.belrelia.audiobook;

// Class specific for this track
final class Audioplayer_1585029691_d4ad906603$17
        implements
        TrackInfoCallback {

    final Audioplayer_1585029691_d4ad906603 owner;
    final AudioItem item;

    Audioplayer_1585029691_d4ad906603$17(Audioplayer_1585029691_d4ad906603 activity,
                          AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs never appear together.
        this.owner.removeDialog(3);
        owner.clearTrackInfoTask();

        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's own title and description and
        // blank artist, album, genre and comment fields.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoGenre = trackInfo.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before clearTrackInfoItem, once every field is filled.
        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        this.owner.showDialog(2);
    }
}
