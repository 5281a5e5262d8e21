package com.belrelia.audiobook;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Podcast_1586765811_5ee801da21$17 implements Runnable {
    final Podcast_1586765811_5ee801da21 owner;

    final AudioItem item;

    Podcast_1586765811_5ee801da21$17(Podcast_1586765811_5ee801da21 podact,
                                     AudioItem item) {
        this.owner = podact;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast_1586765811_5ee801da21.access$4700(this.owner);
        // Unlike the loaded callback, access$4900 runs here before the fields are set.
        Podcast_1586765811_5ee801da21.access$4900(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast_1586765811_5ee801da21.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
