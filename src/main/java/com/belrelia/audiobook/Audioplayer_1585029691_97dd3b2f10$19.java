package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_97dd3b2f10$19
implements Runnable {
    final Audioplayer_1585029691_97dd3b2f10 this$0;

    Audioplayer_1585029691_97dd3b2f10$19(Audioplayer_1585029691_97dd3b2f10 audioplayer_1585029691_97dd3b2f10) {
        this.this$0 = audioplayer_1585029691_97dd3b2f10;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
