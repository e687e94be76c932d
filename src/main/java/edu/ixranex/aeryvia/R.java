package edu.ixranex.aeryvia;

/**
 * Resource ids for the application's resources.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int app_canvas = 0x7f05001d;
    public static int app_surface = 0x7f05001e;
    public static int colorAccent = 0x7f05002d;
    public static int colorPrimary = 0x7f05002e;
    public static int colorPrimaryDark = 0x7f05002f;
    public static int ic_launcher_background = 0x7f05003a;
  }

  public static final class drawable {
    private drawable() {}
    public static int splash_icon = 0x7f07006d;
  }

  public static final class id {
    private id() {}
    public static int app_root = 0x7f08003e;
    public static int webview = 0x7f0800c3;
  }

  public static final class layout {
    private layout() {}
    public static int capacitor_bridge_layout_main = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0025;
    public static int package_name = 0x7f0e0031;
    public static int title_activity_main = 0x7f0e0034;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}
    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;
  }
}
