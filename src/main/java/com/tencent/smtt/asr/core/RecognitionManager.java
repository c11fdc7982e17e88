/*
 * A single shared manager runs one voice search at a time: showVoiceSearchDialog stores the host
 * activity and callback, records the screen height for the popup and shows a fresh dialog. A
 * platform SpeechRecognizer is made on the first startRecognition and reused until release
 * destroys it. As the recogniser's listener, the manager passes readiness, volume, partial text
 * and silence errors to the current dialog, and passes only final text to the host callback. The
 * other methods rely on showVoiceSearchDialog having run first, because startRecognition needs the
 * stored activity and cancelRecognition needs the stored dialog.
 */
package com.tencent.smtt.asr.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.ValueCallback;

import com.tencent.smtt.asr.core.view.RecognitionPopupWindow;
import com.tencent.smtt.asr.core.view.VoiceSearchDialog;

import java.util.ArrayList;

/**
 * Starts the voice search: shows the hold-to-talk dialog and runs Android's speech recogniser for
 * it, handing the recogniser's events to the dialog and the final text to the host's callback.
 */
public class RecognitionManager
        implements RecognitionListener {
  private static final String TAG = "RecognitionManager";
  /**
   * Created eagerly, so every caller shares the fields below.
   */
  private static final RecognitionManager instance = new RecognitionManager();

  private Activity activity;
  private ValueCallback<String> callback;
  /**
   * Replaced on each show, so recogniser events always reach the most recently shown dialog.
   */
  private VoiceSearchDialog dialog;
  private SpeechRecognizer recognizer;

  public static RecognitionManager getInstance() {
    return instance;
  }

  public void showVoiceSearchDialog(Activity activity, ValueCallback<String> callback) { // 入口
    this.activity = activity;
    this.callback = callback;
    // Set before the dialog is shown, in a static field of the popup class.
    RecognitionPopupWindow.screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    dialog = new VoiceSearchDialog();
    dialog.show(activity.getFragmentManager(), TAG);
  }

  public void startRecognition() { // 开始识别
    // The recogniser is reused across presses, so the listener is attached only once, when it is
    // created.
    if (recognizer == null) {
      recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
      recognizer.setRecognitionListener(this);
    }
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // Partial results let onPartialResults show text while the user is still speaking.
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    recognizer.startListening(intent);
  }

  public void finishRecognition() { // 停止录音, 等待最终结果
    if (recognizer != null) {
      // Unlike cancel, stopListening still lets the recogniser deliver its final result to
      // onResults.
      recognizer.stopListening();
    }
  }

  public void cancelRecognition() { // 取消识别
    if (recognizer != null) {
      recognizer.cancel();
    }
    // The dialog is told even if no recogniser was ever created.
    dialog.onCancel();
  }

  public void release() { // 释放识别器
    if (recognizer != null) {
      recognizer.destroy();
      // Clearing the field makes the next startRecognition create a new recogniser instead of
      // using a destroyed one.
      recognizer = null;
    }
  }

  /**
   * Uses the top-ranked hypothesis, the first list entry, and returns null when the key is missing
   * or the list is empty; callers then do nothing.
   */
  private static String firstResult(Bundle results) {
    ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    return texts == null || texts.isEmpty() ? null : texts.get(0);
  }

  @Override
  public void onReadyForSpeech(Bundle params) {
    dialog.onRecognitionStart();
  }

  @Override
  public void onRmsChanged(float rmsdB) {
    // The cast truncates toward zero: 5.0 becomes 5 and 4.9 becomes 4.
    dialog.setVolume((int) rmsdB);
  }

  @Override
  public void onPartialResults(Bundle partialResults) {
    String text = firstResult(partialResults);
    if (text != null) {
      dialog.setResultText(text);
    }
  }

  @Override
  public void onResults(Bundle results) {
    String text = firstResult(results);
    // Empty or missing final results reach neither the dialog nor the host.
    if (text != null) {
      dialog.setResultText(text);
      callback.onReceiveValue(text);
    }
  }

  @Override
  public void onError(int error) {
    // Only no-match and speech-timeout count as "no speech"; other errors, such as network errors,
    // are ignored here.
    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
      dialog.onNoSpeechDetected();
    }
  }

  /**
   * The remaining callbacks exist only to satisfy the listener interface.
   */
  @Override
  public void onBeginningOfSpeech() {
  }

  @Override
  public void onBufferReceived(byte[] buffer) {
  }

  @Override
  public void onEndOfSpeech() {
  }

  @Override
  public void onEvent(int eventType, Bundle params) {
  }
}
