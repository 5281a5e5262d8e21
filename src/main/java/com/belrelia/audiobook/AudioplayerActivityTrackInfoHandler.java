/*
 * TrackInfoCallback that copies a fetched TrackInfo, together with the item's title and location,
 * into the activity's track fields. It then swaps dialog 3 for dialog 2.
 */
package com.belrelia.audiobook;

final class AudioplayerActivityTrackInfoHandler implements TrackInfoCallback
{
final AudioItem item;

        AudioplayerActivityTrackInfoHandler(final AudioplayerActivity activity, final AudioItem item)
{
        super();
        this.activity = activity;
        this.item = item;
        }

@Override
        public final void onTrackInfo(final TrackInfo nfo) {
        activity.removeDialog(3);
        activity.closeCursor();
        activity.trackTitle = item.title;

        // A null nfo still opens the dialog: artist, album and description become empty strings.
        // Example: a failed lookup shows only the item's title and location.
        if (nfo != null) {
        activity.trackArtist = nfo.artist;
        activity.trackAlbum = nfo.album;
        activity.trackDescription = nfo.description;
        }
        else {
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDescription = "";
        }

        activity.trackDetails = "";
        activity.trackLocation = item.location;
        activity.loadTrackInfoImage();
        // trackInfoReady becomes true only after every field and the image are set, and before
        // showDialog(2).
        activity.trackInfoReady = true;
        activity.setInitialTime();
        activity.showDialog(2);
        }
final AudioplayerActivity activity;
        }
