/*
 * Callback that copies an AudioItem's title and description, plus artist, album and year from the
 * track info when present, into the activity's track info fields and then shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586766605_7c3fba2316$16 implements TrackInfoCallback {

    final Podcast_1586766605_7c3fba2316 activity;
    final AudioItem item;

    Podcast_1586766605_7c3fba2316$16(Podcast_1586766605_7c3fba2316 activity, AudioItem item) {
        super();
        
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending task cleared before any field is filled.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier item are not
        // kept.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }

}
