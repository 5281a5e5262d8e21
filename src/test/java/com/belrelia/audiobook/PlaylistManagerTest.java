/*
 * Runs Podcast_1586765444_03fc21b2ac_PlaylistManager as an IntentService under Robolectric,
 * handling one request at a time on the test thread, and checks the local broadcasts and stored
 * status it leaves. The run helper listens for the four broadcast actions, handles one intent,
 * lets the main looper deliver, and demands exactly one broadcast. One test saves the current
 * playlist and then loads it back, and both tests queue a CANCEL before a load or expand to see it
 * take effect.
 */
package com.belrelia.audiobook;

import static com.belrelia.audiobook.Podcast_1586765444_03fc21b2ac_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Each test gets Robolectric's application, which supplies both the service context and the
   * LocalBroadcastManager instance.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** Runs one request as a screen's startService does; returns the broadcast it sent. */
  private Intent run(Intent request) {
    // Filled by the receiver; the helper returns its single entry.
    final List<Intent> sent = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    // An IntentFilter matches only when every category on the intent is also in the filter. Adding
    // DEFAULT lets broadcasts that carry it through, while intents with no category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
        BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
      filter.addAction(action);
    }
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        sent.add(intent);
      }
    };
    // Registered before the request is handled, so no broadcast sent during handling is missed.
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // create().handleIntent() runs onHandleIntent with the request synchronously on this thread,
    // with no worker thread.
    Robolectric.buildIntentService(Podcast_1586765444_03fc21b2ac_PlaylistManager.class, request)
        .create().handleIntent();
    // LocalBroadcastManager delivers through a main-looper handler, so the receiver sees nothing
    // until the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Exactly one broadcast per request; a missing or repeated one fails here.
    assertEquals(1, sent.size());
    return sent.get(0);
  }

  @Test
  public void savedPlaylistLoadsBackThroughTheManager() throws InterruptedException {
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander("Podcast_1586765444_03fc21b2ac/book", "Book");
    // The author is set so the round trip can show it survives the save and load.
    expander.author = "An Author";
    Playlist playlist = expander.expand(new String[] {"http://127.0.0.1/a.mp3", "b.mp3"},
        new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"AUDIO", "AUDIO"})
        .build();
    // Save writes whatever playlist is current, so it must be set first.
    setCurrentPlaylist(playlist);
    Intent saved = run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "Podcast_1586765444_03fc21b2ac_playlist.json"));
    assertEquals(BROADCAST_PLAYLIST_SAVED, saved.getAction());

    // Cleared so the playlist checked below can only have come from the saved file.
    setCurrentPlaylist(null);
    Intent loaded = run(createLoadIntent(app, "Podcast_1586765444_03fc21b2ac_playlist.json"));
    assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
    assertEquals(playlist.id, loaded.getStringExtra(EXTRA_PLAYLIST_ID));
    Playlist back = getCurrentPlaylist();
    assertEquals(2, back.size());
    assertEquals("b.mp3", back.getItem(1).uri);
    assertEquals("An Author", back.author);
    assertEquals(PlaylistStatus.FRESH, readStatus(app));

    // A name no playlist was saved under is reported as not found.
    Intent missing = run(createLoadIntent(app, "none.json"));
    assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
    assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA_STATUS));

    // A file older than the age the screen accepts is stale.
    Thread.sleep(5);
    Intent stale = run(createLoadIntent(app, "Podcast_1586765444_03fc21b2ac_playlist.json")
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
    assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA_STATUS));

    // A CANCEL that arrives while the load is queued ends it as cancelled.
    Intent load = createLoadIntent(app, "Podcast_1586765444_03fc21b2ac_playlist.json");
    Podcast_1586765444_03fc21b2ac_PlaylistManager manager =
        Robolectric.buildIntentService(Podcast_1586765444_03fc21b2ac_PlaylistManager.class, load)
            .create().get();
    // The CANCEL goes through onStartCommand before the queued load is handled, as it would if it
    // arrived while the load waited. The load then ends as CANCELLED_LOADING.
    manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
    manager.onHandleIntent(load);
    assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
  }

  @Test
  public void cancelBeforeAnExpandEndsItAsCancelledOnce() {
    // A playlist is made current before the expand, which then works from the resource arrays
    // given in its extras.
    setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast_1586765444_03fc21b2ac/feed", "Feed").build());
    final List<Intent> sent = new ArrayList<>();
    // Only error broadcasts are counted, since the cancelled expand reports through
    // BROADCAST_ERROR.
    IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        sent.add(intent);
      }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    Intent expand = new Intent(ACTION_EXPAND)
        .putExtra(EXTRA_FILES_RES_ID, R.array.Podcast_1586765444_03fc21b2ac_track_files)
        .putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast_1586765444_03fc21b2ac_track_titles)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast_1586765444_03fc21b2ac_track_descriptions)
        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast_1586765444_03fc21b2ac_track_types);
    Podcast_1586765444_03fc21b2ac_PlaylistManager manager =
        Robolectric.buildIntentService(Podcast_1586765444_03fc21b2ac_PlaylistManager.class, expand)
            .create().get();
    manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
    manager.onHandleIntent(expand);
    shadowOf(Looper.getMainLooper()).idle();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    // The cancel is reported by exactly one error broadcast carrying CANCELLED_EXPANDING.
    assertEquals(1, sent.size());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), sent.get(0).getStringExtra(EXTRA_STATUS));
  }
}
