/*
 * Listener for one AudioItem's track lookup: track info is passed to the activity's showTrackInfo
 * together with the item, and an error message is kept in lastBadHtml only when the bitrate
 * argument is -3 or -1, other errors being ignored.
 */
package com.belrelia.audiobook;

    final class Audioplayer_1585029691_a82e5b363f$16 implements Downloader.TrackListener {
        final Audioplayer_1585029691_a82e5b363f outer;
        final AudioItem item;

        Audioplayer_1585029691_a82e5b363f$16(
                final Audioplayer_1585029691_a82e5b363f activity,
                final AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(
                final TrackInfo2 info) {
            outer.showTrackInfo(item, info);
        }

        @Override
        public final void onError(
                final String msg,
                final int bitrate) {
            if (bitrate == -3
                    || bitrate == -1) {
                outer.lastBadHtml = msg;
            }
        }
    }
