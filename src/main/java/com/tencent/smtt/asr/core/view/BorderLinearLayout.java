/*
 * A LinearLayout that draws its children and then strokes a 1dp grey pill-shaped outline inside
 * its clip bounds; the activity context is used only to turn that dp width into pixels.
 */
package com.tencent.smtt.asr.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.LinearLayout;

import com.tencent.smtt.asr.core.display.DensityUtil;

class BorderLinearLayout
        extends LinearLayout {

  private final VoiceSearchDialog owner;
  private final Context context;
  private final int width;
  Paint paint = new Paint();

  BorderLinearLayout(VoiceSearchDialog owner, Context context, Context activityContext) {
    super(context);

    this.owner = owner;
    this.context = activityContext;
    width = DensityUtil.dip2px(this.context, 1.f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    paint.setColor(Color.parseColor("#cfcfcf"));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    Rect rect = canvas.getClipBounds();
    // Insetting by half the stroke keeps the whole line inside the bounds, and the huge corner
    // radii make both ends fully round; a 3px stroke gives a 1px inset because of integer
    // division.
    canvas.drawRoundRect(new RectF(width / 2, width / 2, rect.right - width / 2, rect.bottom - width / 2), Integer.MAX_VALUE, Integer.MAX_VALUE, paint);
  }
}
