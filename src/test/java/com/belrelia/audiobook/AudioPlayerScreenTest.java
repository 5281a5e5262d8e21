package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio player screens (AudioplayerActivity and its subclasses) with their tracks on
 * PodcastHost: Audioplayer_1585029690_2e034480e3 as a user reaches it from the launcher, whose
 * playlist is a tagged WAV file of the app's assets and a WAV file of the host, on
 * AudioplayerActivity's own track-info callbacks; and Audioplayer_1585029691_8a7041eddf opened
 * from its intent, whose own playlist manager builds its playlist from its own arrays.
 */
public class AudioPlayerScreenTest extends ScreenHarness {

  /**
   * Set by each open() or show(); the assertions read whichever player screen was opened last.
   */
  AudioplayerActivity screen;

  @Before
  public void forgetPlaylists() {
    // The players' playlists an earlier test left
    Audioplayer_1585029690_2e034480e3_PlaylistManager.setLoadedPlaylist(null);
    // The managers hold these statically, so without clearing them a test would start from an
    // earlier test's playlist instead of building its own from the arrays.
    Audioplayer_1585029691_8a7041eddf_PlaylistManager.setLoadedPlaylist(null);
  }

  /** Taps the player in the launcher; its manager expands its playlist from the arrays. */
  void open() throws Exception {
    // The device's media players read the asset through a descriptor of the app's package: it is
    // told apart by where it starts there.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Read only for its start offset and length, which key the media info registered below.
    AssetFileDescriptor asset = app.getAssets().openFd("audio/track1.wav");
    DataSource track1 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    // Closing it at once is fine: with the transform above, the key holds only the offset text,
    // not this descriptor.
    asset.close();
    // 10000 ms long with no preparation delay, so the player shows a total of 0:10 and a seek bar
    // max of 10000.
    ShadowMediaPlayer.addMediaInfo(track1, new ShadowMediaPlayer.MediaInfo(10000, 0));
    // The tags the file's LIST/INFO chunk holds
    ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
    ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
    ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test Tone");

    screen = open(Audioplayer_1585029690_2e034480e3.class);
    // The playlist is built asynchronously; both rows must be shown before any row is tapped.
    runUntil(() -> rows(screen).getChildCount() == 2);
  }

  @Test
  public void playerPlaysItsTracksWithTheControlsAndTheMenuModes() throws Exception {
    open();
    assertEquals("Player 2e034480e3", screen.getTitle().toString());
    assertEquals("Track 1: C Tone", text(rows(screen).getChildAt(0).findViewById(R.id.title_text)));
    assertEquals("Episode 2", text(rows(screen).getChildAt(1).findViewById(R.id.title_text)));

    rows(screen).getChildAt(1).performClick();
    // Playback starts through the service, so wait for it to be playing the tapped row's index.
    runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1);
    assertEquals("Episode 2", text(screen.findViewById(R.id.track_title)));
    assertEquals("0:10", text(screen.findViewById(R.id.time_total)));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertEquals(10000, seekBar.getMax());

