/*
 * Drives AudioService through its start intents and public methods, with tracks of 10,000 ms
 * declared on the media player shadow. setUp binds an AudioCacheService whose map marks c.mp3 as
 * downloaded, so a playlist mixes streamed and local tracks. Each broadcast is recorded, and time
 * on the main looper is advanced to make tracks end. The tests cover play, pause, seek, repeat,
 * shuffle and stop; a player error; and a play request for a playlist that must first be loaded
 * through its manager.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * Prefix of the extra keys read from intents and broadcasts.
   */
  static final String EXTRA = "com.belrelia.audiobook.extra.";
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  AudioService service;

  @Before
  public void bind() {
    // Receivers that earlier tests left on the local broadcast manager would get this test's broadcasts
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
        "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
      filter.addAction("com.belrelia.audiobook.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);

    // The audio cache the service binds, with c.mp3 downloaded
    AudioCacheMap downloads = new AudioCacheMap(10, null);
    // Under test_cache.dat, only c.mp3 is marked downloaded; a.mp3 and b.mp3 can only be streamed.
    downloads.setName("http://127.0.0.1/c.mp3", "c.mp3");
    downloads.setDownloaded("http://127.0.0.1/c.mp3", true);
    AudioCacheService.putCacheMap("test_cache.dat", downloads);
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    cache.selectCache("test_cache.dat");
    // The player opens c.mp3 from its cache path, so that path gets the same 10,000 ms media info
    // as the streamed URIs.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachePath("http://127.0.0.1/c.mp3")),
        new ShadowMediaPlayer.MediaInfo(10000, 0));
    // Binding to AudioCacheService from the app now yields this instance's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));

    // As the screens bind it
    Intent start = new Intent("com.belrelia.audiobook.audio.action.START", null, app,
        AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2);
    AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
    // The instance behind the binder is the one the tests drive, as screens bound to it would.
    service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    shadowOf(Looper.getMainLooper()).idle();
    // Later checks of started services see only intents the tests cause.
    shadowOf(app).clearStartedServices();
  }

  Playlist tracks(String... uris) {
    for (String uri : uris) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
          new ShadowMediaPlayer.MediaInfo(10000, 0));
    }
    // The URIs double as both text arrays, so the now-playing text of a track is its URI.
    String[] texts = uris.clone();
    String[] types = new String[uris.length];
    java.util.Arrays.fill(types, "AUDIO");
    // The playlist id Family/list is the one the load test names in PLAYLIST_ID.
    return new Playlist.PlaylistExpander("Family/list", "Book").expand(uris, texts, texts, types).build();
  }

  void send(String action, int trackIndex) {
    Intent intent = new Intent("com.belrelia.audiobook.audio.action." + action, null, app,
        AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2);
    if (trackIndex >= 0) {
      // Any request with a track also seeks to 2000 ms into it.
      intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "SEEK_TO", 2000);
    }
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The newest broadcast whose action ends with the given name, or null.
   */
  Intent last(String broadcast) {
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith(broadcast)) {
        found = intent;
      }
    }
    return found;
  }

  @Test
  public void playsPausesSeeksAndMovesOnWithShuffleAndRepeat() {
    Playlist list = tracks("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3",
        "http://127.0.0.1/c.mp3");
    service.setPlaylist(list);
    service.setCacheEnabled(true);

    // b.mp3 is not downloaded, so it plays streamed, starting at 2000 ms.
    send("PLAY", 1);
    assertTrue(service.isPlaying() && service.isStreaming());
    assertEquals(2000, service.getPosition());
    assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
    Intent state = last("STATE_CHANGED");
    assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
    assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
    assertTrue(list.getItem(1).isSameAs(state.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
    assertEquals("http://127.0.0.1/b.mp3", service.getNowPlayingText());
    // In the foreground, with previous, pause, stop and next in its notification
    assertEquals("com.belrelia.audiobook.audio.action.PAUSE", shadowOf(
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent)
        .getSavedIntent().getAction());

    send("PAUSE", -1);
    assertEquals(AudioService.PlaybackState.Paused, list.state);
    send("PLAY", -1);
    assertTrue(service.isPlaying());
    // Seeking is reported as a POSITION_CHANGED broadcast with the new position.
    service.seekTo(5000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
    assertEquals(5000, service.getPosition());

    // Repeating one track, the track plays again when it ends; next moves on
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // From 5000 ms a 10,000 ms track ends after 5000 ms; the extra 100 ms lets the end fire, after
    // which track 1 plays again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    assertEquals(1, service.currentTrackIndex);
    assertTrue(service.isPlaying());
    // c.mp3 is marked downloaded, so the next track plays from the local file.
    send("NEXT", -1);
    assertEquals(2, service.currentTrackIndex);
    assertTrue(service.isPlayingLocal());
    // The track left is no longer shown as streaming
    assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheService.getCacheMap("test_cache.dat")
        .getStatus("http://127.0.0.1/b.mp3"));

    // Shuffled and repeating all tracks, playback goes on past the last track
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    for (int i = 0; i < 4; i++) {
      int before = service.currentTrackIndex;
      // Each step advances 10,100 ms, one whole track plus a margin; four steps across three
      // tracks can only keep playing if playback wraps.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
      assertNotEquals(before, service.currentTrackIndex);
      assertTrue(service.isPlaying());
    }

    send("STOP", -1);
    assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
    // A stopped service reports -1 as its position.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void unplayableTrackIsReportedAsAnError() {
    Playlist list = tracks("http://127.0.0.1/broken.mp3");
    // Playback starts at 2000 ms, so the error at 3000 ms comes after 1000 ms; idling 1100 ms
    // reaches it.
    ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource("http://127.0.0.1/broken.mp3"))
        .scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
    service.setPlaylist(list);

    send("PLAY", 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

    assertEquals("Unable to play http://127.0.0.1/broken.mp3",
        last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertTrue(service.isStopped());
    assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
  }

  @Test
  public void playRequestForAPlaylistNotHeldLoadsItThroughItsManagerThenPlays() {
    Playlist list = tracks("http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
    // The pending intent the service must start to have the Family manager load the playlist.
    Intent load = new Intent("com.belrelia.audiobook.Family.PlaylistManager.action.LOAD")
        .setClassName(app, "com.belrelia.audiobook.Family_PlaylistManager");
    Intent play = new Intent("com.belrelia.audiobook.audio.action.PLAY", null, app, AudioService.class)
        .putExtra(EXTRA + "TRACK_INDEX", 1)
        .putExtra(EXTRA + "PLAYLIST_ID", "Family/list")
        .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));

    service.onStartCommand(play, 0, 1);
    // Without the playlist, the service starts the load intent and stays stopped.
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    assertTrue(service.isStopped());

    // The manager hands over the playlist it loaded
    AudioService.onPlaylistLoaded(list);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(list, service.getPlaylist());
    assertEquals(1, service.currentTrackIndex);
    assertTrue(service.isPlaying());
  }
}
