package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.firstwave.stubs.StandIns;

/** The TV layout's sections, driven by remote keys against the stand-in provider; the helpers serve the other TV tests too. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SectionsTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void sectionsLoadFromNetworkMemoryAndDiskAndRefresh() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        assertTrue(names(tv.guide.channels).contains("Northwind News"));
        // The guide was loaded from the network, shown by the get_live_streams request in the log.
        assertTrue(requested("action=get_live_streams"));
        // The other sections are warmed in the background, so Movies opens from memory.
        AppHost.await("the warmed sections", () -> tv.catalogs.containsKey("Movies") && tv.catalogs.containsKey("Shows"));
        // The log is cleared here, so the assertion below proves that opening Movies sent no
        // get_vod_streams request.
        StandIns.clearRequests();
        sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("the movie library", () -> tv.library != null && !tv.library.entries.isEmpty());
        assertTrue(names(tv.library.entries).contains("The Glass Harbor"));
        assertFalse(requested("action=get_vod_streams"));
        // Refresh playlist downloads the section again.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        choose("Refresh playlist");
        AppHost.await("the refreshed movies", () -> requested("action=get_vod_streams") && tv.library != null && !tv.library.entries.isEmpty());
        // A refresh that fails shows the films already there again, with a notice.
        StandIns.failPaths("get_vod_streams");
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        choose("Refresh playlist");
        AppHost.await("the kept movies", () -> tv.library != null && !tv.library.entries.isEmpty());
        // The kept entries and this toast together show the fallback to the saved library.
        assertEquals("Showing saved library. Refresh could not finish.", ShadowToast.getTextOfLatestToast());
        // A later start shows the saved catalogue from disk while the provider fails.
        StandIns.failPaths("get_live_streams");
        MainActivity again = AppHost.signedIn(MainActivity.class);
        AppHost.await("the guide from disk", () -> again.guide != null && !again.guide.channels.isEmpty());
        assertTrue(names(again.guide.channels).contains("Harbor 24"));
    }

    @Test public void homeLanesFillAfterWatchingAndFavouriting() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        // OK on the first row plays that channel. The id is read from the same row.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        String watched = tv.guide.id(tv.guide.channels.get(0));
        // The clock has to move for the player's threads to run, and the channel is recorded only
        // once it plays.
        awaitClock("the channel to play", () -> tv.recentChannels().contains(watched));
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("the movie library", () -> tv.library != null && !tv.library.entries.isEmpty());
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        choose("Add to My list");
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        // Home gets every section's lanes on a low-memory device too.
        shadowOf(tv.getSystemService(android.app.ActivityManager.class)).setIsLowRamDevice(true);
        sidebar(tv, SidebarLayout.HOME);
        AppHost.await("the Home lanes", () -> lanes(tv).contains("My movies and shows") && lanes(tv).contains("Recently watched channels"));
        HomeScreen home = (HomeScreen) tv.current();
        assertEquals("The Glass Harbor", lane(home, "My movies and shows").cards.get(0).item.optString("name"));
        assertEquals(watched, lane(home, "Recently watched channels").cards.get(0).item.optString("stream_id"));
        // The lane menu removes the movie from My list and the lane goes.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        // This loop moves down until the favourites lane is in focus. It is capped at the number
        // of lanes, so a missing lane cannot make it run forever.
        for (int i = 0; !home.lanes.get(home.row).title.equals("My movies and shows") && i < home.lanes.size(); i++) AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        choose("Remove from My list");
        // The movie was the only entry in My list, so removing it removes the whole lane.
        AppHost.await("the lane to go", () -> !lanes(tv).contains("My movies and shows"));
    }

    @Test public void libraryDetailsSortAndEpisodes() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null);
        sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("the movie library", () -> tv.library != null && !tv.library.entries.isEmpty());
        // With the default order, The Glass Harbor comes first.
        assertEquals("The Glass Harbor", tv.library.entries.get(0).optString("name"));
        // Up from the first row reaches the toolbar; its second button opens Sorting.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_UP);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        // This picks the Sorting dialog's second label. After it, A Very Long Lunch comes first,
        // so the grid reordered in place.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ShowOrder.LABELS[1]);
        assertEquals("A Very Long Lunch", tv.library.entries.get(0).optString("name"));
        // Down goes from the toolbar back to the grid. The log is cleared so the details request
        // can be told apart from earlier ones.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        StandIns.clearRequests();
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, tv.library.mode);
        assertEquals("The Glass Harbor", tv.library.selected().optString("name"));
        AppHost.await("the movie details", () -> tv.library.info().optString("director").equals("Mara Lindqvist"));
        // The details came from get_vod_info for the selected movie's id.
        assertTrue(requested("action=get_vod_info&vod_id=1001"));
        // Back to the grid and the sidebar, then a show's episodes.
        AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        sidebar(tv, SidebarLayout.SHOWS);
        AppHost.await("the show library", () -> tv.library != null && tv.library.series && !tv.library.entries.isEmpty());
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        // On a show, Down from the details is expected to reach mode 2, the episode view, with two
        // seasons.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        VodLibrary shows = tv.library;
        assertEquals(2, shows.mode);
        AppHost.await("the episodes", () -> shows.seasons.size() == 2 && !shows.episodeList.isEmpty());
        assertEquals("Signal Station", shows.selected().optString("name"));
        assertTrue(requested("action=get_series_info&series_id=2001"));
        assertEquals("First Contact", shows.episodeList.get(0).optString("title"));
        // A further Down changes the first episode title. The episode list follows whichever
        // season has focus.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Return Signal", shows.episodeList.get(0).optString("title"));
        // Refresh details while the detail requests are at their limit, then another season.
        for (int i = 0; i < 4; i++) shows.pending.add("busy" + i);
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        choose("Refresh details");
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_UP);
        // Up returns to the first season, and the test expects its episode list to be empty at
        // this point.
        assertEquals(0, shows.seasonIndex);
        assertTrue(shows.episodeList.isEmpty());
    }

    // ---- helpers ----

    /** As AppHost.await, but the app's clock moves on too, so the players' own threads run. */
    static void awaitClock(String what, BooleanSupplier done) {
        // The 30-second limit is measured in real time, not in the looper's virtual time.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            // Each pass moves the looper's clock 20 ms and runs the tasks that fall due. The real
            // 10 ms sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // An interrupt becomes a test failure instead of a silent early return.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Moves to the sidebar of the section on screen and opens one of its entries with OK. */
    static void sidebar(MainActivity tv, int target) {
        View view = tv.current();
        // The current view is read again after each Left, because moving focus can change which
        // view is on screen. At most 20 presses are tried.
        for (int i = 0; zone(view) > 0; i++, view = tv.current()) {
            if (i == 20) throw new AssertionError("The sidebar cannot be reached");
            AppHost.key(tv, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        // Trace: with nav at 0 and the target at 2, two Downs are sent. A nav above the target
        // sends Ups instead. The view is not read again here, so the sidebar's own index must
        // track the moves.
        for (int i = 0; nav(view) != target; i++) {
            if (i == 20) throw new AssertionError("The sidebar does not move");
            AppHost.key(tv, nav(view) < target ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static int zone(View view) {
        if (view instanceof LiveGuide) return ((LiveGuide) view).zone;
        if (view instanceof VodLibrary) return ((VodLibrary) view).zone;
        if (view instanceof HomeScreen) return ((HomeScreen) view).zone;
        // Any view that is not one of the three named types is cast to LibraryShell, and a view of
        // another kind throws ClassCastException.
        return ((LibraryShell) view).zone;
    }

    static int nav(View view) {
        if (view instanceof LiveGuide) return ((LiveGuide) view).navIndex;
        if (view instanceof VodLibrary) return ((VodLibrary) view).navIndex;
        // Each screen type keeps its sidebar index under its own field name, so each type is read
        // separately.
        if (view instanceof HomeScreen) return ((HomeScreen) view).nav;
        return ((LibraryShell) view).nav;
    }

    /** Picks an entry of the list dialog on top by its label. */
    static void choose(String label) {
        // This works on whichever dialog AppHost.dialog returns as the one on top.
        AlertDialog dialog = AppHost.dialog();
        android.widget.ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                // Idling runs the work the item click posted before the caller continues.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("No entry " + label);
    }

    static void click(View root, String label) {
        // A label only has to appear inside a button's text. The first match in depth-first order
        // wins.
        for (Button button : buttons(root)) if (button.getText().toString().contains(label)) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("No button " + label);
    }

    static List<Button> buttons(View view) {
        List<Button> result = new ArrayList<>();
        if (view instanceof Button) result.add((Button) view);
        // The view itself is checked before its children, so buttons come out in layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    static List<String> lanes(MainActivity tv) {
        List<String> titles = new ArrayList<>();
        // If Home is not on screen the list is empty, so a wait on a lane title keeps polling
        // until Home appears.
        if (tv.current() instanceof HomeScreen) for (HomeCatalog.Lane lane : ((HomeScreen) tv.current()).lanes) titles.add(lane.title);
        return titles;
    }

    static HomeCatalog.Lane lane(HomeScreen home, String title) {
        for (HomeCatalog.Lane lane : home.lanes) if (lane.title.equals(title)) return lane;
        throw new AssertionError("No lane " + title);
    }

    static List<String> names(List<JSONObject> items) {
        List<String> result = new ArrayList<>();
        // optString yields an empty string for an item without a name.
        for (JSONObject item : items) result.add(item.optString("name"));
        return result;
    }

    static boolean requested(String fragment) {
        // Fragments are matched as substrings of any logged request, so a query fragment such as
        // "action=get_vod_info&vod_id=1001" matches whatever else the line holds.
        for (String line : StandIns.requests()) if (line.contains(fragment)) return true;
        return false;
    }
}
