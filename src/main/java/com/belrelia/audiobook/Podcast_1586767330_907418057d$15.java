package com.belrelia.audiobook;

/**
 * Download callback bound to one AudioItem; forwards the downloaded info to the activity.
 */
final class Podcast_1586767330_907418057d$15 implements RemoteInfoTask.DownloadListener {
    final Podcast_1586767330_907418057d this$1;
    final AudioItem val$item;

    Podcast_1586767330_907418057d$15(Podcast_1586767330_907418057d activity, AudioItem item) {
        this.this$1 = activity;
        this.val$item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info) {
        Podcast_1586767330_907418057d.access$2700(this.this$1, val$item, info);
    }

    @Override
    public final void onStatus(String desc, int status) {
        // Only statuses -3 and -1 keep desc as lastBadHtml; all other statuses are ignored.
        if (status == -3 || status == -1) {
            this.this$1.lastBadHtml = desc;
        }

    }
}
