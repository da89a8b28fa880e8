/*
 * The test blocks the short guide, so the programmes it shows can only come from the XMLTV
 * download that starts after sign-in. It checks that the download was requested, that a guide row
 * and programme search both use its listings, and that the EPG page in Settings shows its status
 * and clears it. The steps share one activity and run in a fixed order: guide, then search, then
 * Settings. Search's dialog is closed and the looper idled before Settings opens.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import tv.firstwave.stubs.StandIns;

/** The full XMLTV guide downloaded after sign-in feeds the guide and programme search; Settings › EPG shows and clears it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XmltvGuideTest {
    /**
     * The selected programme may be any of these four titles, so the assertion accepts whichever
     * one is selected.
     */
    static final List<String> NEWS = Arrays.asList("Morning Bulletin", "World Report", "Business Today", "Weather Watch");

    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void xmltvFeedsGuideAndSearchAndSettingsShowAndClearIt() throws Exception {
        // Without the short guide, the rows can only take their programmes from the XMLTV import.
        StandIns.failPaths("get_short_epg");
        MainActivity tv = AppHost.browsing(MainActivity.class);
        // The summary starts with "Updated" once the import has finished.
        AppHost.await("the full guide", () -> tv.fullEpg.summary().startsWith("Updated"));
        // The log must hold the exact XMLTV request line, including its query string.
        assertTrue(StandIns.requests().contains("provider.example:8080 /xmltv.php?username=demo1&password=secret1"));
        AppHost.await("the guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.await("Northwind News programmes", () -> tv.guide.selectedProgram() != null);
        assertTrue(NEWS.contains(tv.guide.selectedProgram().title));

        AppHost.sidebar(tv, SidebarLayout.SEARCH);
        GlobalSearch search = tv.activeSearch;
        search.input.setText("bulletin");
        search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.await("a programme found", () -> search.resultSections.contains("Programs"));
        // Programs and results are read at the same index, so they are parallel lists: the
        // programme and its channel.
        int found = search.resultSections.indexOf("Programs");
        assertEquals("Morning Bulletin", search.programs.get(found).getString("title"));
        assertEquals("Northwind News", search.results.get(found).getString("name"));
        // The search dialog is closed with Back, and the looper idled, before the sidebar is used
        // again.
        search.dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        AppHost.sidebar(tv, SidebarLayout.SETTINGS);
        Dialog settings = tv.settingsDialog;
        tap(settings, "EPG");
        assertNotNull(AppHost.find(settings.getWindow().getDecorView(), "Guide status: Updated · "));
        tap(settings, "Clear EPG");
        assertNotNull(AppHost.find(settings.getWindow().getDecorView(), "Guide status: Guide cleared"));
        // Clearing may finish after the status text changes, so the test waits until the channel's
        // imported listings are empty.
        AppHost.await("the imported listings gone", () -> tv.fullEpg.read("northwind.news").isEmpty());
    }

    static void tap(Dialog dialog, String text) {
        View view = AppHost.find(dialog.getWindow().getDecorView(), text, true);
        // On failure, the error lists every text the dialog shows, so a renamed entry is easy to
        // spot.
        if (view == null) throw new AssertionError("Nothing shows " + text + " in " + AppHost.texts(dialog.getWindow().getDecorView()));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
