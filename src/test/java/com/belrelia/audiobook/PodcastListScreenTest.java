/*
 * Drives the list screens on the ScreenHarness device: each test opens a screen from the launcher,
 * waits through runUntil for the two episode rows from stubs/host, then acts through clicks, the
 * options menu and row context menus. It checks the rows, toasts and started intents, and the
 * state of the shared AudioService and AudioCacheService. The playlist managers keep their
 * playlists in statics, so these are cleared before each test. Services, downloads and the player
 * advance through the main looper and background threads, so waits poll a condition rather than
 * run a fixed number of steps.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The list screen of Podcast_1586752285_ccdc759ec8 as a user reaches it from the launcher, with
 * the feed and its episodes on PodcastHost, the services it binds and the services it starts run
 * as the system runs them (ScreenHarness).
 */
public class PodcastListScreenTest extends ScreenHarness {

  /**
   * The screen under test, set by openWithEpisodes or directly by a test; the helpers below read
   * it.
   */
  Podcast_1586752285_ccdc759ec8 screen;

  /**
   * JUnit runs this after the harness's startDevice, so the host is already serving when both
   * static playlists are cleared and each screen has to expand its own.
   */
  @Before
  public void forgetPlaylists() {
    // The families' playlists an earlier test left
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(null);
    Podcast_1586766515_ccf5f2b3c1_PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * Reads a text view inside the given child of the screen's RecyclerView.
   */
  String text(int row, int id) {
    return text(rows(screen).getChildAt(row).findViewById(id));
  }

  /**
   * The list stays empty while the feed expands, so this waits until both episodes of the
   * stubs/host feed are bound as rows.
   */
  void openWithEpisodes() throws Exception {
    screen = open(Podcast_1586752285_ccdc759ec8.class);
    runUntil(() -> rows(screen).getChildCount() == 2);
  }

  void pick(int row, int title) {
    pick(screen, row, title);
  }

  void click(int id) {
    screen.findViewById(id).performClick();
  }

  @Test
  public void missingFeedLeavesTheListEmptyAndRefreshExpandsItOnceTheHostHasIt() throws Exception {
    // Serves the empty temporary folder, so the feed request finds nothing.
    serve(temp.getRoot());
    screen = open(Podcast_1586752285_ccdc759ec8.class);
    // A failed expansion ends in ERROR_EXPANDING, and no rows are shown.
    runUntil(() -> Podcast_1586752285_ccdc759ec8_PlaylistManager.getStatus(app) == PlaylistStatus.ERROR_EXPANDING);
    assertEquals(0, rows(screen).getChildCount());

    serve(new File("stubs/host"));
    // Refresh from the options menu expands again against the stub folder without reopening the
    // screen.
    shadowOf(screen).clickMenuItem(R.id.refresh);
    runUntil(() -> rows(screen).getChildCount() == 2);
    assertEquals("Episode 1: A Tone", text(0, R.id.title_text));
    assertEquals("Half a second of A (440 Hz).", text(0, R.id.description_text));
    // The feed's publication date is shown as month, day and year.
    assertEquals("Apr 13, 2020", text(0, R.id.date_text));
    assertEquals("Episode 2: E Tone", text(1, R.id.title_text));
  }

  @Test
  public void rowOpensItsEpisodeScreen() throws Exception {
    openWithEpisodes();
    rows(screen).getChildAt(1).performClick();

    // The row click starts the episode screen with the row position as TRACK_INDEX, over the same
    // shared playlist that the list expanded.
    Intent episode = shadowOf(screen).getNextStartedActivity();
    assertEquals(Podcast_1586752285_ccdc759ec8_Episode.class.getName(), episode.getComponent().getClassName());
    assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    assertEquals(EPISODE2, Podcast_1586752285_ccdc759ec8_PlaylistManager.getSharedPlaylist().getUri(1));
  }

  @Test
  public void aScreenOnTheSharedListScreenListsItsOwnPlaylistAndOpensItsOwnEpisodeScreen() throws Exception {
    screen = open(Podcast_1586766515_ccf5f2b3c1.class);
    runUntil(() -> rows(screen).getChildCount() == 2);
    // This screen uses its own manager's current playlist and its own title.
    assertEquals(screen.getString(R.string.Podcast_1586766515_ccf5f2b3c1_activity_title), screen.getTitle());
    assertEquals(EPISODE2, Podcast_1586766515_ccf5f2b3c1_PlaylistManager.getCurrentPlaylist().getUri(1));
    // The other manager's status stays UNKNOWN, so this screen never expanded through it.
    assertEquals(PlaylistStatus.UNKNOWN, Podcast_1586752285_ccdc759ec8_PlaylistManager.getStatus(app));

    rows(screen).getChildAt(1).performClick();
    Intent episode = shadowOf(screen).getNextStartedActivity();
    assertEquals(Podcast_1586766515_ccf5f2b3c1_Episode.class.getName(), episode.getComponent().getClassName());
    // show opens the started intent, and that screen shows the second episode's title.
    assertEquals("Episode 2: E Tone",
        text(show(Podcast_1586766515_ccf5f2b3c1_Episode.class, episode).get().findViewById(R.id.title_text)));
  }

  @Test
  public void controlsGoThroughTheAudioService() throws Exception {
    openWithEpisodes();

    // Each control's effect reaches AudioService through the harness binding and happens only
    // after the looper runs, hence a runUntil after every click.
    click(R.id.play);
    runUntil(() -> player.isPlaying());
    assertEquals(0, player.currentTrackIndex);
    click(R.id.pause);
    runUntil(() -> player.isPaused());
    click(R.id.play);
    runUntil(() -> player.isPlaying());
    click(R.id.next);
    runUntil(() -> player.currentTrackIndex == 1);
    click(R.id.prev);
    runUntil(() -> player.currentTrackIndex == 0);

    // Three seconds of main-looper time advance ShadowMediaPlayer's position, so rewind has
    // something to undo.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(player.getPosition() > 0);
    pick(0, R.string.audio_context_menu_rewind);
    shadowOf(Looper.getMainLooper()).idle();
    // Rewind from the first row's menu brings the position back under one second.
    assertTrue(player.getPosition() < 1000);

    click(R.id.stop);
    runUntil(() -> player.isStopped());
  }

  @Test
  public void repeatButtonCyclesAndShuffleButtonAndMenuSetTheServicesOrder() throws Exception {
    openWithEpisodes();
    click(R.id.play);
    runUntil(() -> player.isPlaying());

    // said and modes run in parallel: press i shows said[i] as a toast and leaves modes[i] on the
    // player's playlist, so the button cycles through one track, all tracks and off.
    int[] said = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    for (int i = 0; i < 3; i++) {
      click(R.id.indicator_repeat);
      assertEquals(modes[i], player.getPlaylist().repeatMode);
      assertEquals(screen.getString(said[i]), ShadowToast.getTextOfLatestToast());
    }

    // The shuffle button toggles the mode, while the menu items set a mode directly.
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void playingRowSeekBarAndTimeFollowThePlayer() throws Exception {
    openWithEpisodes();
    click(R.id.play);
    // Row 0's status reads Streaming once the player plays its track.
    runUntil(() -> "Streaming".equals(text(0, R.id.status_text)));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // The maximum is the track length in milliseconds, 10000 from the media info that the harness
    // registers for each episode.
    assertEquals(10000, seekBar.getMax());
    // After 3 s of looper time the progress is 3000 within 100 ms, and the clock shows 0:03.
    assertEquals(3000, seekBar.getProgress(), 100);
    assertEquals("0:03", text(screen.findViewById(R.id.time_current)));

    click(R.id.pause);
    runUntil(() -> "Paused".equals(text(0, R.id.status_text)));
    click(R.id.play);
    runUntil(() -> "Streaming".equals(text(0, R.id.status_text)));
    click(R.id.next);
    runUntil(() -> "Streaming".equals(text(1, R.id.status_text)));
    // Skipping to row 1 sets the earlier row back to Stopped.
    assertEquals("Stopped", text(0, R.id.status_text));
    click(R.id.stop);
    runUntil(() -> "Stopped".equals(text(1, R.id.status_text)));
  }

  @Test
  public void aScreenWithItsOwnReceiverReopenedWhileItsTrackPlaysSetsTheSeekBarToTheTrack() throws Exception {
    Podcast_1585029692_f2da601784 family = open(Podcast_1585029692_f2da601784.class);
    runUntil(() -> rows(family).getChildCount() == 2);
    family.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());
    // screens holds the launcher at 0 and this screen at 1; removing it closes the screen now and
    // keeps the harness from closing it a second time, while the player plays on.
    screens.remove(1).pause().stop().destroy();

    Podcast_1585029692_f2da601784 reopened = open(Podcast_1585029692_f2da601784.class);
    runUntil(() -> rows(reopened).getChildCount() == 2);
    // Gives the reopened screen time to pick up the playing track's position.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    SeekBar seekBar = (SeekBar) reopened.findViewById(R.id.seekbar);
    assertEquals(10000, seekBar.getMax());
    assertEquals(player.getPosition(), seekBar.getProgress(), 1000);
  }

  @Test
  public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
    // The device plays the downloaded file wherever the cache keeps it
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    // The provider set above answers for every data source, including the cache file that the
    // harness never registered.
    openWithEpisodes();
    pick(1, R.string.audio_context_menu_download_and_play);
    runUntil(() -> player.isPlaying());
    assertTrue(cache.isDownloaded(EPISODE2));
    // The playback comes from the cached copy, not from the stream.
    assertTrue(player.isPlayingLocal());
  }

