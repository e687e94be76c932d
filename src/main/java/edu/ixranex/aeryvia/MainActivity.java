/*
 * Hosts the Capacitor web view and registers the shell plugin before the bridge is built. The
 * splash stays up until the first page shows or the time cap passes. Content is laid out edge to
 * edge, with padding for the system bars, cutout and keyboard. Incoming https links, from intents
 * or from QR scans, are checked strictly before they load into the app's own URL. Back presses go
 * first to the page's JavaScript handler, then to web history, then to default handling.
 * firstPageShown is the state shared between the web view client callbacks and the splash
 * condition.
 */
package edu.ixranex.aeryvia;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Upper bound in milliseconds on how long the splash is kept after onCreate.
   */
  private static final long MAX_SPLASH_MS = 4000;

  /**
   * volatile so the splash condition sees the flag written by the page callbacks.
   */
  private volatile boolean firstPageShown = false;
  private View root;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // Must come before super.onCreate, where the bridge and its plugins are set up.
    registerPlugin(AeryviaShellPlugin.class);
    super.onCreate(savedInstanceState);
    // Timed after super.onCreate, so bridge setup does not count toward the cap.
    long launchStart = SystemClock.uptimeMillis();

    // Keep the splash screen until the first page is visible, for at most
    // MAX_SPLASH_MS.
    splashScreen.setKeepOnScreenCondition(() ->
      !firstPageShown && SystemClock.uptimeMillis() - launchStart < MAX_SPLASH_MS
    );
    // Without a bridge the rest is skipped, root stays null and applyAppearance does nothing.
    if (bridge == null) return;

    root = findViewById(R.id.app_root);
    setUpEdgeToEdge();
    // Starts from system night mode and the default canvas until the page calls setAppearance.
    applyAppearance(isSystemDark(), null);

    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        firstPageShown = true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        firstPageShown = true;
        // On the bridge's error page the real app URL is handed to the page, quoted as a JSON
        // string literal. The page only receives it if it defines aeryviaSetAppUrl.
        if (url != null && url.equals(bridge.getErrorUrl())) {
          view.evaluateJavascript(
            "window.aeryviaSetAppUrl&&window.aeryviaSetAppUrl(" + JSONObject.quote(bridge.getAppUrl()) + ")",
            null
          );
        }
      }
    });
    // Handles a link that launched the activity; onNewIntent handles links that arrive while it is
    // running.
    openOfficeLink(getIntent());
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        handleBack(this);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes later getIntent calls return the newest intent.
    setIntent(intent);
    openOfficeLink(intent);
  }

  private void openOfficeLink(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
      openKioskUri(data);
    }
  }

  /**
   * Returns true only when the link passes every check and loading has started. For example, port
   * 8443 or any user info is rejected. The path UUID accepts either letter case, but the token
   * must be exactly 64 lowercase hex characters.
   */
  boolean openKioskUri(Uri data) {
    if (
      bridge == null ||
      data == null ||
      !"https".equals(data.getScheme()) ||
      !"office-link.example".equals(data.getHost()) ||
      data.getUserInfo() != null ||
      (data.getPort() != -1 && data.getPort() != 443)
    ) {
      return false;
    }
    String path = data.getPath();
    String token = data.getQueryParameter("token");
    if (
      path == null ||
      !path.matches("/navigate/office/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}") ||
      token == null ||
      !token.matches("[a-f0-9]{64}")
    ) {
      return false;
    }
    // Scheme and host come from the app URL. Only the checked path and token are kept, and other
    // query parameters and the fragment are dropped.
    Uri target = Uri.parse(bridge.getAppUrl()).buildUpon()
      .encodedPath(path)
      .clearQuery()
      .appendQueryParameter("token", token)
      .fragment(null)
      .build();
    bridge.getWebView().loadUrl(target.toString());
    return true;
  }

  private void setUpEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // These setters need API 29. Turning off contrast enforcement lets the bars show the root's
      // own background.
      getWindow().setNavigationBarContrastEnforced(false);
      getWindow().setStatusBarContrastEnforced(false);
    }
    // Padding root by bar, cutout and keyboard insets keeps content clear of them. CONSUMED stops
    // children from applying the insets again.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() |
        WindowInsetsCompat.Type.displayCutout() |
        WindowInsetsCompat.Type.ime()
      );
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    ViewCompat.requestApplyInsets(root);
  }

  void applyAppearance(boolean dark, Integer backgroundOverride) {
    if (root == null) return;
    root.setBackgroundColor(
      backgroundOverride != null ? backgroundOverride :
      ContextCompat.getColor(this, R.color.app_canvas)
    );
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
    // A dark theme turns off light-bar mode, so the system bar icons are drawn light.
    controller.setAppearanceLightStatusBars(!dark);
    controller.setAppearanceLightNavigationBars(!dark);
  }

  private void handleBack(OnBackPressedCallback callback) {
    WebView webView = bridge.getWebView();
    // The callback receives the script result as JSON text, so a handled back press arrives as the
    // string "true".
    webView.evaluateJavascript(
      "(function(){try{return !!(window.__aeryviaHandleBack&&window.__aeryviaHandleBack())}catch(e){return false}})()",
      value -> {
        if ("true".equals(value)) return;
        if (webView.canGoBack()) {
          webView.goBack();
        } else {
          // The callback is disabled briefly so the dispatcher falls through to default back
          // handling. It is then re-enabled for the next press.
          callback.setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          callback.setEnabled(true);
        }
      }
    );
  }

  private boolean isSystemDark() {
    // Masks uiMode to its night bits, so other mode flags do not affect the result.
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES;
  }
}
