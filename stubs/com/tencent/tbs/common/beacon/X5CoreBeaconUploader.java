// Stand-in for the host browser core's X5CoreBeaconUploader, which is not part of this component.
package com.tencent.tbs.common.beacon;

import android.content.Context;
import android.util.Log;

/**
 * Records user behaviour events by logging their keys; uploading them is the host's.
 */
public class X5CoreBeaconUploader {
  private static final String TAG = "X5CoreBeaconUploader";
  private static final X5CoreBeaconUploader instance = new X5CoreBeaconUploader();

  public static X5CoreBeaconUploader getInstance(Context context) {
    return instance;
  }

  public void userBehaviorStatistics(String key) {
    Log.i(TAG, key);
  }
}
