package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Track info of a live stream on a list screen (Podcast_1586710093_b7940a45a6): the screen asks
 * RemoteInfoTask for the stream's Shoutcast status page, served on 127.0.0.1, and its $15 shows
 * the song and the server's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamInfoTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  final Application app = RuntimeEnvironment.getApplication();
  PodcastHost station;

  @After
  public void tearDown() throws Exception {
    station.stop();
    Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(null);
  }

  void bindable(String action, Service service) {
    Intent bind = new Intent(action, null, app, service.getClass());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
  }

  /** Hands each playlist-manager request started to the manager, as the system would. */
  void run() {
    Intent next;
    shadowOf(Looper.getMainLooper()).idle();
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      if (next.getComponent().getClassName().endsWith("_PlaylistManager")) {
        Robolectric.buildIntentService(Podcast_1586710093_b7940a45a6_PlaylistManager.class, next).create().handleIntent();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void liveStreamInfoShowsTheSongAndTheServerFigures() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Files.write(new File(folder.getRoot(), "7.html").toPath(),
        "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
    station = new PodcastHost(folder.getRoot());
    station.start(port);

    // The saved playlist the screen loads: one live stream on that station
    Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
        "Podcast_1586710093_b7940a45a6/radio", "Radio").expand(new String[] {"http://127.0.0.1:" + port + "/;stream.mp3"},
        new String[] {"Live"}, new String[] {"On air"}, new String[] {"LIVE_STREAM"}).build());
    app.startService(new Intent("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.SAVE", null,
        app, Podcast_1586710093_b7940a45a6_PlaylistManager.class)
        .putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586710093_b7940a45a6_playlist.json"));
    run();
    Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(null);

    bindable("com.belrelia.audiobook.AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
    bindable("com.belrelia.audiobook.audio.action.START", Robolectric.buildService(AudioService.class).create().get());
    Podcast_1586710093_b7940a45a6 screen = Robolectric.buildActivity(Podcast_1586710093_b7940a45a6.class).setup().get();
    run();
    assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

    // Group 6 asks for the track info of the row whose position is the item id.
    screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Track info"));
    for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    String nl = System.getProperty("line.separator");
    assertEquals("Live" + nl + nl + "Artist - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Max listeners: 100" + nl
        + "Bitrate: 128 kbps", ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
  }
}
