package edu.ixranex.aeryvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static int background(MainActivity activity) {
    return ((ColorDrawable) activity.findViewById(R.id.app_root).getBackground()).getColor();
  }

  static boolean lightBars(MainActivity activity) {
    return WindowCompat.getInsetsController(activity.getWindow(), activity.findViewById(R.id.app_root))
      .isAppearanceLightStatusBars();
  }

  @Test
  public void launchLoadsTheAppInAPaddedRoot() {
    MainActivity activity = LaunchApp.start(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals(ContextCompat.getColor(activity, R.color.app_canvas), background(activity));
    assertTrue(lightBars(activity));
    assertNotNull(activity.getBridge().getPlugin("AeryviaShell"));
    // Capacitor's app URL has no trailing slash; the web view takes it as https://localhost/.
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

    View root = activity.findViewById(R.id.app_root);
    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
      .build());
    assertEquals(24, root.getPaddingTop());
    assertEquals(300, root.getPaddingBottom());
  }

  @Test
  @Config(qualifiers = "night")
  public void nightModeGivesTheNightCanvasAndLightIcons() {
    MainActivity activity = LaunchApp.start(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals(0xFF101418, background(activity));
    assertFalse(lightBars(activity));
  }
}
