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
    // Dialog 3 is removed and other dialogs dismissed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoTask();
    this.outer.infoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with empty artist, album and genre, so earlier
    // values are never shown for this item.
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoFileName = this.item.fileName;
    this.outer.resetTrackInfoScroll();
    // Fields are filled and formatted before the ready flag is set and the dialog is prepared and
    // shown.
    this.outer.trackInfoReady = true;
    this.outer.clearTrackInfoItem();
    this.outer.showDialog(2);
  }
}
