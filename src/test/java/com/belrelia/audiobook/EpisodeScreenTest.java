package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An episode screen that is a subclass of the shared one takes its family's playlist and title. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

  static Playlist playlist(String name, String... titles) {
    String[] files = new String[titles.length];
    String[] types = new String[titles.length];
    for (int i = 0; i < titles.length; i++) {
      files[i] = "http://127.0.0.1:8089/" + name + i + ".wav";
      types[i] = "AUDIO";
    }
    return new Playlist.PlaylistExpander(name, name).expand(files, titles, titles, types).build();
  }

  @After
  public void tearDown() {
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(null);
    Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(null);
  }

  @Test
  public void subclassEpisodeScreenShowsItsOwnFamilysEpisode() {
    // Only the screen is under test here; its services stay unbound.
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(playlist("ccdc", "Other 1", "Other 2"));
    Podcast_1586764447_410064de55_PlaylistManager.setCurrentPlaylist(playlist("own", "Own 1", "Own 2"));

    Intent open = new Intent(app, Podcast_1586764447_410064de55_Episode.class)
        .putExtra("TRACK_INDEX", 1);
    Activity episode = Robolectric.buildActivity(Podcast_1586764447_410064de55_Episode.class, open).setup().get();

    assertEquals("Own 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    assertEquals(episode.getString(R.string.Podcast_1586764447_410064de55_activity_title), episode.getTitle().toString());
  }
}
