/*
 * Copies an audio item's title and path, plus the artist, album and genre of the fetched info,
 * into the activity's shared track info fields, then marks them loaded and shows dialog 2.
 */
package com.belrelia.audiobook;

/**
 * Shows the track info dialog once the info for an audio item has been fetched.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still leads to the dialog, with artist, album and genre set to empty strings
        // so that no values from an earlier item stay behind.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // The comment is always cleared, because nothing in the fetched info is read for it.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = this.val$item.path;
        AudioplayerActivity.access$5100(this.this$0);
        // The loaded flag is set only after every field is filled, and before the dialog is shown.
        this.this$0.trackInfoLoaded = true;
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
