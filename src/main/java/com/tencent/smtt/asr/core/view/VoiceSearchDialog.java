/*
 * Bottom-anchored dialog fragment holding a pill-shaped microphone bar for press-to-talk voice
 * search. The touch listener on its view drives recognition and creates the
 * RecognitionPopupWindow. The forwarding methods pass recognition progress to that popup and do
 * nothing until it exists. Window flags set in onStart let the panel take touches without taking
 * input focus from the window behind.
 */
package com.tencent.smtt.asr.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.smtt.asr.core.RecognitionManager;
import com.tencent.smtt.asr.core.display.DensityUtil;
import com.tencent.tbs.common.baseinfo.GUIDFactory;
import com.tencent.tbs.common.resources.TBSResources;

public class VoiceSearchDialog
        extends DialogFragment {
  private static final String TAG = "InputMethodDialog";
  /**
   * Set in onAttach; used for the popup, dp conversion and statistics.
   */
  Context activityContext;
  LinearLayout micBar;
  ImageView micIcon;
  /**
   * Created by the touch listener on the first press and reused for later ones.
   */
  RecognitionPopupWindow popupWindow;
  /**
   * Chosen from the GUID's hash; 1 adds the second prompt line, and each value reports its own
   * statistic on press.
   */
  int variant;
  /**
   * True from a press until its release; onDismiss reads it.
   */
  boolean pressed;
  long pressStartTime = 0; // 按压开始的时刻
  final int maxDuration = Integer.MAX_VALUE;
  /**
   * While false the touch listener ignores every event; set false before the delayed error
   * dismissals.
   */
  boolean acceptingInput = true;

  public void onRecognitionStart() { // 正式开始识别
    if (popupWindow != null) {
      popupWindow.showStartHint();
    }
  }

  public void setVolume(int volume) { // 音量
    if (popupWindow != null) {
      popupWindow.setVolume(volume);
    }
  }

  public void dismissAfter(long time) { // 关闭popup
    if (popupWindow != null) {
      popupWindow.dismissAfter(time);
    }
  }

  public void setResultText(String text) { // 设置识别结果文字
    if (popupWindow != null) {
      popupWindow.setResultText(text);
    }
  }

  public VoiceSearchDialog() {
    // hashCode can be negative and % keeps the sign, so -7 % 2 == -1 and an odd negative hash also
    // lands in variant 1.
    if (GUIDFactory.getInstance().getStrGuid().hashCode() % 2 == 0) {
      variant = 0; // 不显示提示文字
    } else {
      variant = 1; // 显示提示文字
    }
    pressed = false;
  }

  public void setRecognizing(boolean recognizing) {
    if (popupWindow != null) {
      popupWindow.setRecognizing(recognizing);
    }
  }

  public void onCancel() { // 识别已取消
  }

  // 未检测到语音
  public void onNoSpeechDetected() {
    if (popupWindow != null) {
      popupWindow.showNoSpeechDetected();
      acceptingInput = false;
      // Closing the dialog after 1s also closes the popup, through onDismiss.
      micBar.postDelayed(new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      }, 1000);
    }
  }

  @Override
  public void dismiss() {
    // The delayed dismisses may run after the host has saved its state or been destroyed.
    if (isAdded()) {
      super.dismissAllowingStateLoss();
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    activityContext = activity;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Plays the slide-up and fade-in each time the dialog is shown; touches outside never close
    // it.
    dialog.setOnShowListener(new ShowAnimListener(this));
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = inflater.getContext();

    FrameLayout content = new FrameLayout(context); // 最外层

    float topOffset = 0.f;
    LinearLayout panel = new LinearLayout(context);
    // With topOffset at 0 the panel is 50dp tall and the mic bar 36.67dp; raising it grows both.
    LinearLayout.LayoutParams pLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 50.f + topOffset));
    panel.setGravity(Gravity.CENTER);
    panel.setLayoutParams(pLayoutParams);
    GradientDrawable panelBg = new GradientDrawable();
    panelBg.setColor(0xFFF4F4F4);
    panelBg.setStroke(1, 0xFFBDBDBD);
    panel.setBackgroundDrawable(panelBg);

    micBar = new BorderLinearLayout(this, context, context); // 话筒区域
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 36.67f + topOffset));
    layoutParams.setMargins(DensityUtil.dip2px(context, 8.33f), 0, DensityUtil.dip2px(context, 8.33f), 0);

    micBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    micBar.setLayoutParams(layoutParams);
    micBar.setBackgroundDrawable(createNormalBackground());

    micIcon = new ImageView(context); // 话筒icon
    micIcon.setImageDrawable(TBSResources.getDrawable("asr_mic_speaking"));
    micIcon.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2px(context, 22), DensityUtil.dip2px(context, 22)));

    TextView promptText1 = new TextView(context); // 文字1
    TextView promptText2 = new TextView(context); // 文字2
    promptText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.33f);
    promptText1.setTextColor(Color.parseColor("#ff727272"));
    promptText1.setText("长按 说出你要的商品");
    promptText1.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);

    promptText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.68f);
    promptText2.setTextColor(Color.parseColor("#cccccc"));
    promptText2.setText("免打字快搜索");
    promptText2.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);

    promptText1.setPadding(DensityUtil.dip2px(context, 4.67f), 0, DensityUtil.dip2px(context, 12.f), 0);

    micBar.addView(micIcon);
    micBar.addView(promptText1);
    if (variant == 1) { // 显示提示文字
      micBar.addView(promptText2);
    }

    panel.addView(micBar);

    content.addView(panel, pLayoutParams);
    // The whole outer frame, not only micBar, is the press target.
    content.setOnTouchListener(new VoiceTouchListener(this));
    return content;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Frees the shared recognition engine only when the fragment itself is destroyed.
    RecognitionManager.getInstance().release();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // A dismissal while the finger is down closes the popup at once; otherwise the popup outlives
    // the dialog by 2s.
    if (pressed) {
      dismissAfter(0);
    } else {
      dismissAfter(2000);
    }
  }

  final Drawable createPressedBackground() { // 创建按压时ui
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setColor(Color.parseColor("#ffe2e2e2"));
    // A maximal radius gives fully round ends, matching the outline BorderLinearLayout draws; each
    // call returns a new drawable.
    bg.setCornerRadius(Integer.MAX_VALUE);
    return bg;
  }

  // 创建未按压时ui
  final Drawable createNormalBackground() {
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setColor(Color.parseColor("#ffffffff"));
    bg.setCornerRadius(Integer.MAX_VALUE);
    return bg;
  }

  /**
   * Clears not-touchable and cheek-press handling and adds not-focusable, alt-focusable-IM and
   * watch-outside-touch, so the window still gets touches while key focus stays behind it, and
   * outside touches arrive as ACTION_OUTSIDE.
   */
  private int withWindowFlags(int orig) {
    int flags = orig;

    int clearFlags = WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    flags &= ~clearFlags;

    int addFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    flags |= addFlags;

    return flags;
  }

  @Override
  public void onStart() {
    // Attributes are applied before super.onStart shows the dialog; getDialog is null when the
    // fragment is not shown as a dialog.
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();

      WindowManager.LayoutParams wlp = window.getAttributes();
      wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      wlp.flags = withWindowFlags(wlp.flags);

      window.setAttributes(wlp);

      // Removes the dim behind the dialog and stretches the window to full screen width.
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    super.onStart();
  }

}
