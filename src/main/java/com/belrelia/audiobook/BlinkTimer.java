package com.belrelia.audiobook;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, e.g. to blink the play time
 * while paused.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// The task posts itself again after each run, so the interval counts from the end
				// of one run to the start of the next.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start()
	{
		// Removing the callback first means a second start() restarts the one chain instead of
		// running two.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
