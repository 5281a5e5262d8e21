package com.belrelia.audiobook;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the device (a path) or on the web (an http/https URL).
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public StreamInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Web URLs go through the overload that takes headers; an empty map adds none.
			// Anything else is taken as a local path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// nothing left to read
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// Runs on the main thread. info is null when the source could not be read.
		callback.onTrackInfo(info);
	}
}
