package com.belrelia.audiobook;

class Audioplayer_1585029691_17d6fa5a79$17
  implements TrackInfoCallback {
  final Audioplayer_1585029691_17d6fa5a79 outer;
  final AudioItem item;

  Audioplayer_1585029691_17d6fa5a79$17(Audioplayer_1585029691_17d6fa5a79 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed and the track-info task cleared before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoTask();
    this.outer.trackInfoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with empty artist, album and genre, so earlier
    // values are never shown for this item.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoGenre = trackInfo.genre;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
    }
    this.outer.trackInfoComment = "";
    this.outer.trackInfoDescription = this.item.uri;
    this.outer.resetTrackInfoScroll();
    // Fields are filled and the scroll reset before the flag is set, the item cleared and the
    // dialog shown.
    this.outer.showingTrackInfo = true;
    this.outer.clearTrackInfoItem();
    this.outer.showDialog(2);
  }
}
