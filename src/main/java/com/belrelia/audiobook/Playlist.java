package com.belrelia.audiobook;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one book or feed, with the track the player is on and its shuffle and repeat
 * modes. A list screen builds it from its resource arrays with a PlaylistExpander; its playlist
 * manager service expands the feed entries and keeps it in a JSON file with a PlaylistLoader. The
 * audio service plays it and moves through it with next and previous.
 */
public class Playlist extends PlaylistDetails
{
	/** The kinds of entry a playlist's track-types array names, one per entry. */
	public enum TrackType
	{
		/** One audio file: remote, a local file or an asset */
		AUDIO,
		/** A live stream: played from the network as it comes, never downloaded */
		LIVE_STREAM,
		/** An RSS 2.0 feed: the expander replaces it by one track per episode */
		FEED;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistSource
	{
		/** Made from the tracks the app's resource arrays list */
		MANUAL
	}

	/** Why the player moves on: the user asked for it, or the current track came to its end. */
	public enum AdvanceReason
	{
		MANUAL,
		TRACK_COMPLETED
	}

	private static final String TAG = "Playlist";
	private static final Random random = new Random();

	public String id;
	/** Short name of the screens that own the playlist: the part of the id before its '/' */
	public String ownerName;
	/** Class name of the screen that shows one track of the playlist */
	public String activityClassName;
	/** Player state of the playlist, kept by the audio service while it plays it */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private int currentIndex = -1;
	/** Indices of the tracks in shuffled order; made again when the current track is set */
	private int[] shuffleOrder;

	/**
	 * ownerName is the id up to its first '/': "books/one" gives "books". An id without '/' is its
	 * own owner; a null id leaves ownerName null.
	 */
	Playlist(String id)
	{
		this.id = id;
		if (id != null)
		{
			int slash = id.indexOf('/');
			ownerName = slash >= 0 ? id.substring(0, slash) : id;
		}
	}

	/**
	 * Tells whether the arrays list a feed, which a playlist manager must fetch and expand, rather
	 * than only tracks that can be listed at once.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Types needs an entry for each file; a name that is no TrackType throws
		// IllegalArgumentException.
		for (int i = 0; i < files.length; i++)
		{
			if (TrackType.valueOf(types[i]) == TrackType.FEED)
				return true;
		}
		return false;
	}

	/** The same playlist (same id), whatever its tracks. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean isEqualTo(Object other)
	{
		if (other == this)
			return true;
		if (!(other instanceof Playlist))
			return false;
		Playlist list = (Playlist) other;
		// Sizes are compared first so the loop can index both lists.
		if (!isSamePlaylist(list) || list.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameAs(list.items.get(i)))
				return false;
		}
		return true;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null when there is none. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** Index of the current track; -1 when there is none. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public boolean isCurrentIndex(int index)
	{
		// With no current track, -1 never counts as current.
		return index != -1 && index == currentIndex;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** Makes the track at index current; an index outside the playlist leaves none current. */
	public void setCurrentIndex(int index)
	{
		// Any change of track drops the shuffled order, so the next shuffle step makes one that
		// begins at the new track.
		if (index != currentIndex)
		{
			currentIndex = isValidIndex(index) ? index : -1;
			shuffleOrder = null;
		}
	}

