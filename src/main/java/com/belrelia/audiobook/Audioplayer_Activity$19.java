package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * A {@link Runnable} which is invoked when we could not retrieve the track
 * information for a specific audio item. It removes the waiting dialog
 * and tells the user with a toast.
 */
final class Audioplayer_Activity$19 implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_Activity$19(final AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the waiting dialog is closed; the info fields and trackInfoShown are left
        // unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