  @Test
  public void downloadFromTheContextMenuShowsInTheRowThenDeleteRemovesIt() throws Exception {
    openWithEpisodes();

    pick(0, R.string.audio_context_menu_download);
    // One idle shows the queued state, with its progress bar, before the download completes.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Queued", text(0, R.id.status_text));
    assertEquals(View.VISIBLE, rows(screen).getChildAt(0).findViewById(R.id.download_progress).getVisibility());
    runUntil(() -> "Downloaded".equals(text(0, R.id.status_text)));
    File file = new File(cache.getCachePath(EPISODE1));
    // The cached file has the stub file's length, so the whole body was written.
    assertEquals(new File("stubs/host/episode1.wav").length(), file.length());
    assertEquals(View.GONE, rows(screen).getChildAt(0).findViewById(R.id.download_progress).getVisibility());

    pick(0, R.string.audio_context_menu_delete);
    // Delete returns the row to Ready, removes the file and shows a toast.
    runUntil(() -> "Ready".equals(text(0, R.id.status_text)));
    assertFalse(file.exists());
    assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadRefusedByTheHostShowsTheError() throws Exception {
    openWithEpisodes();
    // Serving the empty folder only after the rows are up keeps the list, but the episode request
    // then gets 404.
    serve(temp.getRoot());

    pick(1, R.string.audio_context_menu_download);
    runUntil(() -> "Error".equals(text(1, R.id.status_text)));
    // The toast carries the HTTP status code and its reason phrase.
    assertEquals("Download failed: 404 Not Found", ShadowToast.getTextOfLatestToast());
    assertFalse(cache.isDownloaded(EPISODE2));
  }

  @Test
  public void shareSendsTheEpisodePlaying() throws Exception {
    openWithEpisodes();
    // Streaming the second row makes it the playing episode whose title and URI the share text
    // names.
    pick(1, R.string.audio_context_menu_stream);
    runUntil(() -> player.isPlaying());

    shadowOf(screen).clickMenuItem(R.id.share);
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Episode 2: E Tone " + EPISODE2, send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void setAsRingtoneStartsTheRingtoneService() throws Exception {
    openWithEpisodes();
    // This family's configuration leaves the set-as actions off and out of the row menu.
    ReflectionHelpers.setField(screen, "ringtoneEnabled", true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // select passes group 1 with item id 0, so the request is for the first row and carries
    // EPISODE1; the intent is read from the started services before the harness would deliver it.
    select(screen, 1); // set as ringtone
    Intent set = shadowOf(app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals(EPISODE1, ((AudioItem) set.getParcelableExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM")).uri);
  }

  @Test
  public void trackInfoDialogShowsTheEpisodeWithTheTagsOfItsFile() throws Exception {
    // The tag is keyed by the episode URL, the source the retriever is given for the first row.
    ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
    openWithEpisodes();

    // trackInfo picks the first row's info entry and waits for the support AlertDialog.
    Dialog info = trackInfo(screen);
    assertTrue(info.isShowing());
    assertEquals("Episode 1: A Tone", text(info.findViewById(R.id.title_text)));
    assertEquals("Half a second of A (440 Hz).", text(info.findViewById(R.id.description_text)));
    assertEquals("Loopback Band", text(info.findViewById(R.id.artist_text)));
  }

  @Test
  public void leavingAScreenWhileAnEarlierCacheSyncRunsDoesNotCrashIt() throws Exception {
    Podcast_1586764623_df03d1b4fc family = open(Podcast_1586764623_df03d1b4fc.class);
    runUntil(() -> rows(family).getChildCount() == 2);
    // Gives background work begun by opening the screen time to run before crashes are collected.
    Thread.sleep(200);
    List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions thrown on other threads reach this handler rather than the runner, so a
    // background crash lands in crashes.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      // The cache is busy on this thread while play starts syncs (the first one waits in its
      // loop, the later ones queue behind it) and the user leaves and comes back.
      synchronized (ReflectionHelpers.getField(cache, "cache")) {
        // While the test thread holds the monitor of the cache's internal cache object, any thread
        // synchronizing on it waits until the block ends.
        family.findViewById(R.id.play).performClick();
        runUntil(() -> player.isPlaying());
        Thread.sleep(200);
        // The last controller is this screen; pause, stop, start and resume is leaving and coming
        // back while the syncs are held.
        screens.get(screens.size() - 1).pause().stop().start().resume();
      }
      // Once the lock is released, the held syncs get time to finish, then idle runs what they
      // posted to the main thread.
      Thread.sleep(500);
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      // Restored even when the test fails, so later tests keep the runner's handler.
      Thread.setDefaultUncaughtExceptionHandler(system);
    }
    // Compared with an empty list, so any crash appears in the failure message.
    assertEquals(Collections.emptyList(), crashes);
  }
}
