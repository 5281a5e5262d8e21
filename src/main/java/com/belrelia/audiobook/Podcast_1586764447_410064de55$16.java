/*
 * Receives the track info for one AudioItem and shows it in dialog 2 of
 * Podcast_1586764447_410064de55. Title and description always come from the item, and artist,
 * album and year come from the info, or are empty strings when it is null.
 */
package com.belrelia.audiobook;

final class Podcast_1586764447_410064de55$16 implements TrackInfoCallback {
  final Podcast_1586764447_410064de55 podcast;
  final AudioItem item;

  Podcast_1586764447_410064de55$16(final Podcast_1586764447_410064de55 podcast, final AudioItem item) {

    super();
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed and the task cleared before the fields are filled.
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfoTask();
    this.podcast.trackInfoTitle = this.item.title;
    if(info != null) {
      this.podcast.trackInfoArtist = info.artist;
      this.podcast.trackInfoAlbum = info.album;
      this.podcast.trackInfoYear = info.year;
    } else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }

    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.clearTrackInfoItem();
    // showDialog comes last, so the dialog reads fields that are already filled.
    this.podcast.showDialog(2);
  }
}
