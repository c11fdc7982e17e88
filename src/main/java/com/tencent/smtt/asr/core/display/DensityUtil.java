package com.tencent.smtt.asr.core.display;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels for the current display.
 */
public class DensityUtil {
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 10.4dp at density 1.5 is 15.6,
        // giving 16.
        return (int) (dpValue * scale + 0.5f);
    }
}
