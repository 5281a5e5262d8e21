/*
 * Runs RemoteInfoTask against a PodcastHost that serves a temporary folder, where fetch writes the
 * page to serve as 7.html or removes it. The listener keeps a successful TrackInfo2 as the result
 * and records each error as its HTML followed by its code in heard. Each test then checks either
 * the parsed fields or the exact error reported.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RemoteInfoTask against a Shoutcast status page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private PodcastHost host;
  private int port;
  private final List<Object> heard = new ArrayList<>();

  @Before
  public void startHost() throws Exception {
    // Binding port 0 and closing the socket again gives a free port for the host.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    host = new PodcastHost(folder.getRoot());
    host.start(port);
  }

  @After
  public void stopHost() throws Exception {
    host.stop();
  }

  /** Serves page as the stream's /7.html (none when null) and asks the task for the stream. */
  private TrackInfo2 fetch(String page) throws Exception {
    File statusPage = new File(folder.getRoot(), "7.html");
    // Deleted first so that the null case finds no page left by an earlier call.
    statusPage.delete();
    if (page != null) Files.write(statusPage.toPath(), page.getBytes(StandardCharsets.UTF_8));
    heard.clear();
    // A one-element array, because the anonymous listener can only write through an effectively
    // final local.
    final TrackInfo2[] result = new TrackInfo2[1];
    RemoteInfoTask task = new RemoteInfoTask(new Downloader.TrackListener() {
      @Override
      public void onTrackInfo(TrackInfo2 info) {
        result[0] = info;
      }

      @Override
      public void onError(String html, int errorCode) {
        heard.add(html);
        heard.add(errorCode);
      }
    });
    task.execute("http://127.0.0.1:" + port + "/;stream.mp3");
    // get waits for the background work, and idle then runs the callbacks posted to the main
    // thread.
    task.get();
    shadowOf(Looper.getMainLooper()).idle();
    return result[0];
  }

  @Test
  public void readsTheStatusLine() throws Exception {
    // Six numbers come before the title, and the title keeps its own comma, so only the first six
    // fields are split off.
    TrackInfo2 info = fetch("<html><head></head><body>12,1,30,100,9,128,Artist - Song, Live</body></html>");
    assertEquals("Artist - Song, Live", info.getSongTitle());
    assertEquals(12, info.currentListeners);
    assertEquals(1, info.status);
    assertEquals(30, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(9, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals(0, heard.size());
  }

  @Test
  public void reportsPagesThatAreNoStatusPage() throws Exception {
    String noBody = "<html>Not here</html>";
    // A page with no body element is reported with code -1.
    assertNull(fetch(noBody));
    assertEquals(Arrays.asList(noBody, -1), heard);

    String notStatus = "<html><body>Welcome, listener</body></html>";
    assertNull(fetch(notStatus));
    // A body that is not a status line is reported with code -3.
    assertEquals(Arrays.asList(notStatus, -3), heard);

    assertNull(fetch(null));
    // With no page at all, the error carries null HTML and code -2.
    assertEquals(Arrays.asList(null, -2), heard);
  }
}
