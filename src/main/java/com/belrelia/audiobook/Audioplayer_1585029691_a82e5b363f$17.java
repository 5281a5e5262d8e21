package com.belrelia.audiobook;

    /**
     * Fills the info fields from the fetched details and shows dialog 2 in place of dialog 3.
     */
    final class Audioplayer_1585029691_a82e5b363f$17 implements TrackDetailsListener {
        final Audioplayer_1585029691_a82e5b363f outer;
        final AudioItem item;

        Audioplayer_1585029691_a82e5b363f$17(
                final Audioplayer_1585029691_a82e5b363f activity,
                final AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onInfo(
                final TrackDetails info) {
            outer.removeDialog(3);
            Audioplayer_1585029691_a82e5b363f.access$5300(outer);
            outer.infoTitle = item.title;
            // With null details the artist, album and genre become empty strings rather than null,
            // so dialog 2 has text to show.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            outer.infoUrl = item.url;
            Audioplayer_1585029691_a82e5b363f.access$5100(outer);
            // The pending flag is set before showDialog, so the activity can tell that dialog 2
            // waits on these fields.
            outer.infoDialogPending = true;
            Audioplayer_1585029691_a82e5b363f.access$5500(outer);
            outer.showDialog(2);
        }
    }
