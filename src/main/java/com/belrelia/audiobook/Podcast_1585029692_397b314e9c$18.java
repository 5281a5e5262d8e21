package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_397b314e9c$18
implements Runnable {
    final /* synthetic */ Podcast_1585029692_397b314e9c this$0;

    Podcast_1585029692_397b314e9c$18(Podcast_1585029692_397b314e9c activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
