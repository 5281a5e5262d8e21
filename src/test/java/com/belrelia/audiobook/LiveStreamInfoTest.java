package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

/**
 * Track info of a live stream on a list screen: the screen asks RemoteInfoTask for the stream's
 * Shoutcast status page, served by PodcastHost, and its $15 shows the song and the server's
 * figures (Podcast_1586710093_b7940a45a6), or remembers a stream that gave none
 * (Podcast_1586752285_ccdc759ec8).
 */
public class LiveStreamInfoTest extends ScreenHarness {

  @Test
  public void liveStreamInfoShowsTheSongAndTheServerFigures() throws Exception {
    // The Shoutcast 7.html line is current listeners, status, peak, max, unique, bitrate and song.
    // Here that is 12, 1 (online), 30, 100, 9, 128 and "Artist - Song", matching the text asserted
    // below.
    Files.write(new File(temp.getRoot(), "7.html").toPath(),
        "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
    serve(temp.getRoot());

    // The saved playlist the screen loads: one live stream on that station
    Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
        "Podcast_1586710093_b7940a45a6/radio", "Radio").expand(new String[] {HOST + ";stream.mp3"},
        new String[] {"Live"}, new String[] {"On air"}, new String[] {"LIVE_STREAM"}).build());
    // Saving goes through the manager, and the static playlist is cleared after. The screen can
    // then only get the stream by loading the saved file.
    app.startService(new Intent("com.belrelia.audiobook.Podcast_1586710093_b7940a45a6.PlaylistManager.action.SAVE", null,
        app, Podcast_1586710093_b7940a45a6_PlaylistManager.class)
        .putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586710093_b7940a45a6_playlist.json"));
    runUntil(() -> Podcast_1586710093_b7940a45a6_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
    Podcast_1586710093_b7940a45a6_PlaylistManager.setCurrentPlaylist(null);

    Podcast_1586710093_b7940a45a6 screen = show(Podcast_1586710093_b7940a45a6.class, null).get();
    runUntil(() -> rows(screen).getChildCount() > 0);
    assertEquals(1, rows(screen).getAdapter().getItemCount());

    Dialog info = trackInfo(screen);
    assertTrue(info.isShowing());
    String nl = System.getProperty("line.separator");
    // The title text is the track title, a blank line, then the song from the status page.
    assertEquals("Live" + nl + nl + "Artist - Song", text(info.findViewById(R.id.title_text)));
    assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Max listeners: 100" + nl
        + "Bitrate: 128 kbps", text(info.findViewById(R.id.shoutcast_text)));
  }

  @Test
  public void aStreamThatGaveNoInfoIsNotAskedAgain() throws Exception {
    // The empty folder has no 7.html, so the request for the stream's status page fails.
    serve(temp.getRoot());
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander(
        "Podcast_1586752285_ccdc759ec8/podcast_playlist_10", "Radio").expand(new String[] {HOST + ";stream.mp3"},
        new String[] {"Live"}, new String[] {"On air"}, new String[] {"LIVE_STREAM"}).build());
    app.startService(new Intent("com.belrelia.audiobook.Podcast_1586752285_ccdc759ec8.PlaylistManager.action.SAVE", null,
        app, Podcast_1586752285_ccdc759ec8_PlaylistManager.class)
        .putExtra("com.belrelia.audiobook.PlaylistManager.extra.FILENAME", "Podcast_1586752285_ccdc759ec8_playlist.json"));
    runUntil(() -> Podcast_1586752285_ccdc759ec8_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(null);

    Podcast_1586752285_ccdc759ec8 screen = show(Podcast_1586752285_ccdc759ec8.class, null).get();
    runUntil(() -> rows(screen).getChildCount() > 0);
    // The station has no status page: the dialog shows the title alone
    Dialog info = trackInfo(screen);
    assertEquals("Live", text(info.findViewById(R.id.title_text)));
    info.dismiss();
    // Robolectric prepares a managed dialog only when it creates it; a device prepares it anew
    screen.removeDialog(2);

    // It has one now, but the stream is not asked again
    Files.write(new File(temp.getRoot(), "7.html").toPath(),
        "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
    // 7.html exists now, yet the title still has no song. The screen remembered that this stream
    // gave no info.
    assertEquals("Live", text(trackInfo(screen).findViewById(R.id.title_text)));
  }
}
