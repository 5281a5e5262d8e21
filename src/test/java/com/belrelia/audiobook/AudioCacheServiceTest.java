/*
 * Runs the download cache end to end against a local HTTP server. Each test starts
 * AudioCacheService with its START intent and takes the instance from the binder's serviceRef. It
 * then drives the service through its public methods and intents. runUntil pumps the main looper
 * and hands every started service intent to a single IntentService instance per class, repeating
 * until a condition over the recorded local broadcasts or the cache state holds. The tests cover
 * download, answer from cache and delete; cancel mid-transfer; error responses; switching caches
 * during a download; and save, reload and merge of cache files.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache as the screens use it: AudioCacheService started by intent and bound, its
 * IntentServices run as the system runs them, episodes served over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Prefix of the cache's broadcast actions; the filter in setUp and the lookups add a suffix such
   * as DOWNLOADED.
   */
  static final String CACHE = "com.belrelia.audiobook.AudioCache.broadcast.";
  /**
   * Body length of every audio response; the handler writes it as two halves of 50,000 bytes so
   * slow.mp3 can stop between them.
   */
  static final int SIZE = 100_000;

  HttpServer server;
  String base;
  /**
   * slowStarted opens once slow.mp3's first half is flushed; slowRelease holds the handler there
   * until a test or tearDown opens it, or 10 seconds pass.
   */
  final CountDownLatch slowStarted = new CountDownLatch(1);
  final CountDownLatch slowRelease = new CountDownLatch(1);
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every recorded broadcast, oldest first; last() scans it from the end.
   */
  final List<Intent> received = new ArrayList<>();
  /**
   * One IntentService per class, reused for later start intents as a running service would be;
   * tearDown destroys each.
   */
  final Map<Class<?>, IntentService> running = new HashMap<>();
  int startId;

  @Before
  public void setUp() throws Exception {
    // Receivers that earlier tests left on the local broadcast manager would get this test's broadcasts
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // The cache runs with external storage reported as mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the OS pick a free port; a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.endsWith("missing.mp3")) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
      } else if (path.endsWith("page.mp3")) {
        // An HTML page under an .mp3 name: 200 with text/html and the 5-byte body "<p/>\n".
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, 5);
        exchange.getResponseBody().write("<p/>\n".getBytes());
      } else {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The full length is declared up front, so the client can report 100,000 as TOTAL_BYTES.
        exchange.sendResponseHeaders(200, SIZE);
        OutputStream body = exchange.getResponseBody();
        body.write(new byte[SIZE / 2]);
        if (path.endsWith("slow.mp3")) {
          // Flushing puts the first half on the wire before the handler blocks, so the download is
          // really mid-transfer when slowStarted opens.
          body.flush();
          slowStarted.countDown();
          try {
            slowRelease.await(10, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
        body.write(new byte[SIZE / 2]);
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    BroadcastReceiver recorder = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    };
    // Downloader progress plus every cache action the tests look for.
    IntentFilter filter = new IntentFilter("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
    for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
        "STATUS_CHANGE", "LOADED", "SAVED"}) {
      filter.addAction(CACHE + action);
    }
    // An intent's categories must all appear in the filter, so broadcasts that carry the default
    // category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    // Frees a handler still parked in slow.mp3, so it does not hold its thread for the rest of its
    // 10-second wait.
    slowRelease.countDown();
    server.stop(0);
    for (IntentService service : running.values()) {
      service.onDestroy();
    }
  }

  /** Starts AudioCacheService as a screen does and returns it as bound. */
  ServiceController<AudioCacheService> startCacheService() {
    Intent start = new Intent("com.belrelia.audiobook.AudioCache.action.START", null, app,
        AudioCacheService.class);
    // Created and started once with start id 1; later commands in a test pass their own start id.
    return Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
  }

  static AudioCacheService bound(ServiceController<AudioCacheService> controller) {
    // The binder carries the service in serviceRef; tests call that instance as a bound screen
    // would.
    ServiceBinder binder = (ServiceBinder) controller.get().onBind(controller.getIntent());
    return (AudioCacheService) binder.serviceRef.get();
  }

  /** Runs the main looper and the started IntentServices (one instance each) until done holds. */
  void runUntil(BooleanSupplier done) throws Exception {
    // At most 1000 rounds with a 10 ms sleep each, about 10 seconds plus the work, before the test
    // fails.
    for (int i = 0; i < 1000; i++) {
      // Runs posted main-thread work, which includes delivering local broadcasts to the recorder.
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      // Drains the intents passed to startService and routes each to the instance for its
      // component class, creating that instance on first use.
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        Class<?> type = Class.forName(next.getComponent().getClassName());
        IntentService service = running.get(type);
        if (service == null) {
          service = (IntentService) Robolectric.buildIntentService(
              type.asSubclass(IntentService.class), next).create().get();
          running.put(type, service);
        }
        service.onStartCommand(next, 0, ++startId);
      }
      // Checked after each round, so work the services posted gets a further round when the
      // condition is still false.
      if (done.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }

  Intent last(String action) {
    for (int i = received.size() - 1; i >= 0; i--) {
      if (received.get(i).getAction().equals(action)) {
        return received.get(i);
      }
    }
    return null;
  }

  /**
   * Only the newest intent of the action is checked, so an older one for this URI no longer counts
   * once another URI's intent follows.
   */
  boolean got(String action, String fromUri) {
    Intent intent = last(action);
    return intent != null && fromUri.equals(intent.getStringExtra("com.belrelia.audiobook.extra.FROM_URI"));
  }

  boolean saved(String filename) {
    Intent intent = last(CACHE + "SAVED");
    return intent != null && filename.equals(intent.getStringExtra("com.belrelia.audiobook.extra.FILENAME"));
  }

  @Test
  public void downloadIsCachedAnsweredFromCacheAndDeleted() throws Exception {
    ServiceController<AudioCacheService> controller = startCacheService();
    AudioCacheService cache = bound(controller);
    String uri = base + "episode1.mp3";

    assertTrue(cache.download(uri, false));
    runUntil(() -> got(CACHE + "DOWNLOADED", uri));
    // The newest progress broadcast must carry the declared Content-Length and arrive before
    // DOWNLOADED.
    Intent progress = last("com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS");
    assertEquals(SIZE, progress.getLongExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", 0));
    assertTrue(received.indexOf(progress) < received.indexOf(last(CACHE + "DOWNLOADED")));
    File file = new File(cache.getCachePath(uri));
    assertEquals(SIZE, file.length());
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
    // The foreground notification of the download has ended.
    assertTrue(shadowOf(controller.get()).isForegroundStopped());

    // A second request for the same URI is expected to be answered from the cache, not fetched
    // again.
    assertTrue(cache.download(uri, false));
    runUntil(() -> got(CACHE + "ALREADY_IN_CACHE", uri));
    // Answering from the cache leaves no download notification behind.
    assertTrue(shadowOf(controller.get()).isForegroundStopped());

    Intent delete = new Intent("com.belrelia.audiobook.AudioCache.action.DELETE", null, app,
        AudioCacheService.class);
    delete.putExtra("com.belrelia.audiobook.extra.FROM_URI", uri);
    // Delete goes through an intent on the same controller, with start id 2.
    controller.withIntent(delete).startCommand(0, 2);
    runUntil(() -> got(CACHE + "DELETED", uri));
    assertFalse(file.exists());
    assertFalse(cache.isDownloaded(uri));
  }

  @Test
  public void cancelEndsCancelled() throws Exception {
    AudioCacheService cache = bound(startCacheService());
    String uri = base + "slow.mp3";

    cache.download(uri, false);
    // Waits until the first 50,000 bytes are on the wire, so cancel hits a transfer in progress.
    runUntil(() -> slowStarted.getCount() == 0);
    cache.cancelDownload(uri);
    // One round delivers the cancel before the server sends the rest.
    runUntil(() -> true);
    slowRelease.countDown();
    runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);

    assertEquals("CANCELLED", last(CACHE + "STATUS_CHANGE").getStringExtra("com.belrelia.audiobook.extra.STATUS"));
    assertFalse(new File(cache.getCachePath(uri)).exists());
    // The cancelled download may leave neither the finished file nor its .part file behind.
    assertFalse(new File(cache.getCachePath(uri) + ".part").exists());
  }

  @Test
  public void unacceptableTypeAndMissingFileEndInError() throws Exception {
    AudioCacheService cache = bound(startCacheService());

    for (String uri : new String[] {base + "page.mp3", base + "missing.mp3"}) {
      // Cleared so last() finds only this URI's ERROR broadcast.
      received.clear();
      cache.download(uri, false);
      runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.ERROR);
      String message = last(CACHE + "ERROR").getStringExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE");
      // page.mp3 fails on its text/html type and missing.mp3 on its 404; the message is also the
      // assertion text.
      assertTrue(message, message.contains(uri.endsWith("page.mp3") ? "text/html" : "404"));
      assertFalse(new File(cache.getCachePath(uri)).exists());
    }
  }

  @Test
  public void aDownloadThatFailsAfterTheCacheIsSwitchedEndsItsNotification() throws Exception {
    ServiceController<AudioCacheService> controller = startCacheService();
    AudioCacheService cache = bound(controller);
    cache.selectCache("audio_cache.dat");
    String uri = base + "missing.mp3";

    cache.download(uri, false);
    // Switched before any round runs, so the download's error comes after the switch.
    cache.selectCache("other_cache.dat");
    // The download's error is reported although the cache now in use does not hold it
    runUntil(() -> received.stream().anyMatch(intent -> intent.getAction().equals(CACHE + "ERROR")
        && intent.hasExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE")));
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
  }

  @Test
  public void cacheSurvivesSaveAndLoadAndMergesAnotherSavedCache() throws Exception {
    String one = base + "one.mp3";
    String two = base + "two.mp3";
    ServiceController<AudioCacheService> first = startCacheService();
    AudioCacheService cache = bound(first);
    cache.selectCache("other_cache.dat");
    cache.download(two, false);
    runUntil(() -> got(CACHE + "DOWNLOADED", two) && saved("other_cache.dat"));
    // The saver service ran in the foreground while it wrote the cache file.
    assertNotNull(shadowOf(running.get(AudioCacheSaver.class)).getLastForegroundNotification());
    // The switch saves the old cache first; a change in the millisecond of that save counts as saved.
    received.clear();
    cache.selectCache("audio_cache.dat");
    runUntil(() -> saved("other_cache.dat"));
    cache.download(one, false);
    runUntil(() -> got(CACHE + "DOWNLOADED", one) && saved("audio_cache.dat"));
    // Destroying the first service and running one round lets its final work finish.
    first.destroy();
    runUntil(() -> true);
    // Dropping both in-memory maps makes the next selection read each cache from its file.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    AudioCacheService.putCacheMap("other_cache.dat", null);

    received.clear();
    AudioCacheService loaded = bound(startCacheService());
    loaded.selectCache("audio_cache.dat");
    runUntil(() -> last(CACHE + "LOADED") != null);
    assertTrue(loaded.isDownloaded(one));
    assertEquals(SIZE, new File(loaded.getCachePath(one)).length());
    // two.mp3 went into the other cache, so the reloaded audio_cache.dat must not hold it.
    assertFalse(loaded.hasItem(two));

    received.clear();
    loaded.mergeAndDelete("other_cache.dat");
    // The merge is done when the reload broadcast has come and the merged file is gone.
    runUntil(() -> last(CACHE + "LOADED") != null && !app.getFileStreamPath("other_cache.dat").exists());
    assertTrue(loaded.isDownloaded(one));
    assertTrue(loaded.isDownloaded(two));
    assertEquals(SIZE, new File(loaded.getCachePath(two)).length());
  }
}
