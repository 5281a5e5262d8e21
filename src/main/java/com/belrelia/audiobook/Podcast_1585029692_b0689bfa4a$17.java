/*
 * Shows the track-info dialog for one item without lookup data. It clears the pending task and
 * item, takes only the title and description from the item, blanks the other fields, and removes
 * dialog 3 before showing dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_b0689bfa4a$17
  implements Runnable
{
  final Podcast_1585029692_b0689bfa4a activity;
  final AudioItem item;
  
  Podcast_1585029692_b0689bfa4a$17(Podcast_1585029692_b0689bfa4a activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }
  
  @Override
  public final void run()
  {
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
