package com.belrelia.audiobook;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread.
 */
public interface TrackInfoCallback
{
	/** @param info the tags, or null when the file could not be read */
	void onTrackInfo(TrackInfo info);
}
