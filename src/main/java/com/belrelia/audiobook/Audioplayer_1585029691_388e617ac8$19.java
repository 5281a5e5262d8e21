/*
 * Closes dialog 3 on the owning activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_388e617ac8$19 implements Runnable
{

    final Audioplayer_1585029691_388e617ac8 owner;

    Audioplayer_1585029691_388e617ac8$19(Audioplayer_1585029691_388e617ac8 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed before the toast is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
