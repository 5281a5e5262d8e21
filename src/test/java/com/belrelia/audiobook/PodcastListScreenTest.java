package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The list screen of Podcast_1586752285_ccdc759ec8 as a user reaches it from the launcher, with
 * the feed and its episodes on PodcastHost (127.0.0.1:8089), the services it binds and the
 * services it starts run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListScreenTest {

  static final String EPISODE1 = "http://127.0.0.1:8089/episode1.wav";
  static final String EPISODE2 = "http://127.0.0.1:8089/episode2.wav";

  final Application app = RuntimeEnvironment.getApplication();
  @Rule public final TemporaryFolder empty = new TemporaryFolder();
  PodcastHost host;
  AudioCacheService cache;
  AudioService player;
  ActivityController<Activity_000> launcher;
  ActivityController<? extends Podcast_1586752285_ccdc759ec8> controller;
  Podcast_1586752285_ccdc759ec8 screen;
  int startId;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    serve(new File("stubs/host"));
    for (String uri : new String[] {EPISODE1, EPISODE2}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    bindable(new Intent(app, AudioCacheService.class), cache);
    bindable(new Intent("com.belrelia.audiobook.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    player = Robolectric.buildService(AudioService.class).create().get();
    bindable(new Intent("com.belrelia.audiobook.audio.action.START", null, app, AudioService.class), player);
    // Robolectric lists bound intents with the started ones; the player's bind to the cache is done.
    shadowOf(app).clearStartedServices();
  }

  @After
  public void tearDown() throws Exception {
    // Closed as the user leaves them, so no view of theirs runs on into the next test.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    launcher.pause().stop().destroy();
    host.stop();
    player.onDestroy();
    cache.onDestroy();
    AudioCacheService.putCacheMap("Podcast_1586752285_ccdc759ec8_cache.dat", null);
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(null);
    AudioCacheService.putCacheMap("Podcast_1586766515_ccf5f2b3c1_cache.dat", null);
    Podcast_1586766515_ccf5f2b3c1_PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * Serves folder on the port the app's arrays name, in place of what was served there (waiting
   * while another test run holds the port).
   */
  void serve(File folder) throws Exception {
    if (host != null) {
      host.stop();
    }
    host = new PodcastHost(folder);
    for (int i = 0; ; i++) {
      try {
        host.start(8089);
        return;
      } catch (BindException e) {
        if (i == 600) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  /** Makes bindService with an intent like bind connect to service, as the system does. */
  void bindable(Intent bind, Service service) {
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
        service.onBind(bind));
  }

  /** Runs the main looper and hands each started service its intent, as the system would, until done holds. */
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

  RecyclerView rows() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  String text(int row, int id) {
    return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
  }

  /** Starts the program at its launcher and taps the list screen, which loads its playlist. */
  void open() throws Exception {
    open(Podcast_1586752285_ccdc759ec8.class);
  }

  /** Starts the program at its launcher and taps the row of the given list screen. */
  void open(Class<? extends Podcast_1586752285_ccdc759ec8> type) throws Exception {
    launcher = Robolectric.buildActivity(Activity_000.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    int row = Arrays.asList(launcher.get().getResources()
        .getStringArray(R.array.activity_000_screen_classes)).indexOf(type.getName());
    RecyclerView list = LauncherTest.launcherList(launcher.get());
    list.scrollToPosition(row);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    list.findViewHolderForAdapterPosition(row).itemView.performClick();
    controller = Robolectric.buildActivity(type, shadowOf(launcher.get()).getNextStartedActivity()).setup();
    screen = controller.get();
  }

  void openWithEpisodes() throws Exception {
    open();
    runUntil(() -> rows().getChildCount() == 2);
  }

  /** Long-clicks a row and picks the entry of its context menu with the given title. */
  void pick(int row, int title) {
    rows().getChildAt(row).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView entries = menu.getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
        shadowOf(menu).clickOnItem(i);
        return;
      }
    }
    fail("no " + screen.getString(title) + " in the menu of row " + row);
  }

  void click(int id) {
    screen.findViewById(id).performClick();
  }

  @Test
  public void missingFeedLeavesTheListEmptyAndRefreshExpandsItOnceTheHostHasIt() throws Exception {
    serve(empty.getRoot());
    open();
    runUntil(() -> Podcast_1586752285_ccdc759ec8_PlaylistManager.getStatus(app) == PlaylistStatus.ERROR_EXPANDING);
    assertEquals(0, rows().getChildCount());

    serve(new File("stubs/host"));
    shadowOf(screen).clickMenuItem(R.id.refresh);
    runUntil(() -> rows().getChildCount() == 2);
    assertEquals("Episode 1: A Tone", text(0, R.id.title_text));
    assertEquals("Half a second of A (440 Hz).", text(0, R.id.description_text));
    assertEquals("Apr 13, 2020", text(0, R.id.date_text));
    assertEquals("Episode 2: E Tone", text(1, R.id.title_text));
  }

  @Test
  public void rowOpensItsEpisodeScreen() throws Exception {
    openWithEpisodes();
    rows().getChildAt(1).performClick();

    Intent episode = shadowOf(screen).getNextStartedActivity();
    assertEquals(Podcast_1586752285_ccdc759ec8_Episode.class.getName(), episode.getComponent().getClassName());
    assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    assertEquals(EPISODE2, Podcast_1586752285_ccdc759ec8_PlaylistManager.getSharedPlaylist().getUri(1));
  }

  @Test
  public void aScreenOnTheSharedListScreenListsItsOwnPlaylistAndOpensItsOwnEpisodeScreen() throws Exception {
    open(Podcast_1586766515_ccf5f2b3c1.class);
    runUntil(() -> rows().getChildCount() == 2);
    assertEquals(screen.getString(R.string.Podcast_1586766515_ccf5f2b3c1_activity_title), screen.getTitle());
    assertEquals(EPISODE2, Podcast_1586766515_ccf5f2b3c1_PlaylistManager.getCurrentPlaylist().getUri(1));
    assertEquals(PlaylistStatus.UNKNOWN, Podcast_1586752285_ccdc759ec8_PlaylistManager.getStatus(app));

    rows().getChildAt(1).performClick();
    Intent episode = shadowOf(screen).getNextStartedActivity();
    assertEquals(Podcast_1586766515_ccf5f2b3c1_Episode.class.getName(), episode.getComponent().getClassName());
    ActivityController<Podcast_1586766515_ccf5f2b3c1_Episode> episodeScreen =
        Robolectric.buildActivity(Podcast_1586766515_ccf5f2b3c1_Episode.class, episode).setup();
    assertEquals("Episode 2: E Tone",
        ((TextView) episodeScreen.get().findViewById(R.id.title_text)).getText().toString());
    episodeScreen.pause().stop().destroy();
  }

  @Test
  public void controlsGoThroughTheAudioService() throws Exception {
    openWithEpisodes();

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

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(player.getPosition() > 0);
    pick(0, R.string.audio_context_menu_rewind);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(player.getPosition() < 1000);

    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

    click(R.id.stop);
    runUntil(() -> player.isStopped());
  }

  @Test
  public void downloadFromTheContextMenuShowsInTheRowThenDeleteRemovesIt() throws Exception {
    openWithEpisodes();

    pick(0, R.string.audio_context_menu_download);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Queued", text(0, R.id.status_text));
    assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.download_progress).getVisibility());
    runUntil(() -> "Downloaded".equals(text(0, R.id.status_text)));
    File file = new File(cache.getCachePath(EPISODE1));
    assertEquals(new File("stubs/host/episode1.wav").length(), file.length());
    assertEquals(View.GONE, rows().getChildAt(0).findViewById(R.id.download_progress).getVisibility());

    pick(0, R.string.audio_context_menu_delete);
    runUntil(() -> "Ready".equals(text(0, R.id.status_text)));
    assertFalse(file.exists());
    assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadRefusedByTheHostShowsTheError() throws Exception {
    openWithEpisodes();
    serve(empty.getRoot());

    pick(1, R.string.audio_context_menu_download);
    runUntil(() -> "Error".equals(text(1, R.id.status_text)));
    assertEquals("Download failed: 404 Not Found", ShadowToast.getTextOfLatestToast());
    assertFalse(cache.isDownloaded(EPISODE2));
  }

  @Test
  public void shareSendsTheEpisodePlaying() throws Exception {
    openWithEpisodes();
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

    screen.onContextItemSelected(new RoboMenu(screen).add(1, 0, 0, "Set as ringtone"));
    Intent set = shadowOf(app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals(EPISODE1, ((AudioItem) set.getParcelableExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM")).uri);
  }

  @Test
  public void trackInfoDialogShowsTheEpisodeWithTheTagsOfItsFile() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
    openWithEpisodes();

    // Group 6 asks for the track info of the row whose position is the item id.
    screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Track info"));
    runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Episode 1: A Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Half a second of A (440 Hz).", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    assertEquals("Loopback Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
  }
}
