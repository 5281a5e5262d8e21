package com.belrelia.audiobook;

/**
 * Holds the listener of RemoteInfoTask, which downloads a stream's status page.
 */
public interface Downloader
{
	/**
	 * Receives the result of RemoteInfoTask on the main thread. On failure onError comes first,
	 * then onTrackInfo(null).
	 */
	interface TrackListener
	{
		/**
		 * After a failure, info is null, so implementations must check it before using it.
		 */
		void onTrackInfo(TrackInfo2 info);

		/**
		 * @param html the page that could not be read as a status page, or null
		 * @param errorCode -1: the page has no body; -2: the page could not be fetched;
		 *                  -3: the body is not a status line
		 */
		void onError(String html, int errorCode);
	}
}
