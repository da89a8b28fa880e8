/*
 * Walks MobileActivity's phone layout by taps: sign-in, sections, search and category narrowing, a
 * rotation that rebuilds the grid, adding to and removing from My list, and series episodes. One
 * long test carries state across its steps, so each step relies on what the previous one left
 * selected or saved. The helpers find the category Spinner and an entry in it, and fire taps on
 * grid cells.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import tv.firstwave.stubs.StandIns;

/** The phone layout, driven by taps. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-port")
public class PhoneTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void tabsSearchAndCategoriesNarrowTheGridThroughRotation() {
        // The controller is kept so the test can deliver a configuration change later.
        ActivityController<MobileActivity> controller = AppHost.controller(MobileActivity.class);
        MobileActivity phone = controller.get();
        AppHost.await("the sign-in form", () -> phone.user != null && phone.remoteConfig.started);
        phone.user.setText(StandIns.USER);
        phone.pass.setText(StandIns.PASSWORD);
        AppHost.click(phone, "Sign in");
        AppHost.await("the channel list", () -> SectionsTest.names(phone.visible).contains("Northwind News"));
        AppHost.click(phone, "Movies");
        AppHost.await("the movie grid", () -> SectionsTest.names(phone.visible).contains("The Glass Harbor"));
        assertEquals(8, phone.visible.size());
        // Typing narrows the grid, and so does a category.
        phone.search.setText("glass");
        SectionsTest.awaitClock("the search match", () -> SectionsTest.names(phone.visible).equals(Arrays.asList("The Glass Harbor")));
        phone.search.setText("");
        // Clearing the search must restore all 8 titles before the category is tested on its own.
        SectionsTest.awaitClock("the whole grid", () -> phone.visible.size() == 8);
        Spinner picker = spinner(phone);
        picker.setSelection(label(picker, "Comedy"));
        AppHost.await("the comedy grid", () -> SectionsTest.names(phone.visible).equals(Arrays.asList("A Very Long Lunch", "Bicycle Thieves of Brighton")));
        // Turning the phone keeps the category and rebuilds the grid for the new width.
        GridView before = phone.grid;
        assertEquals(2, before.getNumColumns());
        // The window takes its new size first; the activity then hears of the change.
        RuntimeEnvironment.setQualifiers("+land");
        ShadowViewRootImpl window = Shadow.extract(phone.getWindow().getDecorView().getViewRootImpl());
        window.callDispatchResized();
        // Waits for the wider window before the activity hears of the change, so the grid it
        // rebuilds sees the new size.
        SectionsTest.awaitClock("the turned window", () -> phone.getWindow().getDecorView().getWidth() > 800);
        controller.configurationChange();
        // The grid must be a new GridView instance, not the old one with its columns changed: 4
        // columns in landscape against 2 in portrait.
        SectionsTest.awaitClock("the wider grid", () -> phone.grid != before && phone.grid.getNumColumns() == 4);
        assertEquals("Comedy", spinner(phone).getSelectedItem());
        // The Comedy filter survives the rotation and still shows its two titles.
        assertEquals(2, phone.visible.size());
        // A tap opens the details dialog, whose Save puts the title in My list.
        tap(phone, 0);
        // The neutral button is the dialog's Save; idling runs the work it posts before My list
        // opens.
        AppHost.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.click(phone, "My list");
        AppHost.await("My list", () -> SectionsTest.names(phone.visible).equals(Arrays.asList("A Very Long Lunch")));
        // Holding a title offers to remove it.
        phone.grid.getOnItemLongClickListener().onItemLongClick(phone.grid, null, 0, 0);
        SectionsTest.choose("Remove from My list");
        AppHost.await("the empty list", () -> phone.visible.isEmpty());
        assertFalse(phone.favorites.contains(phone.account() + ":vod:1003"));
        // A series opened from low in My list starts its episodes at the top.
        for (String section : new String[]{"Movies", "Shows"}) {
            AppHost.click(phone, section);
            AppHost.await("the " + section + " grid", () -> phone.visible.size() == (section.equals("Shows") ? 3 : 2));
            for (JSONObject item : phone.visible) phone.favorite(item);
        }
        AppHost.click(phone, "My list");
        AppHost.await("the full list", () -> phone.visible.size() == 5);
        int show = SectionsTest.names(phone.visible).indexOf("Signal Station");
        // Scrolls to the fifth cell first, so a first visible position of 0 afterwards shows the
        // episodes start at the top rather than where My list was.
        phone.grid.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        tap(phone, show);
        // My list also has five entries, so currentSeries is what shows the episodes have taken
        // its place.
        AppHost.await("the episodes", () -> phone.currentSeries != null && phone.visible.size() == 5);
        assertEquals(0, phone.grid.getFirstVisiblePosition());
    }

    /**
     * Returns the first Spinner among the direct children of the view tagged mobile-categories,
     * and fails the test if there is none.
     */
    static Spinner spinner(MobileActivity phone) {
        android.view.ViewGroup picker = phone.mobileBody.findViewWithTag("mobile-categories");
        for (int i = 0; i < picker.getChildCount(); i++) if (picker.getChildAt(i) instanceof Spinner) return (Spinner) picker.getChildAt(i);
        throw new AssertionError("No category picker");
    }

    /**
     * Items are compared with equals, so only String items can match.
     */
    static int label(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) return i;
        throw new AssertionError("No category " + value);
    }

    /** A tap on a grid cell. */
    static void tap(MobileActivity phone, int position) {
        GridView grid = phone.grid;
        // The cell view comes straight from the adapter, and the position doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Idling lets the click's posted work finish before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
