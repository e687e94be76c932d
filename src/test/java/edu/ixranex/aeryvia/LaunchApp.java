/*
 * Starts the app as Android would, with Robolectric as the host, and prints the URL that the web
 * view loaded: mvn -q test -Dtest=LaunchApp [-Dlink=<url>]. start is the tests' way in too.
 */
package edu.ixranex.aeryvia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  static ActivityController<MainActivity> start(Intent intent) {
    // Robolectric has no WebView provider; Capacitor checks its version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  @Test
  public void launch() {
    String url = System.getProperty("link");
    Intent intent = url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : link(url);
    MainActivity activity = start(intent).get();
    System.out.println(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }
}