	/**
	 * Moves to the next track, in shuffled order when shuffling. A track that came to its end is
	 * played again when repeating one track. Past the last track the playlist starts again when
	 * the user asked for the next track or when repeating; otherwise no track is current.
	 */
	public void next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			currentIndex = -1;
			return;
		}
		// A user's next still moves on while repeating one track. With no current track,
		// repeat-one advances like the other modes.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return;
		boolean startAgain = reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF;
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			int position = shufflePosition();
			// With order [2, 0, 1] and track 0 current (position 1), the next track is 1.
			if (position + 1 < shuffleOrder.length)
			{
				currentIndex = shuffleOrder[position + 1];
			}
			else if (startAgain)
			{
				int last = currentIndex;
				shuffleOrder = shuffledIndices();
				// A new round does not begin with the track that ended the last one
				if (shuffleOrder[0] == last && shuffleOrder.length > 1)
				{
					shuffleOrder[0] = shuffleOrder[shuffleOrder.length - 1];
					shuffleOrder[shuffleOrder.length - 1] = last;
				}
				currentIndex = shuffleOrder[0];
			}
			else
			{
				currentIndex = -1;
			}
		}
		else if (currentIndex + 1 < items.size())
		{
			currentIndex++;
		}
		else
		{
			currentIndex = startAgain ? 0 : -1;
		}
	}

	/** Moves to the track before the current one, in shuffled order when shuffling; the first goes to the last. */
	public void previous()
	{
		if (items.isEmpty())
		{
			currentIndex = -1;
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			int position = shufflePosition();
			// From the first shuffled position this goes to the last of the same order; the order
			// is kept.
			currentIndex = shuffleOrder[position > 0 ? position - 1 : shuffleOrder.length - 1];
		}
		else
		{
			// With no current track (-1) this goes to the last track.
			currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		}
	}

	/** Position of the current track in the shuffled order, which begins with it when made here. */
	private int shufflePosition()
	{
		// Made again when the track count changed. With no current track no swap is made and -1 is
		// returned, so next takes shuffleOrder[0] and previous the last entry.
		if (shuffleOrder == null || shuffleOrder.length != items.size())
		{
			shuffleOrder = shuffledIndices();
			int position = positionInShuffle(currentIndex);
			if (position > 0)
			{
				shuffleOrder[position] = shuffleOrder[0];
				shuffleOrder[0] = currentIndex;
			}
		}
		return positionInShuffle(currentIndex);
	}

	private int positionInShuffle(int index)
	{
		for (int i = 0; i < shuffleOrder.length; i++)
		{
			if (shuffleOrder[i] == index)
				return i;
		}
		return -1;
	}

	private int[] shuffledIndices()
	{
		// Inside-out Fisher–Yates shuffle, so every order is equally likely. An empty playlist
		// gives an empty array.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
		{
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		return order;
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files, together with the time it
	 * was saved. The playlist managers run it on their worker thread; another thread cancels it by
	 * setting state to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a cancel set on another thread is seen between reads.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved, in System.currentTimeMillis() time */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		/** A loader that saves playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the playlist saved in filename. A load cancelled before it ends reads nothing.
		 *
		 * @throws java.io.FileNotFoundException when no playlist was saved under that name
		 * @throws IOException when the file cannot be read or holds no playlist
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A load cancelled before it starts stays CANCELLED rather than RUNNING.
			if (isCancelled())
				return;
			state = LoadState.RUNNING;
			try
			{
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					// Cancelling is checked between reads of up to 8 KiB.
					while ((count = in.read(buffer)) != -1 && !isCancelled())
						text.write(buffer, 0, count);
				}
				finally
				{
					in.close();
				}
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				Playlist loaded = fromJson(json.getJSONObject("playlist"));
				timestamp = json.getLong("timestamp");
				// Set only after the whole file has been parsed, so a failed load keeps the
				// playlist the loader had.
				playlist = loaded;
				// A cancel during parsing stays CANCELLED, though the playlist has been read.
				if (!isCancelled())
					state = LoadState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException("No playlist in " + filename, e);
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** Writes the playlist to filename, stamped with the current time. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try
			{
				JSONObject json = new JSONObject();
				// The stamp is taken before the write, and is kept even if the write fails.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("playlist", toJson(playlist));
				// Without MODE_APPEND the file is replaced, not added to.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				if (!isCancelled())
					state = LoadState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Cannot write the playlist to " + filename, e);
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** The playlist loaded, or the one given to save. */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			// putOpt leaves out null values; fromJson reads absent keys back as null.
			json.putOpt("id", playlist.id);
			json.putOpt("activityClassName", playlist.activityClassName);
			json.putOpt("folder", playlist.folder);
			json.put("source", playlist.source.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			// Saved as it is; fromJson turns an index outside the tracks into -1.
			json.put("currentIndex", playlist.currentIndex);
			json.putOpt("title", playlist.title);
			json.putOpt("author", playlist.author);
			json.putOpt("narrator", playlist.narrator);
			json.putOpt("artist", playlist.artist);
			json.putOpt("album", playlist.album);
			json.putOpt("description", playlist.description);
			json.putOpt("category", playlist.category);
			json.putOpt("genre", playlist.genre);
			json.putOpt("language", playlist.language);
			json.putOpt("publisher", playlist.publisher);
			json.putOpt("creator", playlist.creator);
			json.putOpt("imageUrl", playlist.imageUrl);
			json.putOpt("baseUrl", playlist.baseUrl);
			json.putOpt("link", playlist.link);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.putOpt("title", item.title);
				track.putOpt("description", item.description);
				track.putOpt("date", item.date);
				track.put("duration", item.duration);
				track.putOpt("artist", item.artist);
				track.putOpt("album", item.album);
				track.put("type", item.type.name());
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist(json.optString("id", null));
			playlist.activityClassName = json.optString("activityClassName", null);
			playlist.folder = json.optString("folder", null);
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.title = json.optString("title", null);
			playlist.author = json.optString("author", null);
			playlist.narrator = json.optString("narrator", null);
			playlist.artist = json.optString("artist", null);
			playlist.album = json.optString("album", null);
			playlist.description = json.optString("description", null);
			playlist.category = json.optString("category", null);
			playlist.genre = json.optString("genre", null);
			playlist.language = json.optString("language", null);
			playlist.publisher = json.optString("publisher", null);
			playlist.creator = json.optString("creator", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.baseUrl = json.optString("baseUrl", null);
			playlist.link = json.optString("link", null);
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++)
			{
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), TrackType.valueOf(track.getString("type")));
				item.date = track.optString("date", null);
				item.duration = track.getInt("duration");
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				playlist.items.add(item);
			}
			// Set after the tracks are added so the index can be checked. The shuffled order stays
			// null until the first shuffle step makes one.
			playlist.currentIndex = playlist.isValidIndex(json.getInt("currentIndex")) ? json.getInt("currentIndex") : -1;
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four parallel arrays of a list screen (files, titles,
	 * descriptions, track types): one track per entry, except that a FEED entry is fetched over
	 * HTTP and gives one track per episode. A playlist manager runs it on its worker thread and
	 * may cancel it from another.
	 */
	public static class PlaylistExpander extends PlaylistDetails
	{
		/** Id of the playlist built */
		public String name;
		/** Class name of the screen that shows one track of the playlist */
		public String detailActivityClassName;
		public int currentIndex = -1;

		/**
		 * Volatile because cancel is called from another thread.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String name, String title)
		{
			this.name = name;
			this.title = title;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		/** Stops an expansion under way, or keeps one from starting; build then gives null. */
		public void cancel()
		{
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		/** Adds the tracks the four arrays of the given resource ids list. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry of the parallel arrays, and the episodes of each FEED entry,
		 * whose file is the feed's URL. When a feed cannot be read the expansion fails and build
		 * gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (isCancelled())
				return this;
			state = PlaylistLoader.LoadState.RUNNING;
			// The loop stops once the state leaves RUNNING, so a cancel or a failed feed skips the
			// entries after it.
			for (int i = 0; i < files.length && isRunning(); i++)
			{
				TrackType type = TrackType.valueOf(types[i]);
				if (type == TrackType.FEED)
				{
					try
					{
						readFeed(files[i]);
					}
					catch (IOException | XmlPullParserException e)
					{
						Log.w(TAG, "Unable to read the feed " + files[i], e);
						// A cancel during the feed stays CANCELLED rather than FAILED.
						if (isRunning())
							state = PlaylistLoader.LoadState.FAILED;
					}
				}
				else
				{
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			if (isRunning())
				state = PlaylistLoader.LoadState.FINISHED;
			return this;
		}

		/** Adds an AUDIO track for each item of the RSS 2.0 feed at url that has an enclosure. */
		private void readFeed(String url) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode());
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces on, getName gives the local name ("itunes:duration" gives
				// "duration") and getNamespace tells RSS elements from extension ones.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// With a null encoding the parser detects it from the document.
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				int event;
				while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && isRunning())
				{
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG)
					{
						// RSS elements have no namespace; the duration is iTunes' (or another extension's)
						boolean rss = parser.getNamespace().length() == 0;
						// Elements outside an item, such as the channel's own title, are skipped
						// while episode is null.
						if (rss && tag.equals("item"))
							episode = new AudioItem(null, "", "", TrackType.AUDIO);
						else if (episode == null)
							continue;
						else if (rss && tag.equals("title"))
							episode.title = parser.nextText().trim();
						else if (rss && tag.equals("description"))
							episode.description = parser.nextText().trim();
						else if (rss && tag.equals("pubDate"))
							episode.date = parser.nextText().trim();
						else if (rss && tag.equals("enclosure"))
							episode.uri = parser.getAttributeValue(null, "url");
						else if (!rss && tag.equals("duration"))
							episode.duration = parseDuration(parser.nextText().trim());
					}
					else if (event == XmlPullParser.END_TAG && tag.equals("item") && episode != null)
					{
						// Items without an enclosure url are dropped.
						if (episode.uri != null)
							items.add(episode);
						episode = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** Seconds of a duration written as seconds, M:SS or H:MM:SS; 0 when it is none of these. */
		private static int parseDuration(String text)
		{
			int seconds = 0;
			try
			{
				for (String part : text.split(":"))
					seconds = seconds * 60 + Integer.parseInt(part);
			}
			catch (NumberFormatException e)
			{
				seconds = 0;
			}
			return seconds;
		}

		/** The playlist made, or null when the expansion failed or was cancelled. */
		public Playlist build()
		{
			// An expander never run builds a playlist with only its details and no tracks.
			if (state == PlaylistLoader.LoadState.FAILED || isCancelled())
				return null;
			Playlist playlist = new Playlist(name);
			playlist.activityClassName = detailActivityClassName;
			playlist.copyDetailsFrom(this);
			// A currentIndex outside the tracks leaves none current.
			if (playlist.isValidIndex(currentIndex))
				playlist.setCurrentIndex(currentIndex);
			return playlist;
		}
	}
}
