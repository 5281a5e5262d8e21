package com.belrelia.audiobook;

final class Podcast_1585029692_b0689bfa4a$16
  implements TrackInfoCallback
{
  final Podcast_1585029692_b0689bfa4a this$0;
  final AudioItem paramAudioItem;
  
  Podcast_1585029692_b0689bfa4a$16(Podcast_1585029692_b0689bfa4a paramPodcast_1585029692_b0689bfa4a, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1585029692_b0689bfa4a;this.paramAudioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2, which shows the track info, is opened.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoTask();
    this.this$0.trackInfoTitle = this.paramAudioItem.title;
    // With null info, artist, album and year are set to empty strings rather than keeping the
    // values of the last track.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.paramAudioItem.description;
    this.this$0.resetTrackInfoScroll();
    this.this$0.showingTrackInfo = true;
    // Here the pending item is cleared after the fields are filled, whereas the Runnable variant
    // clears it before filling them.
    this.this$0.clearTrackInfoItem();
    this.this$0.showDialog(2);
  }
}
