/*
 * Feeds SetRingtoneService two requests built the way the list screen builds them: an existing
 * file as the ringtone and a missing file as the alarm. It checks the outcome through
 * RingtoneManager's defaults and through the local broadcasts the service sends. onHandleIntent is
 * called directly on the test thread, so both requests finish before the looper is idled to
 * deliver the broadcasts.
 */
package com.belrelia.audiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The list screen's "set as ringtone" request, as the screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Builds a request whose AudioItem points at uri, with folder "audio" and the given ringtone
   * type.
   */
  private static Intent request(String uri, int type) {
    return new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
        .putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM",
            new AudioItem(uri, "Episode 1", "", Playlist.TrackType.AUDIO))
        .putExtra("com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER", "audio")
        .putExtra("com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE", type);
  }

  @Test
  public void setsTheCopyAsRingtoneAndReportsAMissingFile() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    final List<String> reports = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.belrelia.audiobook.SetRingtoneService.ERROR");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps only the last part of the action, so reports reads RINGTONE_SET or ERROR in the
        // order sent.
        reports.add(intent.getAction().replace("com.belrelia.audiobook.SetRingtoneService.", ""));
      }
    }, filter);
    File audio = folder.newFile("episode1.wav");
    // A few arbitrary bytes; the check is only that the ringtone copy matches them exactly.
    Files.write(audio.toPath(), new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 });
    SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();

    service.onHandleIntent(request(audio.getPath(), RingtoneManager.TYPE_RINGTONE));
    // This file is never created, so the request has nothing to copy.
    service.onHandleIntent(request(new File(folder.getRoot(), "gone.wav").getPath(),
        RingtoneManager.TYPE_ALARM));
    // LocalBroadcastManager delivers on the main looper, so the receiver runs only after this
    // idle.
    Shadows.shadowOf(Looper.getMainLooper()).idle();

    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
      // The default ringtone resolves through the content resolver to a copy with the file's exact
      // bytes.
      assertArrayEquals(Files.readAllBytes(audio.toPath()), copy.readAllBytes());
    }
    // The failed alarm request leaves no alarm default set.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    // The service sent one success and one error, in request order.
    assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), reports);
  }
}
