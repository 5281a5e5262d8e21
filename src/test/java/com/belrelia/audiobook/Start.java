package com.belrelia.audiobook;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;

/**
 * Starts the program as the device would (ScreenHarness: the podcast host and the app's
 * services): the launcher activity of the manifest, then, with -Dtap=N, the screen of its N-th
 * row. Prints what each screen shows.
 * Run: mvn -q test -Dtest=Start [-Dtap=0]
 */
public class Start extends ScreenHarness {

  @Test
  public void start() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // The manifest picks the launcher activity, so this follows any change to it.
    String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
    Activity screen = show(Class.forName(name).asSubclass(Activity.class), main).get();
    print(screen);
    String tap = System.getProperty("tap");
    if (tap != null) {
      // A tap value that is not a number throws NumberFormatException.
      screen = tap(screen, Integer.parseInt(tap));
      // A second for the services the screen started (its playlist manager, the cache loader)
      long end = System.currentTimeMillis() + 1000;
      // A second is far below runUntil's limit of 1000 rounds of at least 10 ms.
      runUntil(() -> System.currentTimeMillis() > end);
      print(screen);
    }
  }

  private static void print(Activity screen) {
    System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
    print(screen.getWindow().getDecorView());
  }

  private static void print(View view) {
    // Hidden or gone views are skipped, together with all their children.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
