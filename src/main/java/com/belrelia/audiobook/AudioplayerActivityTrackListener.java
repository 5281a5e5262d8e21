/*
 * Downloader.TrackListener bound to one AudioItem. It passes each received TrackInfo2 on to the
 * activity's newTracks along with that item.
 */
package com.belrelia.audiobook;

final class AudioplayerActivityTrackListener
            implements Downloader.TrackListener
        {
final AudioItem item;

        AudioplayerActivityTrackListener(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.activity = activity;

        this.item = item;
        }


        /**
         * {@inheritDoc}
         */

@Override
        public final void onTrack(final TrackInfo2 track) {
        activity.newTracks(item, track);
        }


        /**
         * {@inheritDoc}
         */

@Override
        public final void onError(final String url, final int error) {
        // Only error codes -3 and -1 record the url in failedUrl. Any other code is ignored, and
        // failedUrl keeps its earlier value.
        if ((error == -3) || (error == -1))
        activity.failedUrl = url;
        }
final AudioplayerActivity activity;
        }
