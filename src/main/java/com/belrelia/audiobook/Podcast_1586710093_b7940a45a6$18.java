/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586710093_b7940a45a6$18 implements Runnable
{
	final Podcast_1586710093_b7940a45a6 podcast;
	
	Podcast_1586710093_b7940a45a6$18(final Podcast_1586710093_b7940a45a6 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(3);

		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
