package com.tencent.smtt.asr.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One filled white round dot of the popup's wave bar, filling its bounds.
 */
class WaveDot
        extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  WaveDot(Context context) {
    super(context);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The oval spans the whole view, so it is round only when the parent makes the view square.
    canvas.drawOval(0, 0, getWidth(), getHeight(), paint);
  }
}
