/*
 * Fills the activity's track-info fields for one item when a lookup finishes, then removes dialog
 * 3 and shows dialog 2. Title and description come from the item, while artist, album and year
 * come from the result, or are empty strings when the result is null; the Shoutcast field is
 * always blanked.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_b0689bfa4a$16
  implements TrackInfoCallback
{
  final Podcast_1585029692_b0689bfa4a activity;
  final AudioItem item;
  
  Podcast_1585029692_b0689bfa4a$16(Podcast_1585029692_b0689bfa4a activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoTask();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    // Here the pending item is cleared after the fields are filled, whereas the Runnable variant
    // clears it before filling them.
    this.activity.clearTrackInfoItem();
    this.activity.showDialog(2);
  }
}
