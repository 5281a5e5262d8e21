/*
 * Drives the episode screen under Robolectric through ScreenHarness. Each test builds a
 * two-episode playlist from resource arrays, hands it to a playlist manager the way the list
 * screen does, and starts the screen with a TRACK_INDEX extra. It then clicks buttons and menu
 * items and calls seek-bar listeners directly, checking both the views and the shared player and
 * cache the harness exposes, with runUntil waiting on asynchronous service work. Several tests
 * keep two episode screens of one playlist open at once, to show that acting on one leaves the
 * other's shown episode and saved position alone.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The episode screen of Podcast_1586752285_ccdc759ec8 as the list screen opens it, bound to a
 * real AudioService and AudioCacheService, with the feed and episodes served by PodcastHost
 * (ScreenHarness).
 */
public class EpisodeScreenTest extends ScreenHarness {

  /** Hands the list screen's playlist over as it does, then opens the episode at index. */
  Activity open(Playlist playlist, int index) throws Exception {
    // The playlist is put in place before the screen is built, so it is already there when the
    // screen is created.
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(playlist);
    return open(Podcast_1586752285_ccdc759ec8_Episode.class, index);
  }

  /**
   * Takes the screen class so family screens backed by other playlist managers can be opened the
   * same way; run() lets the screen's pending work settle before callers read its views.
   */
  Activity open(Class<? extends Activity> episodeScreen, int index) throws Exception {
    Activity screen = show(episodeScreen, new Intent(app, episodeScreen).putExtra("TRACK_INDEX", index)).get();
    run();
    return screen;
  }

  /**
   * Both episodes come from the resource arrays: index 0 is "Episode 1: A Tone" and index 1 is
   * "Episode 2: E Tone", as the assertions below expect.
   */
  Playlist feed() {
    return new Playlist.PlaylistExpander("Podcast_1586752285_ccdc759ec8/podcast_playlist_10", "Podcast")
        .fromResources(app, R.array.Podcast_1586752285_ccdc759ec8_track_files,
            R.array.Podcast_1586752285_ccdc759ec8_track_titles,
            R.array.Podcast_1586752285_ccdc759ec8_track_descriptions,
            R.array.Podcast_1586752285_ccdc759ec8_track_types)
        .build();
  }

  /**
   * Looks the view up by id and reads it through the harness's text(View).
   */
  static String text(Activity screen, int id) {
    return text(screen.findViewById(id));
  }

  static boolean shown(Activity screen, int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /**
   * Two screens of one playlist share the player, so a pause on one must also show up on the
   * other.
   */
  @Test
  public void showsEpisodePlaysSeeksPausesAndGoesToTheTrackPlaying() throws Exception {
    Playlist playlist = feed();
    Activity second = open(playlist, 1);
    assertEquals("Episode 2: E Tone", text(second, R.id.title_text));
    assertEquals("2 of 2", text(second, R.id.track_text));
    assertEquals("Half a second of E (660 Hz).", text(second, R.id.description_text));
    // The date text is passed as the failure message, so a mismatch shows what was actually shown.
    assertTrue(text(second, R.id.date_text), text(second, R.id.date_text).contains("2020"));

    second.findViewById(R.id.play).performClick();
    // Playback starts in the service asynchronously, so the test polls instead of asserting at
    // once.
    runUntil(() -> player.isPlaying());
    assertEquals(1, player.currentTrackIndex);
    // The episode was never downloaded, so it plays by streaming.
    assertTrue(player.isStreaming());
    assertTrue(shown(second, R.id.pause) && !shown(second, R.id.play));

    SeekBar seekBar = second.findViewById(R.id.seekbar);
    // Calls the listener as a user drag would (fromUser true), moving to 4000 ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    // Idling the main looper runs whatever the seek posted, so both the player and the cache hold
    // 4000 when checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4000, player.getPosition());
    assertEquals(4000, cache.getProgress(EPISODE2));

    // Another episode of the list goes to the track that plays
    Activity first = open(playlist, 0);
    assertEquals("1 of 2", text(first, R.id.track_text));
    // The player is on index 1, so the first screen switches to the second episode and shows "2 of
    // 2".
    shadowOf(first).clickMenuItem(R.id.goto_current_track);
    assertEquals("Episode 2: E Tone", text(first, R.id.title_text));
    assertEquals("2 of 2", text(first, R.id.track_text));

    first.findViewById(R.id.pause).performClick();
    runUntil(() -> player.isPaused());
    // The pause was clicked on the first screen, but the second screen's buttons and status still
    // follow the service.
    assertTrue(shown(second, R.id.play) && !shown(second, R.id.pause));
    assertEquals("Paused", text(second, R.id.status_text));
  }

  @Test
  public void downloadsCancelsAndDeletesThroughTheCache() throws Exception {
    Activity screen = open(feed(), 0);

    // Cancelled while still queued
    shadowOf(screen).clickMenuItem(R.id.download);
    // The status is QUEUED right after the click, before any download service has run.
    assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EPISODE1));
    shadowOf(screen).clickMenuItem(R.id.cancel_download);
    // Started services are only recorded, so the download request is taken first, then the cancel
    // is delivered ahead of it. The cancel thus arrives while the download is still queued.
    Intent download = shadowOf(app).getNextStartedService();
    deliver(shadowOf(app).getNextStartedService());
    deliver(download);
    runUntil(() -> cache.getStatus(EPISODE1) == CacheItem.CacheStatus.CANCELLED);
    assertEquals("Cancelled", text(screen, R.id.status_text));

