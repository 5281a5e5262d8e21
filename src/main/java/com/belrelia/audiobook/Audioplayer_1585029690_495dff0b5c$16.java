package com.belrelia.audiobook;

final class Audioplayer_1585029690_495dff0b5c$16 implements Downloader.TrackListener {
    final Audioplayer_1585029690_495dff0b5c this$0;
    final AudioItem val$audioItem;

    Audioplayer_1585029690_495dff0b5c$16(Audioplayer_1585029690_495dff0b5c activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, trackInfo);
    }

    @Override
    public final void onError( String failingUrl, int errorCode ) {
        // Only these two error codes record the URL; all other codes are ignored.
        if ( errorCode == -3 ||
             errorCode == -1 ) {
            this.this$0.lastBadHtml = failingUrl;
        }
    }
}
