/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched. It leaves the
 * owner's track info fields untouched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_d4ad906603$19
        implements Runnable {

    final Audioplayer_1585029691_d4ad906603 owner;

    Audioplayer_1585029691_d4ad906603$19(Audioplayer_1585029691_d4ad906603 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
