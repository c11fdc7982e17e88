package com.tencent.smtt.asr.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.widget.EditText;

import com.tencent.smtt.asr.core.RecognitionManager;

/**
 * Example host: a search box that the voice search fills with the recognised text.
 */
public class VoiceSearchActivity
        extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final EditText searchBox = new EditText(this);
    setContentView(searchBox);

    // Only final text reaches this callback; partial results change the popup text but never the
    // search box.
    RecognitionManager.getInstance().showVoiceSearchDialog(this, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String text) {
        searchBox.setText(text);
      }
    });
  }
}
