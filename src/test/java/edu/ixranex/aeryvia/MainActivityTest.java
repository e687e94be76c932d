/*
 * Starts MainActivity under Robolectric and checks the shell around the web view: the root colour
 * and status-bar icons by day and by night, window insets applied as root padding, which incoming
 * links are mapped onto the local app origin, the order in which back presses are handled, and the
 * app URL handed to the error page. The static helpers read the web view's last loaded URL, the
 * root background and the status-bar icon appearance, and AeryviaShellPluginTest uses them too.
 * Each test starts from LaunchApp.start.
 */
package edu.ixranex.aeryvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * TOKEN is 64 lowercase hex digits; otherLinksLoadNothing derives each rejected link from these
   * values.
   */
  static final String UUID = "123e4567-e89b-12d3-a456-426614174000";
  static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  static final String LINK = "https://office-link.example/navigate/office/" + UUID + "?token=" + TOKEN;

  static String loaded(MainActivity activity) {
    return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
  }

  static int background(MainActivity activity) {
    // The cast assumes the root background is a plain ColorDrawable.
    return ((ColorDrawable) activity.findViewById(R.id.app_root).getBackground()).getColor();
  }

  static boolean lightBars(MainActivity activity) {
    // true means dark icons meant for a light background.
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
    assertEquals("https://localhost", loaded(activity));

    // A 24 px status-bar top inset and a 300 px keyboard bottom inset come back as exactly that
    // padding, so content stays clear of both.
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
    // The night qualifier selects the night canvas colour, and the icons switch to light.
    assertEquals(0xFF101418, background(activity));
    assertFalse(lightBars(activity));
  }

  @Test
  public void officeLinksLoadAtLaunchAndWhileRunning() {
    ActivityController<MainActivity> controller = LaunchApp.start(LaunchApp.link(LINK + "&next=x#top"));
    // The manifest routes such links to MainActivity.
    ResolveInfo handler = controller.get().getPackageManager().resolveActivity(LaunchApp.link(LINK), 0);
    assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
    // The extra &next parameter and the #top fragment are dropped; only the path and the token
    // query are carried over to the local origin.
    assertEquals("https://localhost/navigate/office/" + UUID + "?token=" + TOKEN, loaded(controller.get()));

    String upper = UUID.toUpperCase();
    // A link delivered while running is handled too; an explicit :443 is accepted, and an
    // uppercase UUID is passed through unchanged.
    controller.newIntent(LaunchApp.link("https://office-link.example:443/navigate/office/" + upper + "?token=" + TOKEN));
    assertEquals("https://localhost/navigate/office/" + upper + "?token=" + TOKEN, loaded(controller.get()));
  }

  @Test
  public void otherLinksLoadNothing() {
    ActivityController<MainActivity> controller = LaunchApp.start(new Intent(Intent.ACTION_MAIN));
    String path = "/navigate/office/" + UUID + "?token=";
    // Rejected in turn: http, another host, another port, user info, a short UUID, an uppercase
    // token, a 63-digit token and a missing token. Each leaves the page at the app URL.
    for (String link : new String[] {
      "http://office-link.example" + path + TOKEN,
      "https://other.example" + path + TOKEN,
      "https://office-link.example:8443" + path + TOKEN,
      "https://user@office-link.example" + path + TOKEN,
      "https://office-link.example/navigate/office/123e4567-e89b-12d3-a456?token=" + TOKEN,
      "https://office-link.example" + path + TOKEN.toUpperCase(),
      "https://office-link.example" + path + TOKEN.substring(1),
      "https://office-link.example/navigate/office/" + UUID,
    }) {
      controller.newIntent(LaunchApp.link(link));
      assertEquals(link, "https://localhost", loaded(controller.get()));
    }
  }

  @Test
  public void backGoesToThePageThenHistoryThenTheSystem() {
    MainActivity activity = LaunchApp.start(new Intent(Intent.ACTION_MAIN)).get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    webView.pushEntryToHistory("https://localhost/");
    webView.pushEntryToHistory("https://localhost/next");
    // The first press asks the page; its answer arrives through the evaluation callback, and
    // "true" means the page handled it, so the web view does not go back.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(webView.getLastEvaluatedJavascript().contains("window.__aeryviaHandleBack()"));
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, webView.getGoBackInvocations());

    // Once the page declines, press 1 goes back through the two-entry history; press 2 has no
    // history left, so the activity finishes instead. The callback stays enabled throughout.
    for (int press = 1; press <= 2; press++) {
      activity.getOnBackPressedDispatcher().onBackPressed();
      webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      assertEquals(1, webView.getGoBackInvocations());
      assertEquals(press == 2, activity.isFinishing());
    }
    assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }

  @Test
  public void errorPageIsHandedTheAppUrl() {
    Bridge bridge = LaunchApp.start(new Intent(Intent.ACTION_MAIN)).get().getBridge();
    WebView webView = bridge.getWebView();
    webView.getWebViewClient().onPageFinished(webView, "https://localhost/");
    assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("aeryviaSetAppUrl"));
    // Only the error page gets the app URL, JSON-escaped with slashes as \/ and guarded so the
    // call is skipped when the page defines no handler.
    webView.getWebViewClient().onPageFinished(webView, bridge.getErrorUrl());
    assertEquals(
      "window.aeryviaSetAppUrl&&window.aeryviaSetAppUrl(\"https:\\/\\/localhost\")",
      shadowOf(webView).getLastEvaluatedJavascript()
    );
  }
}
