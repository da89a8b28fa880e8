package tv.firstwave.player;

/**
 * Settings › App updates: the installed version and update channel of this build. No update
 * service is known to the app, so the page only reports them.
 */
final class AppUpdates {
    static void settings(SettingsDrawer drawer) {
        drawer.title("App updates");
        drawer.note("Installed version: " + BuildConfig.VERSION_NAME);
        drawer.note("Update channel: " + BuildConfig.UPDATE_CHANNEL);
        drawer.focus();
    }

    private AppUpdates() {}
}
