package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
    final /* synthetic */ AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity) {
        this.this$0 = audioplayerActivity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