    shadowOf(screen).clickMenuItem(R.id.download);
    runUntil(() -> cache.getStatus(EPISODE1) == CacheItem.CacheStatus.DOWNLOADED);
    File file = new File(cache.getCachePath(EPISODE1));
    // 4044 bytes is the length of the file the host serves for this episode.
    assertEquals(4044, file.length());
    assertEquals("Downloaded", text(screen, R.id.status_text));
    assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());

    // A copy that cannot be deleted (here a folder that is not empty) is reported with its path
    assertTrue(file.delete() && new File(file, "part").mkdirs());
    shadowOf(screen).clickMenuItem(R.id.delete);
    runUntil(() -> text(screen, R.id.status_text).startsWith("Error"));
    assertEquals("Error: Unable to delete " + file.getPath(), text(screen, R.id.status_text));
    // A failed delete leaves the cache entry marked as downloaded.
    assertTrue(cache.isDownloaded(EPISODE1));

    // With the entry gone the directory is empty, and the second delete can remove it.
    assertTrue(new File(file, "part").delete());
    shadowOf(screen).clickMenuItem(R.id.delete);
    runUntil(() -> !cache.isDownloaded(EPISODE1) && "Deleted".equals(text(screen, R.id.status_text)));
    assertFalse(file.exists());
  }

  /**
   * The other family's screen takes its playlist from setLoadedPlaylist, and its delete still goes
   * through the same cache.
   */
  @Test
  public void deleteOnAFamilysEpisodeScreenRemovesTheDownload() throws Exception {
    Podcast_1585029692_f2da601784_PlaylistManager.setLoadedPlaylist(feed());
    Activity screen = open(Podcast_1585029692_f2da601784_Episode.class, 0);
    shadowOf(screen).clickMenuItem(R.id.download);
    runUntil(() -> cache.isDownloaded(EPISODE1));
    File file = new File(cache.getCachePath(EPISODE1));
    shadowOf(screen).clickMenuItem(R.id.delete);
    runUntil(() -> !cache.isDownloaded(EPISODE1));
    assertFalse(file.exists());
  }

  /**
   * The episode screen here gets its playlist from a real list screen instead of a direct
   * hand-over.
   */
  @Test
  public void anEpisodeOpenedAgainFromTheListFollowsTheService() throws Exception {
    Podcast_1586752285_ccdc759ec8 list = open(Podcast_1586752285_ccdc759ec8.class);
    ActivityController<?> listScreen = screens.get(screens.size() - 1);
    runUntil(() -> rows(list).getChildCount() == 2);
    listScreen.pause().stop();
    Activity first = open(Podcast_1586752285_ccdc759ec8_Episode.class, 0);
    first.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());
    first.findViewById(R.id.pause).performClick();
    runUntil(() -> player.isPaused());

    // Back to the list, which loads its playlist again and hands that copy to the service
    screens.remove(screens.size() - 1).pause().stop().destroy();
    Playlist before = player.getPlaylist();
    listScreen.restart().resume();
    // Waits until the service holds a different Playlist instance, which is the copy the resumed
    // list reloaded.
    runUntil(() -> player.getPlaylist() != before);
    listScreen.pause().stop();

    // A screen opened after the reload must drive the service's new copy: it plays and shows
    // "Streaming".
    Activity again = open(Podcast_1586752285_ccdc759ec8_Episode.class, 0);
    again.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());
    assertTrue(shown(again, R.id.pause) && !shown(again, R.id.play));
    assertEquals("Streaming", text(again, R.id.status_text));
    Activity second = open(Podcast_1586752285_ccdc759ec8_Episode.class, 1);
    shadowOf(second).clickMenuItem(R.id.goto_current_track);
    // goto_current_track on the index 1 screen finds index 0 even though the service's playlist is
    // another object.
    assertEquals("1 of 2", text(second, R.id.track_text));
  }

  /**
   * The first episode is downloaded at 1000 ms while the second plays at 4000 ms; the cache must
   * keep 1000 for the first.
   */
  @Test
  public void downloadWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
    Playlist playlist = feed();
    Activity second = open(playlist, 1);
    second.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());
    SeekBar playing = second.findViewById(R.id.seekbar);
    shadowOf(playing).getOnSeekBarChangeListener().onProgressChanged(playing, 4000, true);

    Activity first = open(playlist, 0);
    SeekBar seekBar = first.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
    shadowOf(first).clickMenuItem(R.id.download);
    runUntil(() -> cache.getStatus(EPISODE1) == CacheItem.CacheStatus.DOWNLOADED);
    assertEquals(1000, cache.getProgress(EPISODE1));
  }

  /**
   * Durations are in seconds (2 and 10), while seek-bar values are in milliseconds.
   */
  @Test
  public void goingToAPausedLongerEpisodeShowsItsSavedPosition() throws Exception {
    Playlist playlist = feed();
    playlist.getItem(0).duration = 2;
    playlist.getItem(1).duration = 10;
    Activity second = open(playlist, 1);
    second.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());
    SeekBar playing = second.findViewById(R.id.seekbar);
    shadowOf(playing).getOnSeekBarChangeListener().onProgressChanged(playing, 4000, true);
    second.findViewById(R.id.pause).performClick();
    runUntil(() -> player.isPaused());

    // The first episode's seek bar ends at 2 s; the second's saved 4 s outlasts it
    Activity first = open(playlist, 0);
    shadowOf(first).clickMenuItem(R.id.goto_current_track);
    assertEquals("2 of 2", text(first, R.id.track_text));
    // SeekBar.setProgress clamps to the bar's max. A reading of 4000 shows the max came from the
    // 10 s episode before the progress was set; a max still at 2000 would read 2000.
    assertEquals(4000, ((SeekBar) first.findViewById(R.id.seekbar)).getProgress());
  }

  /**
   * The other podcast plays through its own episode screen while this podcast's first episode
   * stays on view.
   */
  @Test
  public void anEpisodeShownStaysWhenAnotherPodcastMovesToItsNextEpisode() throws Exception {
    Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(
        new Playlist.PlaylistExpander("Podcast_1586764447_410064de55/podcast_playlist_10", "Podcast")
            .fromResources(app, R.array.Podcast_1586764447_410064de55_track_files,
                R.array.Podcast_1586764447_410064de55_track_titles,
                R.array.Podcast_1586764447_410064de55_track_descriptions,
                R.array.Podcast_1586764447_410064de55_track_types)
            .build());
    Activity other = open(Podcast_1586764447_410064de55_Episode.class, 0);
    other.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());

    // Its first episode ends while this podcast's first episode is shown
    Activity shown = open(feed(), 0);
    // Moves the main looper clock 11 s ahead so the playing track can end and the service can go
    // on to index 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    runUntil(() -> player.currentTrackIndex == 1 && player.isPlaying());
    // The shown screen keeps its own episode and does not follow the other podcast's change of
    // track.
    assertEquals("1 of 2", text(shown, R.id.track_text));
    assertEquals("Episode 1: A Tone", text(shown, R.id.title_text));
  }

  @Test
  public void anotherEpisodePausingKeepsTheShownEpisodesResumePoint() throws Exception {
    Playlist playlist = feed();
    Activity second = open(playlist, 1);
    second.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());

    Activity first = open(playlist, 0);
    SeekBar seekBar = first.findViewById(R.id.seekbar);
    // setProgress only moves the bar, so the listener is also called by hand to record 50 ms as a
    // user seek would.
    seekBar.setProgress(50);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
    second.findViewById(R.id.pause).performClick();
    runUntil(() -> player.isPaused());
    assertEquals(50, seekBar.getProgress());
    first.findViewById(R.id.play).performClick();
    // No runUntil here: the click must store the bar's 50 ms as the first episode's progress right
    // away.
    assertEquals(50, cache.getProgress(EPISODE1));
  }

  @Test
  public void refusedDownloadIsShownAsAnError() throws Exception {
    Playlist missing = new Playlist.PlaylistExpander("Podcast_1586752285_ccdc759ec8/podcast_playlist_10", "Podcast")
        .expand(new String[] {HOST + "missing.wav"}, new String[] {"Missing"}, new String[] {""},
            new String[] {"AUDIO"})
        .build();
    // missing.wav is not served by the host, so the download ends in ERROR.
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
    // Without storage the play click only shows a toast and creates no cache entry for the
    // episode.
    assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(EPISODE1));
  }

  @Test
  public void familyScreenShowsItsOwnPlaylistsEpisodeAndTitle() throws Exception {
    // The shared screen's own family holds another playlist meanwhile
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(
        new Playlist.PlaylistExpander("other", "Other").expand(new String[] {HOST + "missing.wav"},
            new String[] {"Other"}, new String[] {""}, new String[] {"AUDIO"}).build());
    // The family screen reads its own manager's current playlist, not the shared one set just
    // above.
    Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(feed());
    Activity screen = open(Podcast_1586764447_410064de55_Episode.class, 1);
    assertEquals("Episode 2: E Tone", text(screen, R.id.title_text));
    assertEquals(screen.getString(R.string.Podcast_1586764447_410064de55_activity_title), screen.getTitle().toString());
  }
}
