/*
 * End-to-end Robolectric tests drive the voice search the way the example activity does. Each test
 * finds the dialog the activity added as its first fragment, sends touches to the dialog's content
 * view, and plays recogniser events through ShadowSpeechRecognizer. Assertions read the popup's
 * private views by reflection, beacon keys from the log, and timings from the main looper's clock.
 * closeHost runs after every test and assumes startHost created the host.
 */
package com.tencent.smtt.asr.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.smtt.asr.core.view.anim.AnimState;
import com.tencent.smtt.asr.example.VoiceSearchActivity;
import com.tencent.tbs.common.baseinfo.GUIDFactory;
import com.tencent.tbs.common.resources.TBSResources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The voice search run as a host runs it: the example activity starts it, touches go to the bar,
 * and ShadowSpeechRecognizer plays the recogniser.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
  private ActivityController<VoiceSearchActivity> host;
  private VoiceSearchDialog dialog;

  private void startHost() {
    host = Robolectric.buildActivity(VoiceSearchActivity.class).setup();
    // The activity shows exactly one fragment, the dialog, so index 0 is that dialog.
    dialog = (VoiceSearchDialog) host.get().getFragmentManager().getFragments().get(0);
  }

  @After
  public void closeHost() {
    // A test that leaves the host stopped must restart it first, or this lifecycle chain is
    // invalid.
    host.pause().stop().destroy();
  }

  private void touch(int action, float y) {
    // x is fixed at 100; y is relative to the content view, so negative values mean the finger has
    // moved above the bar.
    dialog.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
  }

  /** Presses the bar and lets the popup lay out. */
  private void press() {
    touch(MotionEvent.ACTION_DOWN, 10);
    // Runs the posted work that lays out and shows the popup.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idle(long ms) {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }

  /**
   * The bar closes after barDelay ms and the popup 2 s after that. Window animations move
   * Robolectric's clock on by a few frames, hence the 10 ms and 100 ms margins.
   */
  private void assertClosesBarThenPopup(Dialog bar, long barDelay) {
    idle(barDelay - 10);
    assertTrue(bar.isShowing());
    idle(10);
    assertFalse(bar.isShowing());
    // With barDelay 1000, the bar is checked at 990 and 1000 ms, and the popup at 2900 and 3100
    // ms.
    idle(1900);
    assertTrue(dialog.popupWindow.isShowing());
    idle(200);
    assertFalse(dialog.popupWindow.isShowing());
  }

  private static ShadowSpeechRecognizer recogniser() {
    // Always the newest recogniser, which differs from the old one after a release.
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  private static Bundle results(String text) {
    Bundle bundle = new Bundle();
    // A single-hypothesis bundle, which the manager's firstResult reads at index 0.
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return bundle;
  }

  private static List<String> beacons() {
    List<String> keys = new ArrayList<>();
    // Beacon keys are logged under the uploader's tag, so this lists the keys in the order they
    // were sent.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("X5CoreBeaconUploader")) {
      keys.add(item.msg);
    }
    return keys;
  }

  private <T> T popupField(String name) {
    // The popup fields are private, so these names must match its field names exactly.
    return ReflectionHelpers.getField(dialog.popupWindow, name);
  }

  private String popupText(String name) {
    return ((TextView) popupField(name)).getText().toString();
  }

  private boolean shown(String name) {
    return ((View) popupField(name)).getVisibility() == View.VISIBLE;
  }

  private static List<String> texts(ViewGroup group) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < group.getChildCount(); i++) {
      if (group.getChildAt(i) instanceof TextView) {
        texts.add(((TextView) group.getChildAt(i)).getText().toString());
      }
    }
    return texts;
  }

  private static int centreColour(Drawable drawable) {
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    // A single centre pixel is enough to tell which bundled image is shown.
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  private static void assertShows(String image, Drawable drawable) {
    assertEquals(image, centreColour(TBSResources.getDrawable(image)), centreColour(drawable));
  }

  private static int pillColour(View bar) {
    return ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor();
  }

  private int animLevel() {
    return ReflectionHelpers.getField(popupField("animView"), "level");
  }

  @Test
  public void startShowsBarAtBottom() {
    // The choreographer is paused so the listener is attached before the first frame of the entry
    // animation runs.
    ShadowChoreographer.setPaused(true);
    startHost();
    View content = dialog.getView();
    // Starts at 0 and 1, so only downward offsets and fading are recorded.
    final float[] lowestAndFaintest = {0, 1};
    content.getViewTreeObserver().addOnPreDrawListener(() -> {
      lowestAndFaintest[0] = Math.max(lowestAndFaintest[0], content.getTranslationY());
      lowestAndFaintest[1] = Math.min(lowestAndFaintest[1], content.getAlpha());
      return true;
    });
    ShadowChoreographer.setPaused(false);
    idle(1000);

    assertEquals(host.get().getWindowManager().getDefaultDisplay().getHeight(), RecognitionPopupWindow.screenHeight);
    assertTrue(dialog.getDialog().isShowing());
    WindowManager.LayoutParams window = dialog.getDialog().getWindow().getAttributes();
    assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, window.gravity);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.width);
    assertTrue((window.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
    assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    assertEquals(Color.WHITE, pillColour(dialog.micBar));
    assertShows("asr_mic_speaking", dialog.micIcon.getDrawable());
    List<String> expected = new ArrayList<>(Arrays.asList("长按 说出你要的商品"));
    // A hash can be negative, making an odd hash give -1 under % 2, so the check is != 0 rather
    // than == 1.
    if (GUIDFactory.getInstance().getStrGuid().hashCode() % 2 != 0) {
      expected.add("免打字快搜索");
    }
    assertEquals(expected, texts(dialog.micBar));

    // Slid up from 42dp (42px at Robolectric's mdpi) below and faded in from transparent.
    assertEquals(42.f, lowestAndFaintest[0], 0.f);
    assertEquals(0.f, lowestAndFaintest[1], 0.f);
    assertEquals(0.f, content.getTranslationY(), 0.f);
    assertEquals(1.f, content.getAlpha(), 0.f);
  }

  @Test
  public void pressShowsPopupAndListens() {
    startHost();
    press();

    assertEquals(0xffe2e2e2, pillColour(dialog.micBar));
    assertShows("asr_mic_pre", dialog.micIcon.getDrawable());
    assertTrue(dialog.popupWindow.isShowing());
    // Centred in Robolectric's 470px screen height, below its 24px status bar; the popup is 143px.
    View popupRoot = dialog.popupWindow.getContentView().getRootView();
    // With integer division this is 24 + 235 - 71 = 188.
    assertEquals(24 + 470 / 2 - 143 / 2, ((WindowManager.LayoutParams) popupRoot.getLayoutParams()).y);
    assertEquals(AnimState.WAITING, ReflectionHelpers.getField(popupField("animView"), "state"));

    Bundle extras = recogniser().getLastRecognizerIntent().getExtras();
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, extras.getString(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
    assertTrue(extras.getBoolean(RecognizerIntent.EXTRA_PARTIAL_RESULTS));
    // The first key is sent on every press; the second depends on the dialog's variant.
    assertEquals(Arrays.asList("AYZ0004", dialog.variant == 0 ? "AYZ0015" : "AYZ0016"), beacons());
  }

  @Test
  public void readyShowsStartHint() {
    startHost();
    press();
    recogniser().triggerOnReadyForSpeech(new Bundle());

    assertEquals("开始说话", popupText("hintText"));
  }

  @Test
  public void volumeDrivesAnimation() {
    startHost();
    press();
    RecognitionPopupWindow popup = dialog.popupWindow;

    int index = popup.volumeIndex;
    idle(300);
    // With no recogniser volume, each 300 ms tick moves the index through four preset levels.
    assertEquals((index + 1) % 4, popup.volumeIndex);
    assertEquals(AnimState.VOLUME_UPDATE, ReflectionHelpers.getField(popupField("animView"), "state"));
    assertEquals(popup.volumeLevels[popup.volumeIndex], animLevel());

    recogniser().triggerOnRmsChanged(5.f);
    // 5 dB becomes 5 in the manager and shows as level 10; 4.9 truncates to 4 and leaves the
    // preset level in place.
    assertEquals(10, animLevel());
    recogniser().triggerOnRmsChanged(4.9f);
    assertEquals(popup.volumeLevels[popup.volumeIndex], animLevel());

    // Moving the start back one second makes the release count as a full-length press without
    // waiting.
    dialog.pressStartTime -= 1000;
    touch(MotionEvent.ACTION_UP, 10);
    recogniser().triggerOnRmsChanged(8.f);
    // After the release, volume reports no longer move the animation.
    assertEquals(0, animLevel());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void liveTextFitsPopup() {
    startHost();
    press();
    String text = "今天北京的天气怎么样会不会下雨明天呢后天呢大后天";
    recogniser().triggerOnPartialResults(results(text));

    TextView resultText = popupField("resultText");
    // The 24 characters split into lines of 11 at 0, 11 and 22; only the last two lines (11–21 and
    // 22–23) are kept.
    assertEquals(text.substring(11, 22) + "\n" + text.substring(22), resultText.getText().toString());
    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) resultText.getLayoutParams();
    int available = ((View) popupField("contentRoot")).getWidth() - margins.leftMargin - margins.rightMargin;
    // The text has shrunk below 16 px so an 11-character line fits between the margins.
    assertTrue(resultText.getTextSize() < 16.f);
    assertTrue(resultText.getPaint().measureText(text, 11, 22) <= available);

    touch(MotionEvent.ACTION_MOVE, -101);
    recogniser().triggerOnPartialResults(results("取消"));
    // In the cancel zone, partial results leave the displayed text unchanged.
    assertEquals(text.substring(11, 22) + "\n" + text.substring(22), resultText.getText().toString());
  }

  @Test
  public void resultTextKeepsLastTwoElevenCharacterLines() {
    startHost();
    press();

    recogniser().triggerOnPartialResults(results("abcdefghijk"));
    assertEquals("abcdefghijk", popupText("resultText"));
    recogniser().triggerOnPartialResults(results("abcdefghijklmnopqrstuv"));
    assertEquals("abcdefghijk\nlmnopqrstuv", popupText("resultText"));
    recogniser().triggerOnPartialResults(results("abcdefghijklmnopqrstuvwxy"));
    // 25 letters make the lines a–k, l–v and w–y; the first line is dropped.
    assertEquals("lmnopqrstuv\nwxy", popupText("resultText"));
  }

  @Test
  public void slideAcrossCancelBoundary() {
    startHost();
    press();
    recogniser().triggerOnReadyForSpeech(new Bundle());

    // -50 and -100 stay outside the cancel zone; only y below -100 enters it.
    touch(MotionEvent.ACTION_MOVE, -50);
    assertEquals("开始说话", popupText("hintText"));

    touch(MotionEvent.ACTION_MOVE, -101);
    assertEquals("松开手指,取消搜索", popupText("hintText"));
    assertTrue(shown("backIcon"));
    assertShows("asr_icon_back", ((View) popupField("backIcon")).getBackground());
    assertFalse(shown("resultText"));
    assertFalse(shown("animView"));

    touch(MotionEvent.ACTION_MOVE, -100);
    assertEquals("手指上滑,取消搜索", popupText("hintText"));
    assertFalse(shown("backIcon"));
    assertTrue(shown("resultText"));
    assertTrue(shown("animView"));
  }

  @Test
  public void releaseInCancelZoneKeepsBar() {
    startHost();
    press();
    RecognitionPopupWindow popup = dialog.popupWindow;
    recogniser().triggerOnPartialResults(results("你好"));
    touch(MotionEvent.ACTION_MOVE, -101);
    // Releasing inside the cancel zone hides the popup and keeps the bar.
    touch(MotionEvent.ACTION_UP, -101);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("AYZ0006", beacons().get(beacons().size() - 1));
    assertFalse(popup.isShowing());
    assertTrue(dialog.getDialog().isShowing());

    press();
    // The same popup instance is reused and reset: default hint, empty visible text.
    assertSame(popup, dialog.popupWindow);
    assertTrue(popup.isShowing());
    assertEquals("手指上滑,取消搜索", popupText("hintText"));
    assertEquals("", popupText("resultText"));
    assertTrue(shown("resultText"));

    // The system cancelling the gesture ends the session as a slide-cancel does.
    touch(MotionEvent.ACTION_CANCEL, 10);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(popup.isShowing());
    assertFalse(dialog.pressed);
    assertEquals(Color.WHITE, pillColour(dialog.micBar));
    assertTrue(dialog.getDialog().isShowing());
  }

  @Test
  public void releaseBeforeOneSecondIsTooShort() {
    startHost();
    Dialog bar = dialog.getDialog();
    press();
    // Held for 900 ms, which is under a second, so the press is too short.
    dialog.pressStartTime -= 900;
    touch(MotionEvent.ACTION_UP, 10);

    assertEquals("说话时间太短", popupText("hintText"));
    assertShows("asr_icon_exclamation", ((View) popupField("backIcon")).getBackground());
    assertEquals("AYZ0011", beacons().get(beacons().size() - 1));
    int sent = beacons().size();
    touch(MotionEvent.ACTION_DOWN, 10);
    // While the too-short message shows, further presses send no beacons.
    assertEquals(sent, beacons().size());

    assertClosesBarThenPopup(bar, 1000);
  }

  @Test
  public void normalReleaseDeliversResult() {
    startHost();
    Dialog bar = dialog.getDialog();
    press();
    dialog.pressStartTime -= 1000;
    // -100 is still outside the cancel zone, so this is a normal release.
    touch(MotionEvent.ACTION_UP, -100);
    assertEquals("AYZ0005", beacons().get(beacons().size() - 1));

    recogniser().triggerOnResults(results("北京天气"));
    assertEquals("北京天气", popupText("resultText"));
    // The final text reached the host's search box through the callback.
    assertEquals("北京天气", texts(host.get().findViewById(android.R.id.content)).get(0));

    assertClosesBarThenPopup(bar, 2000);
  }

  @Test
  public void pressAgainWithinTwoSecondsKeepsBar() {
    startHost();
    Dialog bar = dialog.getDialog();
    press();
    dialog.pressStartTime -= 1000;
    touch(MotionEvent.ACTION_UP, 10);
    idle(1000);
    press();
    // 2.5 s after the first release the bar is still up, so the second press cancelled the pending
    // close.
    idle(1500);
    assertTrue(bar.isShowing());
    assertTrue(dialog.popupWindow.isShowing());
  }

  @Test
  public void leavingWithinTwoSecondsStillClosesBar() {
    // Leaving with back destroys the activity; otherwise the activity is only stopped after saving
    // its state. Either way, the dialog is gone 2 s later.
    for (boolean back : new boolean[] {true, false}) {
      startHost();
      press();
      dialog.pressStartTime -= 1000;
      touch(MotionEvent.ACTION_UP, 10);
      host.pause().saveInstanceState(new Bundle()).stop();
      if (back) {
        host.destroy();
      }
      idle(2000);
      assertFalse(dialog.isAdded());
    }
    // Restarts the last host so closeHost's pause, stop and destroy chain is valid.
    host.start().resume();
  }

  @Test
  public void noSpeechClosesBar() {
    startHost();
    Dialog bar = dialog.getDialog();
    press();
    int sent = beacons().size();
    recogniser().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);

    assertEquals("未检测到语音", popupText("hintText"));
    assertShows("asr_icon_exclamation", ((View) popupField("backIcon")).getBackground());
    touch(MotionEvent.ACTION_UP, 10);
    // Releasing after the no-speech message sends no beacon, and the bar closes after one second.
    assertEquals(sent, beacons().size());
    idle(1000);
    assertFalse(bar.isShowing());
  }

  @Test
  public void onlySilenceErrorsMeanNoSpeech() {
    startHost();
    press();

    recogniser().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    // A network error leaves the hint unchanged and the dialog still accepting input.
    assertEquals("手指上滑,取消搜索", popupText("hintText"));
    assertTrue(dialog.acceptingInput);
    recogniser().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    assertEquals("未检测到语音", popupText("hintText"));
  }

  @Test
  public void closingReleasesRecogniser() {
    startHost();
    press();
    SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    host.pause().stop().destroy();
    // Closing the host destroys the recogniser, and the next session gets a new one.
    assertTrue(shadowOf(first).isDestroyed());

    startHost();
    press();
    assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    assertFalse(recogniser().isDestroyed());
  }

  @Test
  public void variantDecidesSecondTextAndBeacon() {
    startHost();
    for (int variant = 0; variant <= 1; variant++) {
      // Setting the variant directly and rebuilding the view covers both branches, whatever the
      // GUID's hash is.
      dialog.variant = variant;
      ViewGroup content = (ViewGroup) dialog.onCreateView(host.get().getLayoutInflater(), null, null);
      assertEquals(variant == 1, texts(dialog.micBar).contains("免打字快搜索"));
      // Clearing the log ensures only this press's keys are compared.
      ShadowLog.clear();
      content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
      assertEquals(Arrays.asList("AYZ0004", variant == 0 ? "AYZ0015" : "AYZ0016"), beacons());
    }
  }
}
