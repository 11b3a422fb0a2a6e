package com.valdelix.input;

import android.view.View;
import android.widget.Magnifier;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the device's renderer: Robolectric can't draw an android.widget.Magnifier
 * (its popup gets no Surface), so this shadow only records show, update and dismiss.
 */
@Implements(Magnifier.class)
public class RecordingMagnifier {
  static final List<String> calls = new ArrayList<>();

  @Implementation
  protected void __constructor__(View view) {
  }

  @Implementation
  protected void show(float x, float y) {
    calls.add("show " + x + "," + y);
  }

  @Implementation
  protected void update() {
    calls.add("update");
  }

  @Implementation
  protected void dismiss() {
    calls.add("dismiss");
  }
}
