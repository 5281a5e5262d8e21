/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Shows the "unable to get track information" toast message.
 */

final class Audioplayer_1585029691_950e1530e2$19 implements Runnable
{

    final Audioplayer_1585029691_950e1530e2 activity;

    Audioplayer_1585029691_950e1530e2$19(Audioplayer_1585029691_950e1530e2 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Removed before the toast so dialog 3 does not stay open behind it.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
