/*
 * Floating panel shown over the Activity during a press-to-talk voice search, with a volume-driven
 * animation, a hint, a brand line and the recognised text. It can switch to icon-plus-message
 * states for slide-to-cancel, too-short speech and no speech. The constructor builds the views and
 * then starts a 300ms tick on the content layout that steps an idle pulse pattern. The recognizing
 * flag gates both the tick and setVolume. setResultText acts only while the result view is
 * visible, so results arriving during a message state are dropped.
 */
package com.tencent.smtt.asr.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.asr.core.display.BarUtil;
import com.tencent.smtt.asr.core.display.DensityUtil;
import com.tencent.smtt.asr.core.view.anim.AnimState;
import com.tencent.smtt.asr.core.view.anim.DingDangAnimView;
import com.tencent.tbs.common.resources.TBSResources;

import java.util.ArrayList;

public class RecognitionPopupWindow
        extends PopupWindow {
  private static final String TAG = "RecognitionPopupWindow";

  public static int screenHeight = 0; // 屏幕高度
  // 属性
  private Context context;
  private TextView hintText, resultText, brandText;
  private ImageView backIcon;
  private LinearLayout waveBar;
  private RelativeLayout contentRoot;
  private DingDangAnimView animView;
  private FrameLayout contentLayout;
  /**
   * Idle pulse levels; the timer steps volumeIndex through 0..3 and setVolume uses the current
   * step for any volume below 5.
   */
  int[] volumeLevels = {0, 1, 2, 1};
  int volumeIndex = 0;
  /**
   * Result text is split into lines of this many characters, and the font is sized so one such
   * line fits.
   */
  private final static int MAX_CHARS_PER_LINE = 11;

  boolean recognizing = true;

  public RecognitionPopupWindow(Context context) {
    super(context);
    this.context = context;
    setBackgroundDrawable(new ColorDrawable(0));
    initViews(); // 初始化各个view
    // Must follow initViews: the timer posts onto contentLayout and only logs an error while it is
    // null.
    initTimer(); // 初始化定时器
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  // 调整长文字大小
  private void fitTextSize(TextView tv, int boundWidth, String text) {
    // Cutting at 11 isolates the first line: whenever wrapText yields two lines, the first is a
    // full 11-character chunk.
    if (text.length() > MAX_CHARS_PER_LINE) { // 大于11个字符，以11个字符为准
      text = text.substring(0, MAX_CHARS_PER_LINE);
    }

    // The cast holds because the RelativeLayout params set in initViews extend MarginLayoutParams.
    int availableWidth = boundWidth - tv.getPaddingLeft() - tv.getPaddingRight() - ((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).leftMargin - ((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).rightMargin;

    // A width of 0, as before the popup is laid out, leaves the size unchanged.
    if (availableWidth > 0) {
      TextPaint textPaint = new TextPaint(tv.getPaint());
      float textSize = textPaint.getTextSize();
      // Drops one pixel at a time until the line fits; e.g. a 300px line at 48px against 280px
      // available goes to 47, 46 and so on until it measures 280 or less. Only reset raises the
      // size again.
      while (textPaint.measureText(text) > availableWidth) {
        textSize -= 1;
        textPaint.setTextSize(textSize);
      }
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
  }

  private String wrapText(String text) { // 自动换行
    int length = text.length();

    ArrayList<String> lines = new ArrayList<String>();
    int i = 0;
    // The loop stops before the last chunk, so the remainder is added below: 25 chars give [0,11),
    // [11,22), [22,25); exactly 22 give two full chunks; empty text gives none.
    for (; i + MAX_CHARS_PER_LINE < length; i += MAX_CHARS_PER_LINE) {
      lines.add(text.substring(i, i + MAX_CHARS_PER_LINE));
    }
    if (i < length) {
      lines.add(text.substring(i));
    }

    StringBuilder sb = new StringBuilder();
    // Only the last two lines are kept; with 25 chars the result is chars 11-21, a newline, then
    // chars 22-24, and empty input returns an empty string.
    int startLine = lines.size() - 2;
    if (startLine <= 0) {
      startLine = 0;
    }

    for (i = startLine; i < lines.size(); ++i) {
      if (sb.length() == 0) {
        sb.append(lines.get(i));
      } else {
        sb.append('\n').append(lines.get(i));
      }
    }

    return sb.toString();
  }

  private void initViews() { // 初始化各个view
    // OverContainer
    contentLayout = new FrameLayout(context);
    setContentView(contentLayout);

    // BG
    ImageView bg = new ImageView(context);
    GradientDrawable bgDrawable = new GradientDrawable();
    bgDrawable.setShape(GradientDrawable.RECTANGLE);
    bgDrawable.setColor(Color.parseColor("#db000000"));
    bgDrawable.setCornerRadius(DensityUtil.dip2px(context, 6));
    bgDrawable.setAlpha(165);
    bg.setImageDrawable(bgDrawable);
    contentLayout.addView(bg, new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 163), DensityUtil.dip2px(context, 143)));

    // Content
    contentRoot = new RelativeLayout(context);
    contentLayout.addView(contentRoot, new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 163), DensityUtil.dip2px(context, 143)));

    contentRoot.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    // 返回图标
    backIcon = new ImageView(context);
    backIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_back"));
    backIcon.setAlpha(1.f);
    backIcon.setId(1);

    // 结果文本
    resultText = new TextView(context);
    resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
    resultText.setTextColor(context.getResources().getColor(android.R.color.white));

    hintText = new TextView(context); // 虚化文本 - 提示
    hintText.setGravity(Gravity.CENTER);

    brandText = new TextView(context); // 品牌文字
    hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
    hintText.setTextColor(context.getResources().getColor(android.R.color.white));
    hintText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    hintText.setAlpha(.8f);
    hintText.setId(2);

    brandText.setText("AI技术由腾讯叮当提供");
    brandText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.f);
    brandText.setTextColor(Color.parseColor("#ffffffff"));
    brandText.setAlpha(.3f);
    brandText.setId(3);

    waveBar = new LinearLayout(context); // 波形图

    waveBar.setGravity(Gravity.CENTER);

    // 放点
    WaveDot dot1 = new WaveDot(context);
    WaveDot dot2 = new WaveDot(context);
    WaveDot dot3 = new WaveDot(context);
    WaveDot dot4 = new WaveDot(context);
    WaveDot dot5 = new WaveDot(context);

    // 参数
    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 4.2f), DensityUtil.dip2px(context, 4.2f));
    LinearLayout.LayoutParams centerDotParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 9.27f), DensityUtil.dip2px(context, 9.27f));

    dotParams.setMargins(DensityUtil.dip2px(context, 2.23f), 0, DensityUtil.dip2px(context, 2.23f), 0);
    centerDotParams.setMargins(DensityUtil.dip2px(context, 2.23f), 0, DensityUtil.dip2px(context, 2.23f), 0);

    dot1.setLayoutParams(dotParams);
    dot2.setLayoutParams(dotParams);
    dot3.setLayoutParams(centerDotParams);
    dot4.setLayoutParams(dotParams);
    dot5.setLayoutParams(dotParams);

    // 加点
    waveBar.addView(dot1);
    waveBar.addView(dot2);
    waveBar.addView(dot3);
    waveBar.addView(dot4);
    waveBar.addView(dot5);

    RelativeLayout.LayoutParams backIconLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtil.dip2px(context, 38.33f));
    backIconLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
    backIconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    backIconLayoutParams.setMargins(0, DensityUtil.dip2px(context, 31.33f), 0, 0);

    RelativeLayout.LayoutParams resultTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    resultTextLayoutParams.setMargins(DensityUtil.dip2px(context, 15.33f), 0, DensityUtil.dip2px(context, 15.33f), 0);
    resultTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    RelativeLayout.LayoutParams animViewLayoutParams = new RelativeLayout.LayoutParams(DensityUtil.dip2px(context, 44), DensityUtil.dip2px(context, 44));
    animViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
    animViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    animViewLayoutParams.setMargins(0, DensityUtil.dip2px(context, 10), 0, 0);

    RelativeLayout.LayoutParams hintTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Places the hint just above the view with id 3, which is brandText.
    hintTextLayoutParams.addRule(RelativeLayout.ABOVE, 3);
    hintTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    RelativeLayout.LayoutParams brandLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    brandLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    brandLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    animView = new DingDangAnimView(context, null);
    animView.updateState(AnimState.WAITING, 0);

    brandText.setPadding(DensityUtil.dip2px(context, 6.67f), DensityUtil.dip2px(context, 6.67f), DensityUtil.dip2px(context, 6.67f), DensityUtil.dip2px(context, 6.67f));
    contentRoot.addView(brandText, brandLayoutParams);
    contentRoot.addView(hintText, hintTextLayoutParams);
    contentRoot.addView(animView, animViewLayoutParams);
    contentRoot.addView(resultText, resultTextLayoutParams);

    // Added last and hidden; the message states show it in place of animView.
    backIcon.setVisibility(View.GONE);
    contentRoot.addView(backIcon, backIconLayoutParams);

    showSlideUpHint();
  }

  public void showStartHint() { // 开始说话提示
    if (hintText != null) {
      hintText.setText("开始说话");
    }
  }

  public void setVolume(int volume) {
    if (!recognizing) {
      animView.updateState(AnimState.VOLUME_UPDATE, 0);
      return;
    }

    // Loud samples are doubled, e.g. 7 becomes level 14, and stamp lastUpdate, which holds off the
    // timer's idle fallback for 200ms.
    if (volume < 5) {
      animView.updateState(AnimState.VOLUME_UPDATE, volumeLevels[volumeIndex]);
    } else {
      animView.updateState(AnimState.VOLUME_UPDATE, volume * 2);
      lastUpdate = System.currentTimeMillis();
    }
  }

  public void dismissAfter(long delayTime) { // 延时dismiss
    if (contentLayout != null) {
      contentLayout.postDelayed(new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      }, delayTime);
    }
  }

  public void setResultText(String text) { // 设置文本
    if (resultText.getVisibility() == View.VISIBLE) {
      String wrappedText = wrapText(text);
      fitTextSize(resultText, contentRoot.getWidth(), wrappedText);

      resultText.setText(wrappedText); // 自动回车换行
    }
  }

  public void setRecognizing(boolean recognizing) { // 标记是否接受音量更新
    this.recognizing = recognizing;
  }

  public void reset() { // 重置大小和文字
    // Restoring the listening state first makes resultText visible, without which the clearing
    // call below would be ignored; the 16sp size undoes shrinking from fitTextSize.
    showSlideUpHint();
    resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
    setResultText("");
  }

  public void showAtBottom() { // 在状态栏下方按屏幕高度居中显示
    View parent = ((Activity) context).findViewById(android.R.id.content);
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int xmove = (wm.getDefaultDisplay().getWidth() - getContentView().getMeasuredWidth()) / 2;
    // The top edge goes at status bar height plus half of screenHeight minus half the 143dp panel,
    // putting the panel's centre screenHeight/2 below the status bar.
    int ymove = screenHeight / 2 - DensityUtil.dip2px(context, 143) / 2;
    showAtLocation(parent, Gravity.TOP, 0, BarUtil.getStatusBarHeight((Activity) context) + ymove);
    animView.updateState(AnimState.WAITING, 0);
  }

  /**
   * Each message state hides waveBar, resultText and animView and shows backIcon with a message;
   * showSlideUpHint reverses all four.
   */
  public void showReleaseToCancel() { // 松开取消
    backIcon.setVisibility(View.VISIBLE);
    // Set again because the error states swap in the exclamation icon.
    backIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_back"));
    waveBar.setVisibility(View.GONE);
    resultText.setVisibility(View.GONE);
    hintText.setText("松开手指,取消搜索");
    animView.setVisibility(View.GONE);
  }

  public void showSlideUpHint() { // 上滑取消提示
    backIcon.setVisibility(View.GONE);
    waveBar.setVisibility(View.VISIBLE);
    resultText.setVisibility(View.VISIBLE);
    animView.setVisibility(View.VISIBLE);
    hintText.setText("手指上滑,取消搜索");
  }

  public void showSpeechTooShort() { // 说话时间太短
    backIcon.setVisibility(View.VISIBLE);
    backIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_exclamation"));
    waveBar.setVisibility(View.GONE);
    resultText.setVisibility(View.GONE);
    hintText.setText("说话时间太短");
    animView.setVisibility(View.GONE);
  }

  public void showNoSpeechDetected() { // 没有检测到声音
    backIcon.setVisibility(View.VISIBLE);
    backIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_exclamation"));
    waveBar.setVisibility(View.GONE);
    resultText.setVisibility(View.GONE);
    hintText.setText("未检测到语音");
    animView.setVisibility(View.GONE);
  }

  public void initTimer() { // 初始化定时器
    if (contentLayout != null) {
      // Each tick advances volumeIndex through 0,1,2,3 and reschedules itself only while
      // recognizing is true, so the chain ends at the first tick that sees false; only the
      // constructor starts it.
      contentLayout.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (recognizing) {
            ++volumeIndex;
            volumeIndex %= 4;

            // Falls back to the idle pulse when no volume of 5 or more has arrived for 200ms.
            if (System.currentTimeMillis() - lastUpdate > 200) {
              setVolume(0);
            }
            contentLayout.postDelayed(this, 300);
          }
        }
      }, 300);
    } else {
      Log.e(TAG, "timer init failed!!");
    }
  }

  /**
   * Time in ms of the last sample of 5 or more; while it is still 0, every tick falls back to the
   * idle pulse.
   */
  private long lastUpdate = 0;

}
