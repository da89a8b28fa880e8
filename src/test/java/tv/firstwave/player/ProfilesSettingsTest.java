/*
 * Drives the TV activity through its settings drawer under Robolectric. It checks that each root
 * page opens and Back returns to "Settings", and that a chosen background theme reaches the
 * activity, the guide and the drawer. It also checks that a child profile created behind a
 * parental PIN sees only its allowed category, and that switching profiles brings back each
 * profile's own theme. Each test signs in with AppHost.browsing, waits for the guide, then opens
 * Settings from the sidebar. The helpers custom, back and pin reach into dialog views and send
 * remote keys, so each dialog must be answered in the order the app shows it.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The settings drawer and viewer profiles, opened from the TV sidebar. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfilesSettingsTest {
    /**
     * Labels of the drawer's root entries, clicked in order by the first test. Each must open a
     * page other than "Settings", and one Back must return from it, so a root entry left out of
     * this list goes unchecked.
     */
    static final String[] PAGES = {"General", "Playback", "Playlists", "EPG", "Channel management", "Library preparation",
            "Viewing history", "Parental controls", "Saved login", "Fix playback", "Service connection", "App updates", "About"};

    /**
     * Runs before every test; each test then builds its own activity.
     */
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    /**
     * Visits every page in PAGES and returns with Back. It then picks the second theme under
     * Appearance > Background and checks that the choice is saved under "backgroundTheme" and
     * applied to the activity's theme and background, the guide's BACK colour and the drawer's
     * PANEL colour.
     */
    @Test public void settingsDrawerPagesOpenAndAppearanceChangesTheTheme() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        // The guide must exist before Settings opens, because the theme check later reads
        // tv.guide.BACK.
        AppHost.await("the live guide", () -> tv.guide != null);
        SectionsTest.sidebar(tv, SidebarLayout.SETTINGS);
        SettingsDrawer drawer = tv.settingsDialog;
        assertTrue(drawer.isShowing());
        assertEquals("Settings", drawer.page);
        for (String page : PAGES) {
            SectionsTest.click(drawer.body, page);
            // The page label doubles as the assertion message, so a failure names the page that
            // did not open.
            assertNotEquals(page, "Settings", drawer.page);
            back(drawer);
            assertEquals(page, "Settings", drawer.page);
        }
        SectionsTest.click(drawer.body, "Appearance");
        SectionsTest.click(drawer.body, "Background");
        assertEquals("Background", drawer.page);
        // Index 0 is the theme a fresh profile gets, as profileSwitchBringsItsOwnTheme asserts, so
        // picking index 1 makes the change visible.
        Appearance.Theme black = Appearance.THEMES[1];
        // The theme entry is found by its label resource text, not by its id.
        SectionsTest.click(drawer.body, tv.getString(black.label));
        // The "" default makes a missing key fail the comparison instead of returning null.
        assertEquals(black.id, tv.prefs.getString("backgroundTheme", ""));
        assertSame(black, tv.theme);
        assertEquals(black.background, tv.bg);
        assertEquals(black.background, tv.guide.BACK);
        assertEquals(black.panel, drawer.PANEL);
    }

    /**
     * Creates a child profile named Robin and allows one Movies category. It switches to Robin and
     * checks that Home, Movies and TV show only what that category holds, then returns to
     * "Everyone" through the PIN gate.
     */
    @Test public void childProfileWithPinLimitsTheSections() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        // Also waits for the Movies catalogue, so the child's Home lanes can be checked against
        // it.
        AppHost.await("the live guide and warmed sections", () -> tv.guide != null && tv.catalogs.containsKey("Movies"));
        SectionsTest.sidebar(tv, SidebarLayout.SETTINGS);
        SettingsDrawer drawer = tv.settingsDialog;
        SectionsTest.click(drawer.body, "Profiles");
        SectionsTest.click(drawer.body, "Add profile");
        AlertDialog add = AppHost.dialog();
        // The add-profile form's first child is the name field and its second is the child
        // checkbox; the casts fail if that order changes.
        LinearLayout form = (LinearLayout) custom(add);
        ((EditText) form.getChildAt(0)).setText("Robin");
        ((CheckBox) form.getChildAt(1)).setChecked(true);
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        // A child profile needs the parental PIN first.
        pin("1234", "1234");
        // Once the PIN is saved, the drawer lands on the new profile's own page, titled with its
        // name.
        assertEquals("Robin", drawer.page);
        SectionsTest.click(drawer.body, "Allowed Movies");
        AlertDialog groups = AppHost.dialog();
        // Ticks item 3 of the category list; the later asserts expect it to hold only "The Kite
        // Festival", so the category order ties to this index.
        shadowOf(groups).clickOnItem(3);
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        // Two Backs are needed here to reach the Profiles list, which the next assert pins.
        back(drawer);
        back(drawer);
        assertEquals("Profiles", drawer.page);
        SectionsTest.click(drawer.body, "Robin");
        // Choosing the profile switches to it and closes the drawer.
        assertTrue(tv.profiles.child());
        assertFalse(drawer.isShowing());
        // The new profile opens on Home, whose lanes hold only the allowed category.
        AppHost.await("the child's Home", () -> SectionsTest.lanes(tv).contains("Recently added movies"));
        // singletonList equality proves there is exactly one lane, not just that the expected one
        // exists.
        assertEquals(java.util.Collections.singletonList("Recently added movies"), SectionsTest.lanes(tv));
        assertEquals("The Kite Festival", SectionsTest.lane((HomeScreen) tv.current(), "Recently added movies").cards.get(0).item.optString("name"));
        assertEquals(1, SectionsTest.lane((HomeScreen) tv.current(), "Recently added movies").cards.size());
        SectionsTest.sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("the child's movies", () -> tv.library != null && !tv.library.entries.isEmpty());
        assertEquals(java.util.Collections.singletonList("The Kite Festival"), SectionsTest.names(tv.library.entries));
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        SectionsTest.sidebar(tv, SidebarLayout.TV);
        AppHost.await("the child's guide", () -> tv.guide != null);
        // Only a Movies category was allowed, so the child's guide is expected to hold no
        // channels.
        assertTrue(tv.guide.channels.isEmpty());
        // Back to the main profile, behind the PIN.
        SectionsTest.sidebar(tv, SidebarLayout.SETTINGS);
        // The drawer is read again from the activity, because the earlier one closed when the
        // profile switched.
        SettingsDrawer child = tv.settingsDialog;
        SectionsTest.click(child.body, "Profiles");
        SectionsTest.click(child.body, "Everyone");
        // Leaving a child profile asks for the PIN in a dialog whose custom view is a single
        // EditText. The value "1234" matches what pin() set above.
        AlertDialog gate = AppHost.dialog();
        ((EditText) custom(gate)).setText("1234");
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(tv.profiles.child());
        SectionsTest.sidebar(tv, SidebarLayout.MOVIES);
        // More than one movie shows that the category limit is gone for the main profile.
        AppHost.await("all movies", () -> tv.library != null && tv.library.entries.size() > 1);
    }

    /** Each profile keeps its own look: switching re-reads the theme from the new profile's settings. */
    @Test public void profileSwitchBringsItsOwnTheme() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null);
        SectionsTest.sidebar(tv, SidebarLayout.SETTINGS);
        SettingsDrawer drawer = tv.settingsDialog;
        SectionsTest.click(drawer.body, "Appearance");
        SectionsTest.click(drawer.body, "Background");
        Appearance.Theme black = Appearance.THEMES[1];
        // The black theme is chosen on the main profile, before Sam exists.
        SectionsTest.click(drawer.body, tv.getString(black.label));
        back(drawer);
        back(drawer);
        SectionsTest.click(drawer.body, "Profiles");
        SectionsTest.click(drawer.body, "Add profile");
        ((EditText) ((LinearLayout) custom(AppHost.dialog())).getChildAt(0)).setText("Sam");
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        back(drawer);
        back(drawer);
        SectionsTest.click(drawer.body, "Sam");
        assertEquals("Sam", tv.profiles.name());
        // A new profile starts with THEMES[0], showing that the black choice was stored per
        // profile and not for the whole app.
        assertSame(Appearance.THEMES[0], tv.theme);
        assertEquals(Appearance.THEMES[0].background, tv.bg);
        SectionsTest.sidebar(tv, SidebarLayout.SETTINGS);
        SectionsTest.click(tv.settingsDialog.body, "Profiles");
        // Returning to "Everyone" needs no PIN here, because Sam is not a child profile.
        SectionsTest.click(tv.settingsDialog.body, "Everyone");
        // Black is back, so the main profile's setting survived Sam's session.
        assertSame(black, tv.theme);
        assertEquals(black.background, tv.bg);
    }

    /** The view a dialog was given with setView. */
    static View custom(AlertDialog dialog) {
        // android.R.id.custom is the frame an AlertDialog puts setView content into; its first
        // child is the view that was passed in.
        return ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** Back on the drawer, as the remote sends it. */
    static void back(Dialog drawer) {
        // The down and up events share one timestamp and a zero repeat count, the shape of a
        // single press of Back.
        long now = SystemClock.uptimeMillis();
        drawer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        drawer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // Idles the main looper so work posted by the Back handler, such as a page change, runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills both fields of the parental PIN set-up dialog and saves. */
    static void pin(String first, String second) {
        // Takes whatever AppHost.dialog() returns, so this must be called right after the action
        // that opens the PIN set-up dialog.
        AlertDialog dialog = AppHost.dialog();
        LinearLayout box = (LinearLayout) custom(dialog);
        ((EditText) box.getChildAt(0)).setText(first);
        ((EditText) box.getChildAt(1)).setText(second);
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
    }
}
