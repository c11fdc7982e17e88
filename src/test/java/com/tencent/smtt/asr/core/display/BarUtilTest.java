/*
 * Robolectric tests check that BarUtil's status bar and navigation bar sizes match the platform's
 * own dimension resources. In each test, the first call fixes the answer. The test then changes
 * the platform (screen density or the display's real height) and checks that BarUtil still returns
 * the first value, which shows the values are cached in static fields. Setup clears those fields
 * by reflection so one test's cached values cannot leak into another.
 */
package com.tencent.smtt.asr.core.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The platform's bar sizes, each cached after the first call.
 */
@RunWith(RobolectricTestRunner.class)
public class BarUtilTest {
  private Activity activity;

  @Before
  public void forgetCachedSizes() {
    // Without this reset, whichever test ran first would fix the values for all later tests.
    ReflectionHelpers.setStaticField(BarUtil.class, "statusBarHeightCache", null);
    ReflectionHelpers.setStaticField(BarUtil.class, "navBarHeightCache", null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Looks up an android-package dimen by name, in pixels for this activity's density.
   */
  private static int platformSize(Activity activity, String name) {
    Resources res = activity.getResources();
    return res.getDimensionPixelSize(res.getIdentifier(name, "dimen", "android"));
  }

  private void showNavigationBar(boolean shown) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    // Makes the display's real height exceed its usable height by one navigation bar, or equal it
    // when shown is false; hasNavigationBar follows this difference in the tests below.
    shadowOf(display).setRealHeight(display.getHeight() + (shown ? platformSize(activity, "navigation_bar_height") : 0));
  }

  @Test
  public void statusBarHeightIsPlatformsAndCached() {
    int height = BarUtil.getStatusBarHeight(activity);
    assertEquals(platformSize(activity, "status_bar_height"), height);

    RuntimeEnvironment.setQualifiers("xhdpi");
    Activity denser = Robolectric.buildActivity(Activity.class).setup().get();
    // This confirms the density change really alters the platform value, so the next equality can
    // only come from the cache.
    assertNotEquals(height, platformSize(denser, "status_bar_height"));
    assertEquals(height, BarUtil.getStatusBarHeight(denser));
  }

  @Test
  public void noNavigationBarIsZeroAndCached() {
    assertFalse(BarUtil.hasNavigationBar(activity));
    assertEquals(0, BarUtil.getNavigationBarHeight(activity));

    showNavigationBar(true);
    // The bar now exists, but the zero cached before it appeared is still returned.
    assertTrue(BarUtil.hasNavigationBar(activity));
    assertEquals(0, BarUtil.getNavigationBarHeight(activity));
  }

  @Test
  public void navigationBarHeightIsPlatformsAndCached() {
    showNavigationBar(true);
    int height = BarUtil.getNavigationBarHeight(activity);
    assertTrue(height > 0);
    assertEquals(platformSize(activity, "navigation_bar_height"), height);

    showNavigationBar(false);
    // The reverse case: the bar is gone, but the earlier positive height is still returned.
    assertFalse(BarUtil.hasNavigationBar(activity));
    assertEquals(height, BarUtil.getNavigationBarHeight(activity));
  }
}
