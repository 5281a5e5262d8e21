package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A list screen that comes back finds its downloaded episodes by their cache file names in the
 * cache directory (the cache sync of Podcast_1585029692_97b6b26b59 and
 * Podcast_1586765444_03fc21b2ac), so they stay downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {

  static final String EPISODE1 = "http://127.0.0.1:8089/episode1.wav";

  final Application app = RuntimeEnvironment.getApplication();
  final PodcastHost host = new PodcastHost(new File("stubs/host"));
  AudioCacheService cache;
  AudioService player;
  int startId;

  void bindable(Intent bind, Service service) {
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
  }

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    bindable(new Intent(app, AudioCacheService.class), cache);
    bindable(new Intent("com.belrelia.audiobook.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    player = Robolectric.buildService(AudioService.class).create().get();
    bindable(new Intent("com.belrelia.audiobook.audio.action.START", null, app, AudioService.class), player);
    // The player's bind to the cache is done; Robolectric lists bound intents with the started ones.
    shadowOf(app).clearStartedServices();
  }

  @After
  public void tearDown() throws Exception {
    host.stop();
    player.onDestroy();
    cache.onDestroy();
  }

  void runUntil(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        Class<?> type = Class.forName(next.getComponent().getClassName());
        if (type == AudioService.class) {
          player.onStartCommand(next, 0, ++startId);
        } else if (type == AudioCacheService.class) {
          cache.onStartCommand(next, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
          Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
      Thread.sleep(10);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** Downloads the first row from the row menu (group 12, item id = position), restarts the screen. */
  <T extends AndromoActivity> T downloadAndRestart(Class<T> screenClass) throws Exception {
    ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
    T screen = controller.get();
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    runUntil(() -> rows.getChildCount() == 2);
    screen.onContextItemSelected(new RoboMenu(screen).add(12, 0, 0, "Download"));
    runUntil(() -> cache.isDownloaded(EPISODE1));
    controller.stop().start();
    return screen;
  }

  static String status(AndromoActivity screen) {
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    return ((TextView) rows.getChildAt(0).findViewById(R.id.status_text)).getText().toString();
  }

  @Test
  public void downloadedEpisodeStaysDownloadedWhenTheScreenComesBack() throws Exception {
    Podcast_1586765444_03fc21b2ac screen = downloadAndRestart(Podcast_1586765444_03fc21b2ac.class);
    runUntil(() -> {
      AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(screen, "cacheUpdateTask");
      return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
    });
    assertTrue(cache.isDownloaded(EPISODE1));
    assertEquals("Downloaded", status(screen));
    AudioCacheService.putCacheMap("Podcast_1586765444_03fc21b2ac_cache.dat", null);

    Podcast_1585029692_97b6b26b59 other = downloadAndRestart(Podcast_1585029692_97b6b26b59.class);
    runUntil(() -> "Downloaded".equals(status(other)));
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(cache.isDownloaded(EPISODE1));
    assertEquals(new File("stubs/host/episode1.wav").length(), new File(cache.getCachePath(EPISODE1)).length());
  }
}
