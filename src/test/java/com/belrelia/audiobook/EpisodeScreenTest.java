package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The episode screen of Podcast_1586752285_ccdc759ec8 as the list screen opens it, bound to a
 * real AudioService and AudioCacheService, with the feed and episodes served by PodcastHost.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

  static final String HOST = "http://127.0.0.1:8089/";
  final Application app = RuntimeEnvironment.getApplication();
  final Map<Class<?>, Service> services = new HashMap<>();
  final List<ActivityController<?>> screens = new ArrayList<>();
  PodcastHost host;
  AudioService audio;
  AudioCacheService cache;
  int startId;

  @Before
  public void setUp() throws Exception {
    // Statics outlive a test: the local broadcast manager of an earlier test (with the receivers
    // of the services it left running) and the family's cache map
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    AudioCacheService.putCacheMap("Podcast_1586752285_ccdc759ec8_cache.dat", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new PodcastHost(new File("stubs/host"));
    host.start(8089);
    // bindService reaches the cache service, and the audio service for the screens' START and PLAY
    cache = (AudioCacheService) started(AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    audio = (AudioService) started(AudioService.class);
    for (String action : new String[] {"START", "PLAY"}) {
      Intent bind = new Intent("com.belrelia.audiobook.audio.action." + action, null, app, AudioService.class);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
          new ComponentName(app, AudioService.class), audio.onBind(bind));
    }
    for (String name : new String[] {"episode1.wav", "episode2.wav"}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + name),
          new ShadowMediaPlayer.MediaInfo(10000, 0));
    }
    shadowOf(app).clearStartedServices();
  }

  @After
  public void tearDown() throws Exception {
    host.stop();
    for (ActivityController<?> screen : screens) {
      screen.pause().stop().destroy();
    }
    for (Service service : services.values()) {
      service.onDestroy();
    }
  }

  Service started(Class<? extends Service> type) {
    Service service = Robolectric.buildService(type).create().get();
    services.put(type, service);
    return service;
  }

  /** Hands the list screen's playlist over as it does, then opens the episode at index. */
  Activity open(Playlist playlist, int index) throws Exception {
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(playlist);
    ActivityController<?> screen = Robolectric.buildActivity(Podcast_1586752285_ccdc759ec8_Episode.class,
        new Intent(app, Podcast_1586752285_ccdc759ec8_Episode.class).putExtra("TRACK_INDEX", index))
        .setup();
    screens.add(screen);
    runUntil(() -> true);
    return (Activity) screen.get();
  }

  Playlist feed() {
    return new Playlist.PlaylistExpander("Podcast_1586752285_ccdc759ec8/podcast_playlist_10", "Podcast")
        .fromResources(app, R.array.Podcast_1586752285_ccdc759ec8_track_files,
            R.array.Podcast_1586752285_ccdc759ec8_track_titles,
            R.array.Podcast_1586752285_ccdc759ec8_track_descriptions,
            R.array.Podcast_1586752285_ccdc759ec8_track_types)
        .build();
  }

  /** Runs the main looper and delivers started services (IntentServices one instance each). */
  void runUntil(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        deliver(next);
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }

  void deliver(Intent intent) throws Exception {
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    Service service = services.get(type);
    if (service == null) {
      service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
          .create().get();
      services.put(type, service);
    }
    service.onStartCommand(intent, 0, ++startId);
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  static boolean shown(Activity screen, int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void showsEpisodePlaysSeeksPausesAndGoesToTheTrackPlaying() throws Exception {
    Playlist playlist = feed();
    Activity second = open(playlist, 1);
    assertEquals("Episode 2: E Tone", text(second, R.id.title_text));
    assertEquals("2 of 2", text(second, R.id.track_text));
    assertEquals("Half a second of E (660 Hz).", text(second, R.id.description_text));
    assertTrue(text(second, R.id.date_text), text(second, R.id.date_text).contains("2020"));

    second.findViewById(R.id.play).performClick();
    runUntil(() -> audio.isPlaying());
    assertEquals(1, audio.currentTrackIndex);
    assertTrue(audio.isStreaming());
    assertTrue(shown(second, R.id.pause) && !shown(second, R.id.play));

    SeekBar seekBar = second.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4000, audio.getPosition());
    assertEquals(4000, cache.getProgress(HOST + "episode2.wav"));

    // Another episode of the list goes to the track that plays
    Activity first = open(playlist, 0);
    assertEquals("1 of 2", text(first, R.id.track_text));
    shadowOf(first).clickMenuItem(R.id.goto_current_track);
    assertEquals("Episode 2: E Tone", text(first, R.id.title_text));
    assertEquals("2 of 2", text(first, R.id.track_text));

    first.findViewById(R.id.pause).performClick();
    runUntil(() -> audio.isPaused());
    assertTrue(shown(second, R.id.play) && !shown(second, R.id.pause));
    assertEquals("Paused", text(second, R.id.status_text));
  }

  @Test
  public void downloadsCancelsAndDeletesThroughTheCache() throws Exception {
    String uri = HOST + "episode1.wav";
    Activity screen = open(feed(), 0);

    // Cancelled while still queued
    shadowOf(screen).clickMenuItem(R.id.download);
    assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(uri));
    shadowOf(screen).clickMenuItem(R.id.cancel_download);
    Intent download = shadowOf(app).getNextStartedService();
    deliver(shadowOf(app).getNextStartedService());
    deliver(download);
    runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);
    assertEquals("Cancelled", text(screen, R.id.status_text));

    shadowOf(screen).clickMenuItem(R.id.download);
    runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED);
    File file = new File(cache.getCachePath(uri));
    assertEquals(4044, file.length());
    assertEquals("Downloaded", text(screen, R.id.status_text));

    // A copy that cannot be deleted (here a folder that is not empty) is reported with its path
    assertTrue(file.delete() && new File(file, "part").mkdirs());
    shadowOf(screen).clickMenuItem(R.id.delete);
    runUntil(() -> text(screen, R.id.status_text).startsWith("Error"));
    assertEquals("Error: Unable to delete " + file.getPath(), text(screen, R.id.status_text));
    assertTrue(cache.isDownloaded(uri));

    assertTrue(new File(file, "part").delete());
    shadowOf(screen).clickMenuItem(R.id.delete);
    runUntil(() -> !cache.isDownloaded(uri) && "Deleted".equals(text(screen, R.id.status_text)));
    assertFalse(file.exists());
  }

  @Test
  public void refusedDownloadIsShownAsAnError() throws Exception {
    Playlist missing = new Playlist.PlaylistExpander("Podcast_1586752285_ccdc759ec8/podcast_playlist_10", "Podcast")
        .expand(new String[] {HOST + "missing.wav"}, new String[] {"Missing"}, new String[] {""},
            new String[] {"AUDIO"})
        .build();
    Activity screen = open(missing, 0);
    shadowOf(screen).clickMenuItem(R.id.download);
    runUntil(() -> cache.getStatus(HOST + "missing.wav") == CacheItem.CacheStatus.ERROR);
    assertEquals("Error", text(screen, R.id.status_text));

    // Played in download mode without external storage
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_type", "DOWNLOAD").commit();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    Activity other = open(feed(), 0);
    other.findViewById(R.id.play).performClick();
    assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
    assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(HOST + "episode1.wav"));
  }

  @Test
  public void familyScreenShowsItsOwnPlaylistsEpisodeAndTitle() throws Exception {
    // The shared screen's own family holds another playlist meanwhile
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(
        new Playlist.PlaylistExpander("other", "Other").expand(new String[] {HOST + "missing.wav"},
            new String[] {"Other"}, new String[] {""}, new String[] {"AUDIO"}).build());
    Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(feed());
    ActivityController<?> controller = Robolectric.buildActivity(Podcast_1586764447_410064de55_Episode.class,
        new Intent(app, Podcast_1586764447_410064de55_Episode.class).putExtra("TRACK_INDEX", 1)).setup();
    screens.add(controller);
    runUntil(() -> true);
    Activity screen = (Activity) controller.get();
    assertEquals("Episode 2: E Tone", text(screen, R.id.title_text));
    assertEquals(screen.getString(R.string.Podcast_1586764447_410064de55_activity_title), screen.getTitle().toString());
  }
}
