// Stand-in for the host browser core's TBSResources, which is not part of this component.
package com.tencent.tbs.common.resources;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images by name, decoded from {@code name + ".png"} on the classpath.
 */
public class TBSResources {
  /**
   * Returns the image named {@code name}, or null where there is none.
   */
  public static Drawable getDrawable(String name) {
    try (InputStream in = TBSResources.class.getClassLoader().getResourceAsStream(name + ".png")) {
      if (in == null) {
        return null;
      }
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    } catch (IOException e) {
      return null;
    }
  }
}
