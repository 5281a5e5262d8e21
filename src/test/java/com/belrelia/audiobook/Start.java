package com.belrelia.audiobook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as the device would: the launcher activity of the manifest, then, with
 * -Dtap=N, the screen of its N-th row. Prints what each screen shows.
 * Run: mvn -q test -Dtest=Start [-Dtap=0]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    // The device's part: bindService reaches the app's services, and the podcast host is up.
    System.setProperty("robolectric.bindRealServices", "true");
    PodcastHost host = new PodcastHost(new File("stubs/host"));
    host.start(8089);
    try {
      launch();
    } finally {
      host.stop();
    }
  }

  private void launch() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    String name = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(main, 0).activityInfo.name;
    Activity screen = Robolectric.buildActivity(
        Class.forName(name).asSubclass(Activity.class), main).setup().get();
    print(screen);
    String tap = System.getProperty("tap");
    if (tap != null) {
      ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
      list.getChildAt(Integer.parseInt(tap)).performClick();
      Intent next = shadowOf(screen).getNextStartedActivity();
      screen = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
      runStartedServices();
      print(screen);
    }
  }

  /** Runs the IntentServices a screen started (its playlist manager, the cache loader) as the device does. */
  private static void runStartedServices() throws Exception {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
        Class<?> type = Class.forName(next.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
          Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create()
              .handleIntent().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
      }
      Thread.sleep(50);
    }
  }

  private static void print(Activity screen) {
    System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
    print(screen.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
