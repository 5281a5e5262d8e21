package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586766605_7c3fba2316$18 implements Runnable {

    final Podcast_1586766605_7c3fba2316 this$0;

    Podcast_1586766605_7c3fba2316$18(Podcast_1586766605_7c3fba2316 this$0) {
        super();
        
        this.this$0 = this$0;
    }

    /**
     * On failure, dialog 3 is dismissed and a long toast is shown instead of the info dialog.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
