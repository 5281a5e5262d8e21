/*
 * Runnable that opens dialog 2 with only the item's title and URI and every other track info field
 * blank, after closing dialog 3 and clearing the pending task and item.
 */
package com.belrelia.audiobook;

    final class Audioplayer_1585029691_a82e5b363f$18 implements Runnable {
        final Audioplayer_1585029691_a82e5b363f outer;
        final AudioItem item;

        Audioplayer_1585029691_a82e5b363f$18(
                final Audioplayer_1585029691_a82e5b363f activity,
                final AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.clearTrackInfoTask();
            // Unlike the details callback, the item is cleared before the fields are filled, and
            // the fields take their values from this object's own captured item.
            outer.clearTrackInfoItem();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoComment = "";
            outer.trackInfoDescription = item.uri;
            outer.resetTrackInfoScroll();
            // As in the details listener, the flag is set before the dialog is shown.
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
