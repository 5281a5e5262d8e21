package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio player as a user reaches it from the launcher: Audioplayer_1585029690_2e034480e3,
 * whose playlist is a tagged WAV file of the app's assets and a WAV file on PodcastHost
 * (127.0.0.1:8089), on AudioplayerActivity's own track-info callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {

  static final String EPISODE2 = "http://127.0.0.1:8089/episode2.wav";

  final Application app = RuntimeEnvironment.getApplication();
  PodcastHost host;
  AudioCacheService cache;
  AudioService player;
  ActivityController<Activity_000> launcher;
  ActivityController<?> controller;
  AudioplayerActivity screen;
  int startId;

  @Before
  public void setUp() throws Exception {
    host = new PodcastHost(new File("stubs/host"));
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
    // The device's media players read the asset through a descriptor of the app's package: it is
    // told apart by where it starts there.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor asset = app.getAssets().openFd("audio/track1.wav");
    DataSource track1 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    asset.close();
    ShadowMediaPlayer.addMediaInfo(track1, new ShadowMediaPlayer.MediaInfo(10000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE2), new ShadowMediaPlayer.MediaInfo(10000, 0));
    // The tags the file's LIST/INFO chunk holds
    ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
    ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
    ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test Tone");

    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    bindable(new Intent("com.belrelia.audiobook.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    player = Robolectric.buildService(AudioService.class).create().get();
    bindable(new Intent("com.belrelia.audiobook.audio.action.START", null, app, AudioService.class), player);
    shadowOf(app).clearStartedServices();
  }

  @After
  public void tearDown() throws Exception {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    launcher.pause().stop().destroy();
    host.stop();
    player.onDestroy();
    cache.onDestroy();
    DataSource.reset();
    Audioplayer_1585029690_2e034480e3_PlaylistManager.setLoadedPlaylist(null);
  }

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

  String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Taps the player in the launcher; its manager expands its playlist from the arrays. */
  void open() throws Exception {
    launcher = Robolectric.buildActivity(Activity_000.class).setup();
    int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_screen_classes))
        .indexOf(Audioplayer_1585029690_2e034480e3.class.getName());
    RecyclerView list = LauncherTest.launcherList(launcher.get());
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    list.getLayoutManager().findViewByPosition(position).performClick();
    controller = Robolectric.buildActivity(Audioplayer_1585029690_2e034480e3.class,
        shadowOf(launcher.get()).getNextStartedActivity()).setup();
    screen = (AudioplayerActivity) controller.get();
    runUntil(() -> rows().getChildCount() == 2);
  }

  @Test
  public void playerPlaysItsTracksWithTheControlsAndTheMenuModes() throws Exception {
    open();
    assertEquals("Player 2e034480e3", screen.getTitle().toString());
    assertEquals("Track 1: C Tone", ((TextView) rows().getChildAt(0).findViewById(R.id.title_text)).getText().toString());
    assertEquals("Episode 2", ((TextView) rows().getChildAt(1).findViewById(R.id.title_text)).getText().toString());

    rows().getChildAt(1).performClick();
    runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1);
    assertEquals("Episode 2", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertEquals(10000, seekBar.getMax());

    screen.findViewById(R.id.prev).performClick();
    runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0);
    assertEquals("Track 1: C Tone", text(R.id.track_title));
    screen.findViewById(R.id.next).performClick();
    runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1);

    // The user drags the thumb to the middle and lets go.
    seekBar.setProgress(5000);
    shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(player.getPosition() >= 5000);
    assertEquals("0:05", text(R.id.time_current));

    View shuffle = screen.findViewById(R.id.indicator_shuffle);
    View repeat = screen.findViewById(R.id.indicator_repeat);
    assertFalse(shuffle.isActivated());
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    assertTrue(shuffle.isActivated());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    assertTrue(repeat.isActivated());
    assertEquals("Repeat all", repeat.getContentDescription().toString());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
    assertFalse(repeat.isActivated());
  }

  @Test
  public void trackInfoShowsTheTagsOfTheAssetAndAFailureToast() throws Exception {
    open();

    // Group 6 asks for the track info of the row whose position is the item id.
    screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Track info"));
    runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Track 1: C Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Loopback Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    assertEquals("Placeholder Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
    assertEquals("Test Tone", ((TextView) info.findViewById(R.id.genre_text)).getText().toString());
    assertEquals(View.VISIBLE, info.findViewById(R.id.genre_heading).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.comment_heading).getVisibility());
    info.dismiss();

    // The progress dialog with no track asked for ends in the failure toast.
    screen.showDialog(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
