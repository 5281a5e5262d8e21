package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher, and the views the screens are built of: the scrim layouts at the root of the
 * launcher, the list, player and episode screens and the scrolling title of the track playing
 * (ScreenHarness).
 */
public class LauncherTest extends ScreenHarness {

  /**
   * The launcher's list is the first child of its root layout. Wrapping the list in another view
   * breaks this cast.
   */
  static RecyclerView launcherList(Activity launcher) {
    return (RecyclerView) ((ViewGroup) root(launcher)).getChildAt(0);
  }

  /** The root of the layout a screen set. */
  static View root(Activity screen) {
    // android.R.id.content holds what setContentView set, so its first child is the root the
    // screen inflated.
    return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * These setters are static, so a playlist one test set is still there when the next test opens a
   * screen.
   */
  @Before
  public void forgetPlaylists() {
    // The playlists of the screens opened here that an earlier test left
    Podcast_1586752285_ccdc759ec8_PlaylistManager.setSharedPlaylist(null);
    Audioplayer_1585029690_2e034480e3_PlaylistManager.setLoadedPlaylist(null);
  }

  @Test
  public void launcherStartsFromTheManifestAndListsTheScreens() {
    // The query is limited to the app's own package. Its first match must be Activity_000, the
    // activity the manifest marks as MAIN and LAUNCHER.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found =
        RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
    assertEquals(Activity_000.class.getName(), found.get(0).activityInfo.name);

    // The launcher is started with the same MAIN intent the home screen sends.
    Activity_000 launcher = Robolectric.buildActivity(Activity_000.class, main).setup().get();
    String[] titles = launcher.getResources().getStringArray(R.array.activity_000_screen_titles);
    // There is one row per title in the array, so a screen without a title there has no row.
    assertEquals(titles.length, launcherList(launcher).getAdapter().getItemCount());
  }

  @Test
  public void columnCountFollowsTheListWidth() {
    // Qualifiers apply to activities built after this call, so each width builds a new launcher:
    // 1800dp gives 3 columns and 1200dp gives 2.
    RuntimeEnvironment.setQualifiers("w1800dp-h1000dp-mdpi");
    Activity_000 wide = Robolectric.buildActivity(Activity_000.class).setup().get();
    // Idling runs the layout and whatever setup queued on the main looper before the count is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, ((GridLayoutManager) launcherList(wide).getLayoutManager()).getSpanCount());
    // Attached again, as on returning to the screen, the list keeps its count
    RecyclerView list = launcherList(wide);
    // Detaching and attaching again replays onDetachedFromWindow and onAttachedToWindow. The count
    // must survive this and not fall back to another value.
    ViewGroup parent = (ViewGroup) list.getParent();
    parent.removeView(list);
    parent.addView(list);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

    RuntimeEnvironment.setQualifiers("w1200dp-h1000dp-mdpi");
    Activity_000 narrower = Robolectric.buildActivity(Activity_000.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, ((GridLayoutManager) launcherList(narrower).getLayoutManager()).getSpanCount());
  }

  /**
   * The bitmap takes the view's laid-out size. A view not yet laid out has width 0, and
   * createBitmap throws on that.
   */
  static Bitmap draw(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /**
   * Gives layout, the root of a running screen, insets of 5 left, 10 top, 15 right and 20 bottom
   * as the system does (fitInsets calls its fitSystemWindows), and checks that the theme's
   * colorPrimaryDark, its insetForeground, covers just those edges of what the screen showed.
   */
  static <T extends View> void assertScrimDrawnOnlyOverTheInsets(Activity screen, T layout, Consumer<T> fitInsets) {
    // fitSystemWindows only acts on a layout that declares fitsSystemWindows, so the layout or
    // theme must set it.
    assertTrue(layout.getFitsSystemWindows());
    TypedValue scrim = new TypedValue();
    // resolveRefs is true so that a color reference resolves to its value. scrim.data is then the
    // ARGB value compared pixel by pixel.
    assertTrue(screen.getTheme().resolveAttribute(R.attr.colorPrimaryDark, scrim, true));
    // The frame drawn before the insets is the reference for every pixel outside them. The insets
    // must not move or repaint the content.
    Bitmap before = draw(layout);
    fitInsets.accept(layout);
    Bitmap after = draw(layout);

    int width = layout.getWidth();
    int height = layout.getHeight();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // With insets 5, 10, 15 and 20 on a 100x200 layout, columns 0-4 and 85-99 and rows 0-9 and
        // 180-199 must be scrim.
        boolean inset = y < 10 || y >= height - 20 || x < 5 || x >= width - 15;
        int expected = inset ? scrim.data : before.getPixel(x, y);
        // The check stops at the first differing pixel and names the screen and both colors in
        // hex.
        if (after.getPixel(x, y) != expected) {
          fail(screen.getClass().getSimpleName() + " at " + x + "," + y + ": "
              + Integer.toHexString(after.getPixel(x, y)) + " for " + Integer.toHexString(expected));
        }
      }
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void listAndEpisodeScreensStartedFromTheLauncherDrawTheScrimOnlyOverTheInsets() throws Exception {
    Podcast_1586752285_ccdc759ec8 list = open(Podcast_1586752285_ccdc759ec8.class);
    // The test waits for both episodes so the frame drawn before the insets includes its rows.
    runUntil(() -> rows(list).getChildCount() == 2);
    assertTrue(root(list) instanceof ScrimInsetsLinearLayout);
    assertScrimDrawnOnlyOverTheInsets(list, (ScrimInsetsLinearLayout) root(list),
        layout -> layout.fitSystemWindows(new Rect(5, 10, 15, 20)));

    // Row 1 is the second episode. The started class is read from the intent, so the test follows
    // whichever episode screen the list starts.
    rows(list).getChildAt(1).performClick();
    Intent next = shadowOf(list).getNextStartedActivity();
    Activity episode = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
    run();
    assertEquals("Episode 2: E Tone", text(episode.findViewById(R.id.title_text)));
    assertTrue(root(episode) instanceof ScrimInsetsRelativeLayout);
    assertScrimDrawnOnlyOverTheInsets(episode, (ScrimInsetsRelativeLayout) root(episode),
        layout -> layout.fitSystemWindows(new Rect(5, 10, 15, 20)));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void launcherDrawsTheScrimOnlyOverTheInsets() {
    Activity_000 launcher = show(Activity_000.class, null).get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(root(launcher) instanceof ScrimInsetsFrameLayout);
    assertScrimDrawnOnlyOverTheInsets(launcher, (ScrimInsetsFrameLayout) root(launcher),
        layout -> layout.fitSystemWindows(new Rect(5, 10, 15, 20)));
  }

  /** Whether the marquee of title runs (TextView's own Marquee, which scrolls the text). */
  static boolean scrolling(TextView title) {
    // mMarquee is TextView's private field, read by reflection. A null field counts as not
    // scrolling.
    Object marquee = ReflectionHelpers.getField(title, "mMarquee");
    return marquee != null && ReflectionHelpers.<Boolean>callInstanceMethod(marquee, "isRunning");
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void trackTitleOfAListScreenAndAPlayerScrollsOnWhenAnotherViewAndWindowTakeTheFocus() throws Exception {
    for (Class<? extends Activity> type : List.of(Podcast_1586752285_ccdc759ec8.class, Audioplayer_1585029690_2e034480e3.class)) {
      Activity screen = open(type);
      run();
      assertTrue(type.getSimpleName(), root(screen) instanceof ScrimInsetsLinearLayout);
      TextView title = screen.findViewById(R.id.track_title);
      assertTrue(type.getSimpleName(), title instanceof ScrollingTextView);
      assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
      // A repeat limit of -1 repeats the marquee forever.
      assertEquals(-1, title.getMarqueeRepeatLimit());

      // A title wider than the screen scrolls, with no focus of its own (the screen is in touch mode)
      title.setText(TextUtils.join(" ", Collections.nCopies(20, "A long title of the track playing")));
      // Idling for 100 ms lets the relayout and the marquee start that setText queued run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      assertTrue(type.getSimpleName(), scrolling(title));

      // A control takes the focus, then another window (a dialog, the notification shade) the
      // window's; the title still counts as focused and scrolls on
      View other = screen.findViewById(R.id.play);
      assertTrue(other.requestFocusFromTouch());
      // Gaining and then losing window focus on the last screen's controller mimics a dialog or
      // the shade coming over it.
      screens.get(screens.size() - 1).windowFocusChanged(true).windowFocusChanged(false);
      assertTrue(other.isFocused());
      assertFalse(title.hasWindowFocus());
      // The title reports focus even though the play control holds it. That reported focus is what
      // keeps TextView's marquee running without window focus.
      assertTrue(title.isFocused());
      assertTrue(type.getSimpleName(), scrolling(title));
    }
  }
}
