package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The cache sync of Podcast_1585029692_97b6b26b59 looks for a downloaded episode's file by its
 * file name in the cache directory, so a download survives the screen's next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncKeepsDownloadsTest {

  static final String EPISODE1 = "http://127.0.0.1:8089/episode1.wav";

  final Application app = RuntimeEnvironment.getApplication();
  final PodcastHost host = new PodcastHost(new File("stubs/host"));
  AudioCacheService cache;
  AudioService player;
  int startId;

  @After
  public void tearDown() throws Exception {
    host.stop();
    player.onDestroy();
    cache.onDestroy();
  }

  void runUntil(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
        Class<?> type = Class.forName(next.getComponent().getClassName());
        if (type == AudioService.class) {
          player.onStartCommand(next, 0, ++startId);
        } else if (type == AudioCacheService.class) {
          cache.onStartCommand(next, 0, ++startId);
        } else {
          Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent().destroy();
        }
      }
      if (done.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }

  @Test
  public void downloadedEpisodeStaysDownloadedWhenTheScreenStartsAgain() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    for (int i = 0; ; i++) {
      try {
        host.start(8089);
        break;
      } catch (BindException e) {
        if (i == 600) throw e;
        Thread.sleep(100);
      }
    }
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    player = Robolectric.buildService(AudioService.class).create().get();
    for (Intent bind : new Intent[] {new Intent(app, AudioCacheService.class),
        new Intent("com.belrelia.audiobook.AudioCache.action.START", null, app, AudioCacheService.class)}) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
    }
    Intent bindPlayer = new Intent("com.belrelia.audiobook.audio.action.START", null, app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), player.onBind(bindPlayer));
    shadowOf(app).clearStartedServices();

    ActivityController<Podcast_1585029692_97b6b26b59> controller =
        Robolectric.buildActivity(Podcast_1585029692_97b6b26b59.class).setup();
    Podcast_1585029692_97b6b26b59 screen = controller.get();
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    runUntil(() -> rows.getChildCount() == 2);

    rows.getChildAt(0).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView entries = menu.getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_download))) {
        shadowOf(menu).clickOnItem(i);
      }
    }
    runUntil(() -> cache.isDownloaded(EPISODE1));

    controller.pause().stop().start().resume();
    runUntil(() -> "Downloaded".equals(((TextView) rows.getChildAt(0).findViewById(R.id.status_text)).getText().toString()));
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(cache.isDownloaded(EPISODE1));
    assertEquals(new File("stubs/host/episode1.wav").length(), new File(cache.getCachePath(EPISODE1)).length());
  }
}
