/*
 * Listens for track results on behalf of a Podcast_1586764447_410064de55 for one AudioItem: track
 * info is forwarded to showTrackInfo, and some errors keep their html on the podcast.
 */
package com.belrelia.audiobook;

final class Podcast_1586764447_410064de55$15 implements Downloader.TrackListener {
  final Podcast_1586764447_410064de55 podcast;
  final AudioItem item;

  Podcast_1586764447_410064de55$15(final Podcast_1586764447_410064de55 podcast, final AudioItem item) {

    super();
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 info) {
    this.podcast.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(final String html, final int errorCode) {
    // Only error codes -3 and -1 store the html in lastBadHtml; any other code is ignored.
    if (errorCode == -3 || errorCode == -1) {
      this.podcast.lastBadHtml = html;
    }
  }
}
