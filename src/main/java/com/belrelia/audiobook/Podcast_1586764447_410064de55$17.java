/*
 * Shows dialog 2 for one AudioItem without any fetched track info: it uses the item's title and
 * description and empty strings for artist, album, year and shoutcast.
 */
package com.belrelia.audiobook;

final class Podcast_1586764447_410064de55$17 implements Runnable {
  final Podcast_1586764447_410064de55 podcast;
  final AudioItem item;

  Podcast_1586764447_410064de55$17(final Podcast_1586764447_410064de55 podcast, final AudioItem item) {

    super();
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    // This runs the same steps as the TrackInfoCallback with a null info, except that
    // clearTrackInfoItem is called before the fields are set.
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoTask();
    this.podcast.clearTrackInfoItem();
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
