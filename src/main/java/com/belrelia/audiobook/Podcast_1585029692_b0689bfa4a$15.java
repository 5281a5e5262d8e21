/*
 * Forwards track info for one item to the activity's showTrackInfo; on error codes -3 or -1 it
 * keeps the raw HTML in lastBadHtml, and any other code is ignored.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_b0689bfa4a$15
  implements Downloader.TrackListener
{
  final Podcast_1585029692_b0689bfa4a activity;
  final AudioItem item;
  
  Podcast_1585029692_b0689bfa4a$15(Podcast_1585029692_b0689bfa4a activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String rawHtml, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.activity.lastBadHtml = rawHtml;
      return;
    }
  }
}
