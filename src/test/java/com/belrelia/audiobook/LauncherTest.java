package com.belrelia.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  static RecyclerView launcherList(Activity launcher) {
    return (RecyclerView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void launcherStartsFromTheManifestAndListsTheScreens() {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found =
        RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
    assertEquals(Activity_000.class.getName(), found.get(0).activityInfo.name);

    Activity_000 launcher = Robolectric.buildActivity(Activity_000.class, main).setup().get();
    String[] titles = launcher.getResources().getStringArray(R.array.activity_000_screen_titles);
    assertEquals(titles.length, launcherList(launcher).getAdapter().getItemCount());
  }

  @Test
  public void columnCountFollowsTheListWidth() {
    RuntimeEnvironment.setQualifiers("w1800dp-h1000dp-mdpi");
    Activity_000 wide = Robolectric.buildActivity(Activity_000.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, ((GridLayoutManager) launcherList(wide).getLayoutManager()).getSpanCount());

    RuntimeEnvironment.setQualifiers("w1200dp-h1000dp-mdpi");
    Activity_000 narrower = Robolectric.buildActivity(Activity_000.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, ((GridLayoutManager) launcherList(narrower).getLayoutManager()).getSpanCount());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void scrimIsDrawnOnlyOverTheInsets() {
    ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(
        RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
    layout.fitSystemWindows(new Rect(0, 10, 0, 20));
    layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    layout.layout(0, 0, 100, 100);
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    layout.draw(new Canvas(bitmap));

    assertEquals(Color.RED, bitmap.getPixel(50, 5));
    assertEquals(0, bitmap.getPixel(50, 50));
    assertEquals(Color.RED, bitmap.getPixel(50, 90));
  }

  @Test
  public void scrollingTextKeepsFocusWhenAnotherViewTakesIt() {
    Activity_000 launcher = Robolectric.buildActivity(Activity_000.class).setup().get();
    ScrollingTextView marquee = new ScrollingTextView(launcher);
    View other = new View(launcher);
    other.setFocusable(true);
    LinearLayout row = new LinearLayout(launcher);
    row.addView(marquee);
    row.addView(other);
    launcher.setContentView(row);

    assertTrue(other.requestFocus());
    assertTrue(marquee.isFocused());
  }
}
