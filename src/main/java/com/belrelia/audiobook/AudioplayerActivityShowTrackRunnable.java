/*
 * Runnable that fills the activity's track fields from an AudioItem alone, then opens dialog 2 in
 * place of dialog 3. Only the title and location come from the item.
 */
package com.belrelia.audiobook;

final class AudioplayerActivityShowTrackRunnable
            implements Runnable
        {
final AudioItem item;

        AudioplayerActivityShowTrackRunnable(final AudioplayerActivity activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
        }


        /**
         * {@inheritDoc}
         */

@Override
        public final void run() {
        activity.removeDialog(3);
        activity.closeCursor();
        activity.setInitialTime();
        activity.trackTitle = item.title;
        // No TrackInfo is available on this path, so artist, album, description and details are
        // set to empty strings rather than left holding the previous track's values.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDescription = "";
        activity.trackDetails = "";
        activity.trackLocation = item.location;
        activity.loadTrackInfoImage();
        // The flag is set before showDialog(2), so the dialog sees the new fields as ready.
        activity.trackInfoReady = true;
        activity.showDialog(2);
        }
final AudioplayerActivity activity;
        }
