/*
 * Exercises Playlist in three parts: PlaylistExpander turning parallel entry arrays into items,
 * with a feed entry fetched from a local HttpServer and parsed; PlaylistLoader saving to and
 * loading from app files, along with its timestamp and its failed and cancelled states; and next
 * and previous under each repeat and shuffle mode. The playlist helper builds the plain audio
 * lists that the save and advance tests start from.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Three items, of which only the first and third carry an enclosure; the expansion test expects
   * the middle one to give no track, so this feed yields two episodes.
   */
  static final String FEED = "<?xml version=\"1.0\"?>"
      + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
      + "<title>Show</title>"
      + "<item><title>Two</title><description>Second</description>"
      + "<pubDate>Tue, 14 Apr 2020 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
      + "<enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
      + "<item><title>Notes</title><description>No audio</description></item>"
      + "<item><title>One</title><enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/>"
      + "<itunes:duration>75</itunes:duration></item>"
      + "</channel></rss>";

  /**
   * Every entry gets "t" as title and description (texts is passed twice) and type AUDIO, so the
   * list holds exactly the given files in order.
   */
  static Playlist playlist(String... files) {
    String[] texts = new String[files.length];
    String[] types = new String[files.length];
    java.util.Arrays.fill(texts, "t");
    java.util.Arrays.fill(types, "AUDIO");
    return new Playlist.PlaylistExpander("Family/list", "Book").expand(files, texts, texts, types).build();
  }

  @Test
  public void feedEntryExpandsIntoItsEpisodesAndAMissingFeedFailsTheExpansion() throws Exception {
    // Port 0 lets the system pick a free port, which is read back into base.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/feed.xml", exchange -> {
      byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      // The feed entry comes first, so its episodes come ahead of the intro file.
      Playlist expanded = new Playlist.PlaylistExpander("Family/list", "Book").expand(
          new String[] {base + "/feed.xml", "intro.mp3"}, new String[] {"Feed", "Intro"},
          new String[] {"", "Read first"}, new String[] {"FEED", "AUDIO"}).build();

      // Two episodes from the feed plus the intro file.
      assertEquals(3, expanded.size());
      AudioItem first = expanded.getItem(0);
      assertEquals("http://127.0.0.1/two.mp3", first.uri);
      assertEquals("Two", first.title);
      assertEquals("Second", first.description);
      assertEquals("Tue, 14 Apr 2020 10:00:00 GMT", first.date);
      // "1:02:03" is read as hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723.
      assertEquals(3723, first.duration);
      // A bare "75" is taken as seconds.
      assertEquals(75, expanded.getItem(1).duration);
      // The intro entry is a plain file name, not a URL, and it comes out as an asset.
      assertTrue(expanded.getItem(2).isAsset());
      // The owner name is the part of "Family/list" before the slash.
      assertEquals("Family", expanded.ownerName);

      // No context serves /missing.xml, so HttpServer answers 404, and build then returns null
      // instead of a partial list.
      assertNull(new Playlist.PlaylistExpander("Family/list", "Book").expand(
          new String[] {base + "/missing.xml"}, new String[] {"Feed"}, new String[] {""},
          new String[] {"FEED"}).build());
    } finally {
      // stop(0) closes the server at once, and it runs even when an assertion failed.
      server.stop(0);
    }
  }

  @Test
  public void savedPlaylistLoadsBackWithItsSaveTimeAndMissingOrCancelledLoadsGiveNone()
      throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Playlist saved = playlist("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
    // A non-default repeat mode and current index let the round trip show that both are stored.
    saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    saved.setCurrentIndex(1);
    // Taken before save, so the stored timestamp must fall between this and the time after
    // loading.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(saved).save(context, "list.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "list.json");
    Playlist loaded = loader.getPlaylist(context);
    assertTrue(loaded.isEqualTo(saved));
    assertEquals(1, loaded.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

    // An old file keeps the time it was saved, which the managers find stale
    JSONObject old = new JSONObject(new String(
        java.nio.file.Files.readAllBytes(context.getFileStreamPath("list.json").toPath()),
        StandardCharsets.UTF_8)).put("timestamp", 1000L);
    // Rewrites the saved file with the edited JSON, in which only the timestamp differs.
    try (OutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE)) {
      out.write(old.toString().getBytes(StandardCharsets.UTF_8));
    }
    loader = new Playlist.PlaylistLoader();
    loader.load(context, "list.json");
    // The loader reports the file's timestamp, not the time of loading.
    assertEquals(1000L, loader.timestamp);

    loader = new Playlist.PlaylistLoader();
    try {
      // A file that was never written makes load throw FileNotFoundException, and the loader has
      // recorded the failure by the time it escapes.
      loader.load(context, "none.json");
      fail();
    } catch (FileNotFoundException expected) {
      assertTrue(loader.hasFailed());
    }

    loader = new Playlist.PlaylistLoader();
    // Cancelled before loading: load returns without an exception, but getPlaylist then gives
    // null.
    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    loader.load(context, "list.json");
    assertTrue(loader.isCancelled());
    assertNull(loader.getPlaylist(context));
  }

  @Test
  public void advanceFollowsRepeatAndShuffle() {
    Playlist list = playlist("a", "b", "c");
    list.setCurrentIndex(2);
    list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
    // With repeat off, finishing the last track gives -1, the end of the playlist.
    assertEquals(-1, list.getCurrentIndex());

    list.setCurrentIndex(2);
    // A manual skip from the last track wraps to the first.
    list.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, list.getCurrentIndex());
    // previous from the first track wraps back to the last.
    list.previous();
    assertEquals(2, list.getCurrentIndex());

    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK replays the finished track.
    list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
    assertEquals(2, list.getCurrentIndex());
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps a finished last track to the first.
    list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
    assertEquals(0, list.getCurrentIndex());

    // Shuffled, every track plays once before the playlist ends
    list.repeatMode = Playlist.RepeatMode.OFF;
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.setCurrentIndex(1);
    Set<Integer> played = new HashSet<>();
    played.add(1);
    list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
    int second = list.getCurrentIndex();
    played.add(second);
    list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
    played.add(list.getCurrentIndex());
    // The two completions reached the two other tracks, so all three indices were seen once.
    assertEquals(3, played.size());
    list.previous();
    // previous retraces the shuffled order rather than index order, returning to the second track
    // played.
    assertEquals(second, list.getCurrentIndex());
    list.next(Playlist.AdvanceReason.MANUAL);
    list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
    // After stepping forward again, completing that track ends the shuffled list under repeat off.
    assertEquals(-1, list.getCurrentIndex());
  }
}
