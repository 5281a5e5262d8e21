/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586766605_7c3fba2316$18 implements Runnable {

    final Podcast_1586766605_7c3fba2316 activity;

    Podcast_1586766605_7c3fba2316$18(Podcast_1586766605_7c3fba2316 activity) {
        super();
        
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The activity serves as the Context the toast needs.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
