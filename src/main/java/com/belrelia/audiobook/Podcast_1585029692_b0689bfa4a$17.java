package com.belrelia.audiobook;

final class Podcast_1585029692_b0689bfa4a$17
  implements Runnable
{
  final Podcast_1585029692_b0689bfa4a this$0;
  final AudioItem paramAudioItem;
  
  Podcast_1585029692_b0689bfa4a$17(Podcast_1585029692_b0689bfa4a paramPodcast_1585029692_b0689bfa4a, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1585029692_b0689bfa4a;this.paramAudioItem = paramAudioItem;
  }
  
  /**
   * Fallback that shows only the title and description of the item, with every other field left
   * empty.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoTask();
    this.this$0.clearTrackInfoItem();
    this.this$0.trackInfoTitle = this.paramAudioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.paramAudioItem.description;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
