package tv.firstwave.player;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.mobile.preview";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0-example-preview";
    public static final String BUILD_TYPE = "debug";
    public static final String PANEL_URL = "https://panel.example/apps";
    public static final String UPDATE_CHANNEL = "testing";
}
