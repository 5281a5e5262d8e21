/*
 * Callback that, once track info arrives, closes the dialog with id 3, clears the pending task and
 * item, fills the activity's track info fields from the info and the captured item, and opens
 * dialog 2.
 */
package com.belrelia.audiobook;

    final class Audioplayer_1585029691_a82e5b363f$17 implements TrackInfoCallback {
        final Audioplayer_1585029691_a82e5b363f outer;
        final AudioItem item;

        Audioplayer_1585029691_a82e5b363f$17(
                final Audioplayer_1585029691_a82e5b363f activity,
                final AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(
                final TrackInfo info) {
            outer.removeDialog(3);
            outer.clearTrackInfoTask();
            outer.trackInfoTitle = item.title;
            // A null info still opens dialog 2, with artist, album and genre blank, so the title
            // and the item's URI are shown regardless.
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoGenre = info.genre;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }
            outer.trackInfoComment = "";
            outer.trackInfoDescription = item.uri;
            outer.resetTrackInfoScroll();
            // The flag is set before showDialog, so the activity can tell that dialog 2
            // waits on these fields.
            outer.showingTrackInfo = true;
            outer.clearTrackInfoItem();
            outer.showDialog(2);
        }
    }
