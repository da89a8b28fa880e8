/*
 * Exercises backup and restore through the settings drawer. A favourite and the Home start screen
 * are set, a backup is written, both are undone, and a restore must bring both back. The helpers
 * drive the guide with remote keys through AppHost and the settings dialog by tapping text. They
 * idle the main looper after each step, so each dialog change is applied before the next step.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** Settings › General backs up to Downloads and restores from there. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackupTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void backupMadeAndRestoredBringsBackASettingAndAFavourite() throws Exception {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        String favourite = tv.account() + ":live:101";
        star(tv);
        assertTrue(tv.favorites.contains(favourite));
        startScreen(tv, 1);
        tap(tv.settingsDialog, "Back up data");
        assertEquals("Backup saved to Downloads", ShadowToast.getTextOfLatestToast());
        // The drawer must be shut before the next steps, which move through the guide by keys.
        close(tv);

        // Start screen goes back to Live TV and the star is toggled off, so both now differ from
        // what the backup holds.
        startScreen(tv, 0);
        close(tv);
        star(tv);
        assertFalse(tv.prefs.getBoolean("startOnHome", false));
        assertFalse(tv.favorites.contains(favourite));

        String other = "allowed:main:http://other.example:bob:live";
        // A profile entry added after the backup; checking at the end that it is still there shows
        // that restoring did not wipe this store.
        tv.profiles.store.edit().putStringSet(other, java.util.Collections.singleton("7")).commit();
        AppHost.sidebar(tv, SidebarLayout.SETTINGS);
        tap(tv.settingsDialog, "General");
        tap(tv.settingsDialog, "Restore backup");
        // Restoring asks for confirmation first; the positive button accepts it.
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertTrue(tv.prefs.getBoolean("startOnHome", false));
        assertTrue(tv.favorites.contains(favourite));
        assertTrue(tv.profiles.store.contains(other));
    }

    /** Toggles the first channel's favourite star in the guide. */
    static void star(MainActivity tv) {
        while (tv.guide.zone < 2) AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        while (tv.guide.row > 0) AppHost.key(tv, KeyEvent.KEYCODE_DPAD_UP);
        // With row at 0, one more Up moves to the star, and Center toggles it.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_UP);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Settings › General › Start screen: 0 Live TV, 1 Home; leaves the General page open. */
    static void startScreen(MainActivity tv, int choice) {
        AppHost.sidebar(tv, SidebarLayout.SETTINGS);
        tap(tv.settingsDialog, "General");
        tap(tv.settingsDialog, "Start screen");
        // clickOnItem picks by position in the list dialog, which is why choice is 0 or 1.
        shadowOf(AppHost.dialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(choice == 1, tv.prefs.getBoolean("startOnHome", false));
    }

    /** Back from General to the settings home, and Back again to close the drawer. */
    static void close(MainActivity tv) {
        // At most three Backs: General, the settings home, then the drawer; each idles a second so
        // a close in progress can finish.
        for (int i = 0; i < 3 && tv.settingsDialog.isShowing(); i++) {
            tv.settingsDialog.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertFalse(tv.settingsDialog.isShowing());
    }

    /**
     * The same exact-then-substring lookup as AppHost.click, but inside the dialog's own window,
     * which the activity's decor view does not contain.
     */
    static void tap(Dialog dialog, String text) {
        View view = AppHost.find(dialog.getWindow().getDecorView(), text, true);
        if (view == null) view = AppHost.find(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("Nothing shows " + text + " in " + AppHost.texts(dialog.getWindow().getDecorView()));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
