/*
 * Asks the server of a stream for its status page and turns it into a TrackInfo2, or into an error
 * code together with the page text. doInBackground fetches and parses the page, and records any
 * failure in two fields through error. onPostExecute then reports to the listener given at
 * construction. Only the first URL passed in is used.
 */
package com.belrelia.audiobook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page of a Shoutcast stream (http://host:port/7.html) and reads its line
 * "currentListeners,status,peak,max,unique,bitrate,songtitle" into a TrackInfo2.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo2>
{
	/**
	 * Negative codes for onError, one per failure: the body tags are missing, the page was not
	 * fetched, or there are fewer than seven fields or a non-number among the first six.
	 */
	private static final int ERROR_NO_BODY = -1;
	private static final int ERROR_NOT_FETCHED = -2;
	private static final int ERROR_NO_STATUS_LINE = -3;

	private final Downloader.TrackListener listener;
	/**
	 * Set only by error and read by onPostExecute, which receives nothing but the null result.
	 * errorHtml stays null when the page was never fetched.
	 */
	private String errorHtml;
	private int errorCode;

	public RemoteInfoTask(Downloader.TrackListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... streamUrls)
	{
		String html;
		try
		{
			URL stream = new URL(streamUrls[0]);
			// Keeps the stream's protocol, host and port. A stream URL without a port gives -1
			// here, which URL treats as the protocol's default port.
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// Shoutcast sends the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return error(null, ERROR_NOT_FETCHED);
				html = read(connection.getInputStream());
			}
			finally
			{
				// Runs on the early return for a non-200 response too, so the connection is let go
				// on every path out of the inner block.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return error(null, ERROR_NOT_FETCHED);
		}

		// The tags are searched in a lowercased copy so <BODY> matches as well.
		String lower = html.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body>");
		int bodyEnd = lower.indexOf("</body>");
		// A missing </body> gives -1, which is below any found start, so both a missing end tag
		// and one before <body> land here.
		if (bodyTag < 0 || bodyEnd < bodyTag)
			return error(html, ERROR_NO_BODY);

		// The limit of 7 leaves any further commas inside the song title. For example,
		// 5,1,9,100,20,128,Song, part two gives the seventh field "Song, part two".
		String[] fields = html.substring(bodyTag + "<body>".length(), bodyEnd).split(",", 7);
		if (fields.length < 7)
			return error(html, ERROR_NO_STATUS_LINE);
		try
		{
			TrackInfo2 info = new TrackInfo2(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		}
		catch (NumberFormatException e)
		{
			// A non-number in any of the first six fields counts as no status line, and the page
			// is kept for the listener.
			return error(html, ERROR_NO_STATUS_LINE);
		}
	}

	private TrackInfo2 error(String html, int code)
	{
		errorHtml = html;
		errorCode = code;
		return null;
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			// The whole body is buffered before decoding, so a multi-byte character split across
			// two reads still decodes correctly.
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info)
	{
		if (info == null)
			listener.onError(errorHtml, errorCode);
		listener.onTrackInfo(info);
	}
}