    screen.findViewById(R.id.prev).performClick();
    runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0);
    assertEquals("Track 1: C Tone", text(screen.findViewById(R.id.track_title)));
    screen.findViewById(R.id.next).performClick();
    runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1);

    // The user drags the thumb to the middle and lets go.
    seekBar.setProgress(5000);
    // setProgress alone does not seek; the seek happens when the thumb is let go, so the release
    // callback is called by hand.
    shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    // Runs the posted seek and the time label update.
    shadowOf(Looper.getMainLooper()).idle();
    // At least 5000, because playback may move on past the seek point.
    assertTrue(player.getPosition() >= 5000);
    // 5000 ms reads as 0:05.
    assertEquals("0:05", text(screen.findViewById(R.id.time_current)));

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
  public void aPlayerReopenedWhileItsTrackPlaysShowsItsTitleAndLength() throws Exception {
    open();
    rows(screen).getChildAt(1).performClick();
    runUntil(() -> player.isPlaying());
    // Closes both screens open() put up, in order, so the next open() starts from the launcher
    // again.
    screens.remove(0).pause().stop().destroy();
    screens.remove(0).pause().stop().destroy();

    open();
    // The service is still playing, so the reopened screen must take the title and length from the
    // service's current track.
    assertEquals("Episode 2", text(screen.findViewById(R.id.track_title)));
    assertEquals("0:10", text(screen.findViewById(R.id.time_total)));
  }

  @Test
  public void aPlayerOpenedTwiceOnAFreshServiceKeepsItsTrackWithoutPlaying() throws Exception {
    open();
    rows(screen).getChildAt(1).performClick();
    runUntil(() -> player.isPlaying());
    // Stopped, so the service keeps track 1 but is not playing when the process ends.
    screen.findViewById(R.id.stop).performClick();
    leave();
    run();
    // A new process: fresh services, and the playlist read from its file
    for (Service service : services.values()) {
      // Each service is destroyed as it would be when its process dies.
      service.onDestroy();
    }
    services.clear();
    // With the static playlist gone, the next open() has to read it back from its file.
    Audioplayer_1585029690_2e034480e3_PlaylistManager.setLoadedPlaylist(null);
    startDevice();

    open();
    leave();
    open();
    // The reopened player holds the track but does not play it, so play is tapped by hand.
    screen.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());
    // The track from before the restart, not the first track of the playlist.
    assertEquals("Episode 2", text(screen.findViewById(R.id.track_title)));
  }

  void leave() {
    screens.remove(0).pause().stop().destroy();
    screens.remove(0).pause().stop().destroy();
  }

  @Test
  public void trackInfoShowsTheTagsOfTheAssetAndAFailureToast() throws Exception {
    open();

    Dialog info = trackInfo(screen);
    assertTrue(info.isShowing());
    assertEquals("Track 1: C Tone", text(info.findViewById(R.id.title_text)));
    assertEquals("Loopback Band", text(info.findViewById(R.id.artist_text)));
    assertEquals("Placeholder Tones", text(info.findViewById(R.id.album_text)));
    assertEquals("Test Tone", text(info.findViewById(R.id.genre_text)));
    // The genre heading is shown because a genre tag was registered; no comment tag was
    // registered, so that heading is hidden.
    assertEquals(View.VISIBLE, info.findViewById(R.id.genre_heading).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.comment_heading).getVisibility());
    info.dismiss();

    // The progress dialog with no track asked for ends in the failure toast.
    screen.showDialog(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void subclassScreenPlaysItsOwnPlaylistThroughItsOwnManager() throws Exception {
    // Opened straight from its intent rather than through the launcher.
    screen = show(Audioplayer_1585029691_8a7041eddf.class, new Intent(app, Audioplayer_1585029691_8a7041eddf.class)).get();
    runUntil(() -> rows(screen).getChildCount() == 2);

    // The EXPAND action must go to this subclass's own manager and not to the other player's
    // manager; the message lists every delivery if it does not.
    assertTrue(delivered.toString(), delivered.contains("Audioplayer_1585029691_8a7041eddf_PlaylistManager "
        + "com.belrelia.audiobook.Audioplayer_1585029691_8a7041eddf.PlaylistManager.action.EXPAND"));
    Playlist playlist = Audioplayer_1585029691_8a7041eddf_PlaylistManager.getLoadedPlaylist();
    // The id is prefixed with the subclass's name, which keeps it apart from the other player's
    // playlist.
    assertEquals("Audioplayer_1585029691_8a7041eddf/audioplayer_playlist", playlist.id);
    assertEquals(EPISODE2, playlist.getUri(1));
    assertEquals("Episode 2", text(rows(screen).getChildAt(1).findViewById(R.id.title_text)));

    rows(screen).getChildAt(1).performClick();
    runUntil(() -> player.isPlaying());
    assertEquals(1, player.currentTrackIndex);
    // The service plays the playlist this manager built.
    assertEquals(playlist.id, player.getPlaylist().id);
  }
}
