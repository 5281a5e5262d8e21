/*
 * Shows dialog 2 with track info built from the item alone: title and uri come from the item while
 * artist, album, genre and comment are emptied, after dialog 3 is removed and the pending
 * track-info task cleared.
 */
package com.belrelia.audiobook;

class Audioplayer_1585029691_17d6fa5a79$18
  implements Runnable {
  final Audioplayer_1585029691_17d6fa5a79 outer;
  final AudioItem item;

  Audioplayer_1585029691_17d6fa5a79$18(Audioplayer_1585029691_17d6fa5a79 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoTask();
    // Here the item is cleared before the fields are set, unlike the callback path.
    this.outer.clearTrackInfoItem();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoGenre = "";
    this.outer.trackInfoComment = "";
    this.outer.trackInfoDescription = this.item.uri;
    this.outer.resetTrackInfoScroll();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
