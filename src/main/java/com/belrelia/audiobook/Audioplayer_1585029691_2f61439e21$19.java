/*
 * Runnable that, when run, removes dialog 3 from the given activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_2f61439e21$19 implements Runnable {
				
				final Audioplayer_1585029691_2f61439e21 activity;

				Audioplayer_1585029691_2f61439e21$19(final Audioplayer_1585029691_2f61439e21 activity) {
					this.activity = activity;
				}

				@Override
				public final void run() {
					// Dialog 3 is removed first so it does not stay open behind the toast.
					activity.removeDialog(3);
					Toast.makeText(activity, 
							R.string.unable_to_get_track_info
							, Toast.LENGTH_LONG).show();
				}

			}
