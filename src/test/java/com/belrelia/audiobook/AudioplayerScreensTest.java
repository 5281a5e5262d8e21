package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * An audio player screen that is a subclass of AudioplayerActivity, opened from its intent with
 * its two tracks on PodcastHost (127.0.0.1:8089): its own playlist manager builds its playlist
 * from its own arrays, and a row plays through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {

  static final String EPISODE2 = "http://127.0.0.1:8089/episode2.wav";

  final Application app = RuntimeEnvironment.getApplication();
  final List<String> managersRun = new ArrayList<>();
  PodcastHost host;
  AudioCacheService cache;
  AudioService player;
  ActivityController<Audioplayer_1585029691_8a7041eddf> controller;
  int startId;

  @Before
  public void setUp() throws Exception {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new PodcastHost(new File("stubs/host"));
    for (int i = 0; ; i++) {
      try {
        host.start(8089);
        break;
      } catch (BindException e) {
        if (i == 600) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE2), new ShadowMediaPlayer.MediaInfo(10000, 0));
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    bindable(new Intent(app, AudioCacheService.class), cache);
    bindable(new Intent("com.belrelia.audiobook.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    player = Robolectric.buildService(AudioService.class).create().get();
    bindable(new Intent("com.belrelia.audiobook.audio.action.START", null, app, AudioService.class), player);
    shadowOf(app).clearStartedServices();
  }

  @After
  public void tearDown() throws Exception {
    controller.pause().stop().destroy();
    host.stop();
    player.onDestroy();
    cache.onDestroy();
    Audioplayer_1585029691_8a7041eddf_PlaylistManager.setLoadedPlaylist(null);
  }

  void bindable(Intent bind, Service service) {
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
        service.onBind(bind));
  }

  /** Runs the main looper and the services started, as the system would, until done holds. */
  void runUntil(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        Class<?> type = Class.forName(next.getComponent().getClassName());
        if (type == AudioService.class) {
          player.onStartCommand(next, 0, ++startId);
        } else if (type == AudioCacheService.class) {
          cache.onStartCommand(next, 0, ++startId);
        } else {
          managersRun.add(type.getSimpleName() + " " + next.getAction());
          Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create()
              .handleIntent().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
      if (done.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }

  @Test
  public void playerScreenPlaysItsOwnPlaylistThroughItsOwnManager() throws Exception {
    controller = Robolectric.buildActivity(Audioplayer_1585029691_8a7041eddf.class,
        new Intent(app, Audioplayer_1585029691_8a7041eddf.class)).setup();
    RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
    runUntil(() -> rows.getChildCount() == 2);

    assertTrue(managersRun.toString(), managersRun.contains("Audioplayer_1585029691_8a7041eddf_PlaylistManager "
        + "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.action.EXPAND"));
    Playlist playlist = Audioplayer_1585029691_8a7041eddf_PlaylistManager.getLoadedPlaylist();
    assertEquals("Audioplayer_1585029691_8a7041eddf/audioplayer_playlist", playlist.id);
    assertEquals(EPISODE2, playlist.getUri(1));
    assertEquals("Episode 2", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

    rows.getChildAt(1).performClick();
    runUntil(() -> player.isPlaying());
    assertEquals(1, player.currentTrackIndex);
    assertEquals(playlist.id, player.getPlaylist().id);
  }
}
