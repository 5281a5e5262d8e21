/*
 * Runnable that removes the activity's dialog 3 and shows a long toast from the
 * unable_to_get_track_info string, for when track details cannot be fetched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class AudioplayerActivityErrorToastRunnable
            implements Runnable
        {
        AudioplayerActivityErrorToastRunnable(final AudioplayerActivity activity) {
        super();
        this.activity = activity;
        }


        /**
         * {@inheritDoc}
         */

@Override
        public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
/**
 * Held so that run can reach the activity's dialogs and use it as the toast context.
 */
final AudioplayerActivity activity;
        }
