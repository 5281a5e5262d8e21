package com.belrelia.audiobook;

/**
 * Receives the track info and the download errors for an audio item.
 */
final class AudioplayerActivity$16 implements Downloader.TrackListener {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        AudioplayerActivity.access$3300(this.this$0, this.val$item, trackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        // Only the messages for codes -3 and -1 are kept.
        if (i == -3 || i == -1) {
            // Messages for other codes are dropped, so downloadError keeps its earlier value.
            this.this$0.downloadError = str;
        }
    }
}
