package com.belrelia.audiobook;

/**
 * Download listener bound to one AudioItem; the loaded info and status messages are passed back to
 * the enclosing player.
 */
final class Audioplayer_1585029691_adad385fcf$16 implements RemoteInfoTask.DownloadListener {

    final Audioplayer_1585029691_adad385fcf this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_adad385fcf$16(Audioplayer_1585029691_adad385fcf audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 trackinfo2) {
        Audioplayer_1585029691_adad385fcf.access$3300(this$0, val$item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only the messages of codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            this$0.errorMessage = s;
        }
    }
}
