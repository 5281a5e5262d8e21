package com.belrelia.audiobook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the screen tests run on: PodcastHost serving stubs/host on 127.0.0.1:8089 (the
 * port the app's arrays name), AudioCacheService and AudioService reached by bindService, the
 * services started handed their intents as the system does, and screens opened from the launcher
 * or from their intent and closed after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenHarness {

  /**
   * Fixed because the app's own URLs name this port; it cannot be picked freely as in
   * RemoteInfoTaskTest.
   */
  static final String HOST = "http://127.0.0.1:8089/";
  static final String EPISODE1 = HOST + "episode1.wav";
  static final String EPISODE2 = HOST + "episode2.wav";

  final Application app = RuntimeEnvironment.getApplication();
  @Rule public final TemporaryFolder temp = new TemporaryFolder();
  final Map<Class<? extends Service>, Service> services = new HashMap<>();
  final List<ActivityController<?>> screens = new ArrayList<>();
  /** "Service action" of each intent handed to a service. */
  final List<String> delivered = new ArrayList<>();
  PodcastHost host;
  AudioCacheService cache;
  AudioService player;
  int startId;

  @Before
  public void startDevice() throws Exception {
    // Statics outlive a test: the local broadcast manager of an earlier test (with the receivers
    // of the services it left running) and the cache maps
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    serve(new File("stubs/host"));
    for (String uri : new String[] {EPISODE1, EPISODE2}) {
      // Each episode lasts 10000 ms (ten seconds) and prepares with no delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }
    // bindService reaches the cache service, and the audio service for the screens' START and PLAY
    cache = (AudioCacheService) service(AudioCacheService.class);
    // bindService gets the binder of this very instance, so screens and tests see the same cache
    // service.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    player = (AudioService) service(AudioService.class);
    for (String action : new String[] {"START", "PLAY"}) {
      // The bind is matched on the whole intent, action included, so each action the screens bind
      // with needs its own mapping to the same player.
      Intent bind = new Intent("com.belrelia.audiobook.audio.action." + action, null, app, AudioService.class);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), player.onBind(bind));
    }
    // Robolectric lists bound intents with the started ones; the player's bind to the cache is done.
    shadowOf(app).clearStartedServices();
  }

  @After
  public void stopDevice() throws Exception {
    // Closed as the user leaves them, so no view of theirs runs on into the next test.
    Collections.reverse(screens);
    for (ActivityController<?> screen : screens) {
      screen.pause().stop().destroy();
    }
    host.stop();
    for (Service service : services.values()) {
      service.onDestroy();
    }
  }

  /**
   * Serves folder on port 8089, in place of what was served there (waiting while another test
   * run holds the port).
   */
  void serve(File folder) throws Exception {
    // The new host needs the same port, so the old one must release it first.
    if (host != null) {
      host.stop();
    }
    host = new PodcastHost(folder);
    // Up to 601 tries, 100 ms apart (about a minute), before the BindException is thrown.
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

  /** The running instance of a service; the system keeps one while it has work. */
  Service service(Class<? extends Service> type) {
    // Created and given onCreate once per type per test; later deliveries reuse it.
    return services.computeIfAbsent(type, t -> Robolectric.buildService(t).create().get());
  }

  /** Hands intent to its service; an IntentService works it on its own thread, waited for here. */
  void deliver(Intent intent) throws Exception {
    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    delivered.add(type.getSimpleName() + " " + intent.getAction());
    Service service = service(type);
    // The start id goes up with each delivery, as the system numbers start requests. A service
    // calling stopSelf(int) stops only on the latest id.
    service.onStartCommand(intent, 0, ++startId);
    if (service instanceof IntentService) {
      // An IntentService posts each start to its own looper, kept in its private mServiceLooper.
      // Idling that looper makes the work finish before deliver returns.
      shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }
  }

  /** Runs the main looper and hands the services started their intents, as the system would. */
  void run() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Intent next;
    // Delivering an intent can start further services, so the loop goes on until none is left. The
    // main looper is idled after each delivery.
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      deliver(next);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Runs the device until done holds. */
  void runUntil(BooleanSupplier done) throws Exception {
    // At most 1000 rounds of at least 10 ms each, so at least ten seconds pass before the failure.
    // The sleep gives the host's socket threads time to answer.
    for (int i = 0; !done.getAsBoolean(); i++) {
      if (i == 1000) {
        fail("timed out");
      }
      run();
      Thread.sleep(10);
    }
  }

  /** Opens a screen from its intent (null: the plain one); it is closed after the test. */
  <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    screens.add(screen);
    return screen;
  }

  /** Taps a row of the launcher and opens the screen it starts. */
  Activity tap(Activity launcher, int row) throws Exception {
    RecyclerView list = LauncherTest.launcherList(launcher);
    list.scrollToPosition(row);
    // The row's view holder only exists once it has been laid out; before that,
    // findViewHolderForAdapterPosition gives null.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    list.findViewHolderForAdapterPosition(row).itemView.performClick();
    // A click only records the intent, so the screen is built here.
    Intent next = shadowOf(launcher).getNextStartedActivity();
    return show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
  }

  /** Starts the program at its launcher and taps the row of the given screen. */
  <T extends Activity> T open(Class<T> type) throws Exception {
    List<String> rows = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_screen_classes));
    // The row is the class's index in activity_000_screen_classes; a class that is not listed
    // gives -1.
    return type.cast(tap(show(Activity_000.class, null).get(), rows.indexOf(type.getName())));
  }

  static RecyclerView rows(Activity screen) {
    return screen.findViewById(R.id.recycler);
  }

  static String text(TextView view) {
    return view.getText().toString();
  }

  /** Picks the entry of a row menu's group for the first row (the item id is the row's position). */
  static void select(Activity screen, int group) {
    // Item id 0 names the first row, so only the group chooses the entry.
    screen.onContextItemSelected(new RoboMenu(screen).add(group, 0, 0, ""));
  }

  /** Long-clicks a row and picks the entry of its context menu with the given title. */
  static void pick(Activity screen, int row, int title) {
    // The row is a child index among the attached views, which equals the adapter position only
    // while the list sits at its top.
    rows(screen).getChildAt(row).performLongClick();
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

  /** Asks for the track info of the first row from its context menu and waits for its dialog. */
  Dialog trackInfo(Activity screen) throws Exception {
    pick(screen, 0, R.string.audio_context_menu_track_info);
    // The track-info dialog is an appcompat AlertDialog, while the context menu is a framework
    // one. Waiting on the appcompat type passes over the menu, which is still the latest dialog
    // until then.
    runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    return ShadowDialog.getLatestDialog();
  }
}
