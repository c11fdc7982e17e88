package com.tencent.smtt.asr.core.view.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * White circle centred in its box: a resting size while waiting, growing with the level on volume
 * updates, never past the box.
 */
public class DingDangAnimView
        extends View {
  /**
   * Twice the loudest volume (10) that the recogniser reports; levels from here up fill the box.
   */
  private static final int MAX_LEVEL = 20;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private AnimState state = AnimState.WAITING;
  private int level = 0;

  public DingDangAnimView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * The level is stored even while waiting but only used once the state is VOLUME_UPDATE.
   */
  public void updateState(AnimState state, int level) {
    this.state = state;
    this.level = level;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float maxRadius = Math.min(getWidth(), getHeight()) / 2.f;
    float radius = maxRadius / 2; // 静止大小
    if (state == AnimState.VOLUME_UPDATE) {
      // For a 100x80 box: maxRadius 40, resting radius 20; level 10 gives 20 + 20 * 10 / 20 = 30,
      // and any level of 20 or more gives 40.
      radius += maxRadius / 2 * Math.min(level, MAX_LEVEL) / MAX_LEVEL;
    }
    canvas.drawCircle(getWidth() / 2.f, getHeight() / 2.f, radius, paint);
  }
}
