/*
 * Fills the activity's track-info fields from a single AudioItem, with title and description taken
 * from it and artist, album, year and shoutcast emptied, then removes dialog 3 and shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586708824_be5870fed8_ShowTrackInfoRunnable implements Runnable {

  private final Podcast_1586708824_be5870fed8 activity;

  Podcast_1586708824_be5870fed8_ShowTrackInfoRunnable(final Podcast_1586708824_be5870fed8 podcast, AudioItem item) {
    activity = podcast;
    this.item = item;
  }

  final AudioItem item;
  
  @Override
  public void run() {
    // The pending task and item are cleared before the fields are set, and showingTrackInfo is
    // raised before showDialog.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.clearTrackInfoItem();
    this.activity.trackInfoTitle = this.item.title; 
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
  
}
