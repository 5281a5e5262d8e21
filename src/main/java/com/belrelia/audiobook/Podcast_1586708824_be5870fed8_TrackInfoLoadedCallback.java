/*
 * Once track info arrives, removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2; title and description always come from the stored AudioItem, while artist, album and
 * year come from the TrackInfo.
 */
package com.belrelia.audiobook;

final class Podcast_1586708824_be5870fed8_TrackInfoLoadedCallback implements TrackInfoCallback {

  private final Podcast_1586708824_be5870fed8 activity;

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = item.title; 
        // A null TrackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
          this.activity.trackInfoArtist = trackInfo.artist;
          this.activity.trackInfoAlbum = trackInfo.album;
          this.activity.trackInfoYear = trackInfo.year;
        } else {
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // The activity's item is cleared only after the fields are filled; this callback reads its
        // own item field.
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
  }
  
  Podcast_1586708824_be5870fed8_TrackInfoLoadedCallback(final Podcast_1586708824_be5870fed8 podcast, AudioItem item) {
    this.activity = podcast;
    this.item = item;
  }

  final AudioItem item;
}
