/*
 * Turns presses on the voice dialog into recognition calls and popup states. A press starts
 * recognition and shows the popup, and dragging more than 100px above the view's top switches to a
 * release-to-cancel state. On release the press is cancelled, rejected as too short, or finished
 * with the dialog closing 2s later. Every event is consumed, and all are ignored while the owner's
 * acceptingInput is false.
 */
package com.tencent.smtt.asr.core.view;

import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.asr.core.RecognitionManager;
import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbs.common.resources.TBSResources;

class VoiceTouchListener
        implements View.OnTouchListener {
  private final VoiceSearchDialog owner;
  /**
   * 0 in the normal area, 1 in the cancel area; lets MOVE update the popup only when the area
   * changes.
   */
  private int pressState; // 按压状态
  private Runnable pendingDismiss; // the delayed dismiss of the last normal release

  VoiceTouchListener(VoiceSearchDialog owner) {
    this.owner = owner;
    pressState = 0;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (owner.acceptingInput) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // Only the normal-release dismiss is stored; the too-short path blocks input until its own
        // dismiss runs, so no press can arrive to cancel it.
        owner.micBar.removeCallbacks(pendingDismiss); // a new press keeps the dialog up
        owner.setRecognizing(true);

        owner.pressed = true;
        owner.pressStartTime = System.currentTimeMillis();
        pressState = 0;
        owner.micBar.setBackgroundDrawable(owner.createPressedBackground());
        owner.micIcon.setImageDrawable(TBSResources.getDrawable("asr_mic_pre"));

        if (owner.popupWindow == null) {
          owner.popupWindow = new RecognitionPopupWindow(owner.activityContext);
        } else {
          // Reuse restores the listening state, text size and hint of the existing popup.
          owner.popupWindow.reset();
        }
        owner.popupWindow.showAtBottom();

        RecognitionManager.getInstance().startRecognition();

        X5CoreBeaconUploader.getInstance(owner.activityContext).userBehaviorStatistics("AYZ0004");
        if (owner.variant == 0) {
          X5CoreBeaconUploader.getInstance(owner.activityContext).userBehaviorStatistics("AYZ0015");
        } else if (owner.variant == 1) {
          X5CoreBeaconUploader.getInstance(owner.activityContext).userBehaviorStatistics("AYZ0016");
        }

      } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        owner.setRecognizing(false);
        owner.setVolume(0);

        owner.pressed = false;
        owner.micBar.setBackgroundDrawable(owner.createNormalBackground());
        owner.micIcon.setImageDrawable(TBSResources.getDrawable("asr_mic_speaking"));

        // 识别结束
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < -100.f) { // 滑动取消 or system cancel
          RecognitionManager.getInstance().cancelRecognition();

          // The slide-cancel statistic is sent only for a real release, not a system cancel.
          if (event.getAction() == MotionEvent.ACTION_UP) {
            X5CoreBeaconUploader.getInstance(owner.activityContext).userBehaviorStatistics("AYZ0006");
          }
          owner.dismissAfter(0); // 立即dismiss popup
        } else if (System.currentTimeMillis() - owner.pressStartTime < 1000) { // 说话时间过短
          X5CoreBeaconUploader.getInstance(owner.activityContext).userBehaviorStatistics("AYZ0011");
          owner.popupWindow.showSpeechTooShort();

          RecognitionManager.getInstance().cancelRecognition();

          owner.acceptingInput = false; // 暂时不接受输入
          owner.micBar.postDelayed(new Runnable() {
            @Override
            public void run() {
              owner.dismiss(); // popup和dialog同时退出
            }
          }, 1000);
        } else {
          X5CoreBeaconUploader.getInstance(owner.activityContext).userBehaviorStatistics("AYZ0005");

          RecognitionManager.getInstance().finishRecognition();

          owner.micBar.postDelayed(pendingDismiss = new Runnable() {
            @Override
            public void run() {
              owner.dismiss(); // 退出
            }
          }, 2000);
        }

      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        if (event.getY() < -100.f && pressState != 1) { // 取消状态
          owner.popupWindow.showReleaseToCancel();
          pressState = 1;
        }
        if (event.getY() >= -100.f && pressState != 0) { // 滑入正常状态
          owner.popupWindow.showSlideUpHint();
          pressState = 0;
        }
      }
    }
    return true;
  }
}
