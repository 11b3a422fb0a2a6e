package com.valdelix.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the text processor that processText chose and hands its result to
 * UniTextSelectionUI.finishTextProcessing.
 */
public final class UniTextProcessTextActivity extends Activity {
  private static final int PROCESS_TEXT = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivityForResult(
        getIntent().getParcelableExtra("com.valdelix.input.PROCESS_TEXT_TARGET"), PROCESS_TEXT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // no data, or data without text, reports the request alone
    UniTextSelectionUI.finishTextProcessing(
        getIntent().getIntExtra("com.valdelix.input.PROCESS_TEXT_REQUEST", 0),
        data == null ? null : data.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT));
    finish();
  }
}
