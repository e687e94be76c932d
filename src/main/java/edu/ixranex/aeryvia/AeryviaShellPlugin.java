/*
 * Exposes two native calls to the web layer of a Capacitor app: one sets window appearance and one
 * scans a kiosk QR code. setAppearance parses an optional hex colour and passes it with a dark
 * flag to MainActivity on the UI thread. scanKioskCode checks the camera permission and may
 * continue in cameraPermissionResult. launchScanner then starts the scanner activity, and its
 * result reaches kioskScanResult, which gives the scanned text to MainActivity.openKioskUri and
 * resolves or rejects the call.
 */
package edu.ixranex.aeryvia;

import android.Manifest;
import android.graphics.Color;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

@CapacitorPlugin(
  name = "AeryviaShell",
  permissions = {
    @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")
  }
)
public class AeryviaShellPlugin extends Plugin {
  @PluginMethod
  public void setAppearance(PluginCall call) {
    // Boolean.TRUE.equals also turns a null result into false, so a missing flag means light
    // appearance.
    boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
    // A missing or malformed colour gives null, which applyAppearance treats as the default canvas
    // colour.
    Integer background = parseHexColor(call.getString("background"));
    getActivity().runOnUiThread(() -> {
      // If the host is not MainActivity, nothing is applied but the call still resolves.
      if (getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).applyAppearance(dark, background);
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void scanKioskCode(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (getPermissionState("camera") != PermissionState.GRANTED) {
        // The callback is found by this method name, so renaming cameraPermissionResult breaks the
        // link.
        requestPermissionForAlias("camera", call, "cameraPermissionResult");
        return;
      }
      launchScanner(call);
    });
  }

  @PermissionCallback
  private void cameraPermissionResult(PluginCall call) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launchScanner(call);
      return;
    }
    call.reject(
      "Camera permission is required. Allow Camera in Settings → Apps → Aeryvia → Permissions, then try again.",
      "CAMERA_DENIED"
    );
  }

  private void launchScanner(PluginCall call) {
    ScanOptions options = new ScanOptions()
      .setDesiredBarcodeFormats("QR_CODE")
      .setPrompt("Scan the QR code shown on the Aeryvia kiosk")
      .setBeepEnabled(false)
      .setOrientationLocked(false);
    try {
      // The result is routed to kioskScanResult by name. Any runtime failure building or starting
      // the intent becomes SCANNER_UNAVAILABLE.
      startActivityForResult(call, new ScanContract().createIntent(getActivity(), options), "kioskScanResult");
    } catch (RuntimeException error) {
      call.reject("The camera scanner could not open. Close other camera apps and try again.", "SCANNER_UNAVAILABLE");
    }
  }

  @ActivityCallback
  private void kioskScanResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // getContents is null when the user cancels or no code was read.
    String contents = new ScanContract()
      .parseResult(result.getResultCode(), result.getData())
      .getContents();
    if (contents == null) {
      call.reject("Scan cancelled. Tap Scan kiosk QR code to try again.", "SCAN_CANCELLED");
      return;
    }
    // Only a URI that openKioskUri accepts and loads resolves the call. Any other text, or a
    // different host activity, gives INVALID_QR.
    if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).openKioskUri(Uri.parse(contents))) {
      call.resolve();
      return;
    }
    call.reject("This is not a valid Aeryvia kiosk QR code. Generate a fresh code at the kiosk.", "INVALID_QR");
  }

  // Accepts only "#" plus 3, 6 or 8 characters after trimming, else null. For example, "#abc"
  // expands to "aabbcc", and "#11223344" is reordered to "#44112233". Characters that parseColor
  // rejects also give null.
  static Integer parseHexColor(String value) {
    if (value == null) return null;
    String raw = value.trim();
    if (!raw.startsWith("#")) return null;
    raw = raw.substring(1);
    if (raw.length() == 3) {
      raw = "" + raw.charAt(0) + raw.charAt(0) + raw.charAt(1) + raw.charAt(1) + raw.charAt(2) + raw.charAt(2);
    }
    try {
      if (raw.length() == 6) return Color.parseColor("#" + raw);
      if (raw.length() == 8) {
        // RRGGBBAA input is reordered to Android's AARRGGBB form.
        return Color.parseColor("#" + raw.substring(6) + raw.substring(0, 6));
      }
    } catch (IllegalArgumentException ignored) {
      return null;
    }
    return null;
  }
}
