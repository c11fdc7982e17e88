/*
 * Reports whether the device shows an on-screen navigation bar, and looks up the pixel heights of
 * the status bar and navigation bar. Each height is read once from the platform's dimension
 * resources. It is then kept in a static one-element array and returned on every later call,
 * whichever Activity is passed.
 */
package com.tencent.smtt.asr.core.display;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class BarUtil {
    /**
     * Null until the first lookup, then a one-element array holding the pixel height, shared by
     * every caller in the process.
     */
    private static int[] statusBarHeightCache = null;
    private static int[] navBarHeightCache = null;

    /**
     * 检测底部虚拟按键
     */
    public static boolean hasNavigationBar(Activity activity) {
        boolean hasNavigationBar = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point realDisplaySize = new Point();
            Point displaySize = new Point();
            display.getSize(displaySize);
            display.getRealSize(realDisplaySize);
            // From API 17, getRealSize covers the whole screen while getSize leaves out the area
            // taken by system decorations, so differing heights mean a bar is drawn; e.g. 1920
            // real against 1794 usable gives true.
            hasNavigationBar = realDisplaySize.y != displaySize.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // Between API 14 and 16, a bar is assumed only when the device has neither a hardware
            // menu key nor a back key; below API 14 the method returns false.
            hasNavigationBar = !hasMenuKey && !hasBackKey;
        }
        return hasNavigationBar;
    }

    /**
     * 获取底部虚拟按键高度，不存在时返回0
     */
    public static int getNavigationBarHeight(Activity activity) {
        int height = 0;
        if (navBarHeightCache != null && navBarHeightCache.length == 1) {
            height = navBarHeightCache[0];
        } else {
            // With no bar, 0 is cached and returned, so the resource lookup never runs afterwards.
            if (!hasNavigationBar(activity)) {
                navBarHeightCache = new int[1];
                navBarHeightCache[0] = 0;
            } else {
                Resources res = activity.getResources();
                int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                height = res.getDimensionPixelSize(resourceId);
                navBarHeightCache = new int[1];
                navBarHeightCache[0] = height;
            }
        }
        return height;
    }

    public static int getStatusBarHeight(Activity activity) {
        int height = 0;
        if (statusBarHeightCache != null && statusBarHeightCache.length == 1) {
            height = statusBarHeightCache[0];
        } else {
            Resources res = activity.getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            height = res.getDimensionPixelSize(resourceId);
            statusBarHeightCache = new int[1];
            statusBarHeightCache[0] = height;
        }
        return height;
    }
}
