/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, ending a failed
 * lookup for the user.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_7e4d8ea96d$19 implements Runnable
{
    final Audioplayer_1585029691_7e4d8ea96d activity;

    Audioplayer_1585029691_7e4d8ea96d$19(Audioplayer_1585029691_7e4d8ea96d activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
