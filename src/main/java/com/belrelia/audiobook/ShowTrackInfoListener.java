/*
 * Adapts Downloader.TrackListener to the activity: track results go to showTrackInfo together with
 * the stored item, and some error pages are kept in lastBadHtml.
 */
package com.belrelia.audiobook;

final class ShowTrackInfoListener implements Downloader.TrackListener {

  private final Podcast_1586708824_be5870fed8 activity;

  @Override
  public void onTrackInfo(TrackInfo2 track) {
    this.activity.showTrackInfo(item, track); 
  }
  
  @Override
  public void onError(String errorPage, int reponseCode) {
    // Only codes -3 and -1 keep the page; any other code is ignored.
    if (reponseCode == -3 || reponseCode == -1) {
      this.activity.lastBadHtml = errorPage;
    }
  }
  
  ShowTrackInfoListener(final Podcast_1586708824_be5870fed8 podcast, AudioItem item) {
    activity = podcast;
    this.item = item;
  }
  
  final AudioItem item;
  
}
