/*
 * Fills the shared track info fields from the audio item alone and shows dialog 2. It makes the
 * same calls as the fetched-info path, but runs access$5500 before the fields are set.
 */
package com.belrelia.audiobook;

/**
 * Shows the track info dialog with empty info for an audio item.
 */
final class AudioplayerActivity$18 implements Runnable {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Blanking these fields overwrites anything an earlier item left in the shared activity
        // fields.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = this.val$item.path;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
