/*
 * Drives the AeryviaShell Capacitor plugin with the same JavaScript-interface message the web page
 * would post, then reads the script the bridge last evaluated on the page to see how the call
 * resolved or was rejected. The helpers chain: call posts a method call and waits for the bridge
 * thread; answerCamera replies to the pending camera permission request; scanned hands a result
 * back to the scanner activity that was started. Each helper ends by idling the main looper, so
 * its return value reflects everything the plugin did in reply.
 */
package edu.ixranex.aeryvia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AeryviaShellPluginTest {
  /**
   * Used both to check what was asked for and to answer the request, so the two must match
   * exactly.
   */
  static final String[] CAMERA = { Manifest.permission.CAMERA };

  /** Posts the message that Capacitor's native-bridge.js sends for a call; returns the last script run on the page. */
  static String call(MainActivity activity, String method, String options) throws InterruptedException {
    Bridge bridge = activity.getBridge();
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"1\",\"pluginId\":\"AeryviaShell\",\"methodName\":\"" + method + "\",\"options\":" + options + "}"
    );
    // Bridge.execute queues work on the bridge's own thread, so once this runnable has counted
    // down, the plugin call queued ahead of it has been dispatched and the main looper can then be
    // drained.
    CountDownLatch ran = new CountDownLatch(1);
    bridge.execute(ran::countDown);
    ran.await();
    return idle(activity);
  }

  /**
   * Results reach the page through scripts posted to the main thread, so those tasks must run
   * before the last evaluated script is read.
   */
  static String idle(MainActivity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  static String answerCamera(MainActivity activity, int grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(CAMERA, request.requestedPermissions);
    // The permission is granted in the shadow application too, so a permission check made after
    // the callback agrees with the answer given.
    if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    activity.onRequestPermissionsResult(request.requestCode, CAMERA, new int[] { grant });
    return idle(activity);
  }

  static String scanned(MainActivity activity, int resultCode, String contents) {
    // getNext removes the started intent, so each scan consumes exactly one launch and the next
    // call's launch is found fresh.
    Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(scanner, resultCode, new Intent().putExtra("SCAN_RESULT", contents));
    return idle(activity);
  }

  @Test
  public void scanIsRejectedWhenTheCameraIsRefused() throws Exception {
    MainActivity activity = LaunchApp.start(new Intent(Intent.ACTION_MAIN)).get();
    call(activity, "scanKioskCode", "{}");
    // A denied camera permission rejects the pending call with CAMERA_DENIED, and the scanner is
    // never launched.
    assertTrue(answerCamera(activity, PackageManager.PERMISSION_DENIED).contains("\"code\":\"CAMERA_DENIED\""));
  }

  @Test
  public void scanOpensAQrScannerAndLoadsOnlyAnOfficeLink() throws Exception {
    MainActivity activity = LaunchApp.start(new Intent(Intent.ACTION_MAIN)).get();
    call(activity, "scanKioskCode", "{}");
    answerCamera(activity, PackageManager.PERMISSION_GRANTED);
    // peek leaves the intent in place so scanned can still take it below.
    Intent scanner = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
    assertEquals("QR_CODE", scanner.getStringExtra("SCAN_FORMATS"));
    assertNotNull(scanner.getStringExtra("PROMPT_MESSAGE"));
    assertTrue(scanned(activity, Activity.RESULT_CANCELED, null).contains("\"code\":\"SCAN_CANCELLED\""));

    call(activity, "scanKioskCode", "{}");
    // Scanned text that is not an office link is rejected, and the page stays at the app URL.
    assertTrue(scanned(activity, Activity.RESULT_OK, "hello").contains("\"code\":\"INVALID_QR\""));
    assertEquals("https://localhost", MainActivityTest.loaded(activity));
    call(activity, "scanKioskCode", "{}");
    assertTrue(scanned(activity, Activity.RESULT_OK, MainActivityTest.LINK).contains("\"success\":true"));
    // An office link is loaded under the local origin rather than its own host.
    assertTrue(MainActivityTest.loaded(activity).startsWith("https://localhost/navigate/office/"));

    // With checkActivities on, starting an activity that the package manager cannot resolve fails;
    // removing the scanner makes the call reject at once with SCANNER_UNAVAILABLE, without any
    // permission answer.
    shadowOf(activity.getApplication()).checkActivities(true);
    shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, CaptureActivity.class));
    assertTrue(call(activity, "scanKioskCode", "{}").contains("\"code\":\"SCANNER_UNAVAILABLE\""));
  }

  @Test
  public void setAppearanceColoursTheRootAndBars() throws Exception {
    MainActivity activity = LaunchApp.start(new Intent(Intent.ACTION_MAIN)).get();
    assertTrue(call(activity, "setAppearance", "{\"dark\":true,\"background\":\"#11223344\"}").contains("\"success\":true"));
    // The eight-digit form is read as RRGGBBAA, so #11223344 moves its last pair into the alpha
    // byte, giving 0x44112233.
    assertEquals(0x44112233, MainActivityTest.background(activity));
    assertFalse(MainActivityTest.lightBars(activity));
    // Empty options fall back to the app_canvas colour and light bars.
    call(activity, "setAppearance", "{}");
    assertEquals(ContextCompat.getColor(activity, R.color.app_canvas), MainActivityTest.background(activity));
    assertTrue(MainActivityTest.lightBars(activity));
  }

  @Test
  public void parseHexColorTakesThreeSixOrEightHexDigits() {
    // Three digits double each digit and add full alpha: #abc becomes 0xFFAABBCC. Surrounding
    // spaces are trimmed, as the next case shows.
    assertEquals(Integer.valueOf(0xFFAABBCC), AeryviaShellPlugin.parseHexColor("#abc"));
    assertEquals(Integer.valueOf(0xFFAABBCC), AeryviaShellPlugin.parseHexColor(" #aabbcc "));
    assertEquals(Integer.valueOf(0x44112233), AeryviaShellPlugin.parseHexColor("#11223344"));
    // null, a value with no leading '#', a four-digit value and non-hex digits all give null; each
    // input is used as the assertion message.
    for (String bad : new String[] { null, "aabbcc", "#abcd", "#ggg" }) {
      assertNull(bad, AeryviaShellPlugin.parseHexColor(bad));
    }
  }
}
