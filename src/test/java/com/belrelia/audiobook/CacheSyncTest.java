package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A list screen that comes back finds its downloaded episodes by their cache file names in the
 * cache directory (the cache sync of Podcast_1585029692_97b6b26b59 and
 * Podcast_1586765444_03fc21b2ac), so they stay downloaded.
 */
public class CacheSyncTest extends ScreenHarness {

  /** Downloads the first row from the row menu (group 12), restarts the screen. */
  <T extends AndromoActivity> T downloadAndRestart(Class<T> screenClass) throws Exception {
    ActivityController<T> controller = show(screenClass, null);
    T screen = controller.get();
    runUntil(() -> rows(screen).getChildCount() == 2);
    // Group 12 is the row menu's download item.
    select(screen, 12);
    runUntil(() -> cache.isDownloaded(EPISODE1));
    // Stopping and starting the screen makes it come back and sync with the cache directory.
    controller.stop().start();
    return screen;
  }

  static String status(Activity screen) {
    return text(rows(screen).getChildAt(0).findViewById(R.id.status_text));
  }

  @Test
  public void downloadedEpisodeStaysDownloadedWhenTheScreenComesBack() throws Exception {
    Podcast_1586765444_03fc21b2ac screen = downloadAndRestart(Podcast_1586765444_03fc21b2ac.class);
    runUntil(() -> {
      // The field stays null until the sync has started; waiting for it to finish keeps the checks
      // from running during the sync.
      AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(screen, "cacheUpdateTask");
      return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
    });
    assertTrue(cache.isDownloaded(EPISODE1));
    assertEquals("Downloaded", status(screen));
    AudioCacheService.putCacheMap("Podcast_1586765444_03fc21b2ac_cache.dat", null);

    Podcast_1585029692_97b6b26b59 other = downloadAndRestart(Podcast_1585029692_97b6b26b59.class);
    runUntil(() -> "Downloaded".equals(status(other)));
    // The sync runs off the main thread; the pause and the idle let anything it posts run before
    // the checks.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(cache.isDownloaded(EPISODE1));
    // The cached copy must be the whole episode, the same length as the file the host serves.
    assertEquals(new File("stubs/host/episode1.wav").length(), new File(cache.getCachePath(EPISODE1)).length());
  }
}
