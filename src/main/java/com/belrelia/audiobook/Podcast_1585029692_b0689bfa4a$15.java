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
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.activity.showTrackInfo(this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String rawHtml, int paramInt)
  {
    // Only codes -3 and -1 keep the raw HTML; any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      // Keeps the response that could not be parsed on the activity.
      this.activity.lastBadHtml = rawHtml;
      return;
    }
  }
}
