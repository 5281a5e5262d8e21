package com.belrelia.audiobook;

/**
* Fills in the track info fields from the loaded track info
* and shows the track info dialog.
*/
final class Podcast_1586766228_0fd09c17d9_TrackInfoLoadedCallback
    implements TrackInfoCallback {

   final Podcast_1586766228_0fd09c17d9 podcast;
   final AudioItem item;

   Podcast_1586766228_0fd09c17d9_TrackInfoLoadedCallback(Podcast_1586766228_0fd09c17d9 activity, AudioItem audioItem) {
      podcast = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown, and the old fields are cleared first so
      // nothing from an earlier track remains.
      podcast.removeDialog(Podcast_1586766228_0fd09c17d9.DLG_GETTING_TRACK_INFO);
      podcast.clearTrackInfoTask();
      // The title and description come from the captured item, never from the loaded info, so they
      // are shown even when it is null.
      podcast.trackInfoTitle = item.title;

      // With no track info, the artist, album and year are set to empty strings rather than left
      // null.
      if (trackInfo != null) {
         podcast.trackInfoArtist = trackInfo.artist;
         podcast.trackInfoAlbum = trackInfo.album;
         podcast.trackInfoYear = trackInfo.year;
      }
      else {
         podcast.trackInfoArtist = "";
         podcast.trackInfoAlbum = "";
         podcast.trackInfoYear = "";
      }

      // The shoutcast field is always blanked here, whether or not track info was found.
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      // The scroll position is reset so the new text is not shown at a position kept from an
      // earlier track.
      podcast.resetTrackInfoScroll();
      // The flag is set before the pending item is cleared and the dialog shown.
      podcast.showingTrackInfo = true;
      // The pending item is cleared only after all fields are set. The fallback runnable clears it
      // before.
      podcast.clearTrackInfoItem();
      podcast.showDialog(Podcast_1586766228_0fd09c17d9.DLG_TRACK_INFO);
   }
}
