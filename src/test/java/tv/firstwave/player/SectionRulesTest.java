package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import tv.firstwave.stubs.StandIns;

/** Rules the sections rest on: item keys, the recent-channel history and a failed section load. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SectionRulesTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    /** Each episode keeps its own resume key; a show is keyed by series_id, the way Home finds it. */
    @Test public void episodesAndShowsHaveTheirOwnKeys() throws Exception {
        MainActivity tv = AppHost.launch(MainActivity.class);
        tv.section = "Shows";
        // The show carries series_id but no id or stream_id. Its key can therefore only come from
        // the series number.
        JSONObject show = new JSONObject().put("series_id", 2001).put("name", "Signal Station").put("category_id", "20");
        String showKey = tv.key(show);
        // The two episodes share _seriesKey and differ only in id and stream_id. Their keys must
        // still differ, and neither may equal the show's key.
        JSONObject first = new JSONObject().put("id", "30101").put("stream_id", "30101").put("_kind", "series").put("_seriesKey", showKey);
        // Copying through toString gives a separate object, so the put calls change only the copy.
        JSONObject second = new JSONObject(first.toString()).put("id", "30102").put("stream_id", "30102");
        // This episode has no id and no _seriesKey. Its key is still expected to end with the kind
        // and stream_id.
        JSONObject phoneEpisode = new JSONObject().put("stream_id", "30103").put("_kind", "series").put("_episode", true);
        assertNotEquals(tv.key(first), tv.key(second));
        assertNotEquals(showKey, tv.key(first));
        assertTrue(tv.key(phoneEpisode).endsWith(":series:30103"));
        // Home's lanes find the favourite show under the same key.
        tv.favorite(show);
        Map<String, JSONArray[]> catalog = new HashMap<>();
        // Shows maps to two arrays: an empty one, and one holding the show. The lane is found from
        // the second.
        catalog.put("Shows", new JSONArray[]{new JSONArray(), new JSONArray().put(show)});
        List<HomeCatalog.Lane> lanes = HomeCatalog.build(tv.account(), catalog, tv.prefs);
        // The first lane must be the favourites lane, and its first card must carry exactly
        // showKey. If episodes and shows shared a key scheme, this card would not be found.
        assertEquals("My movies and shows", lanes.get(0).title);
        assertEquals(showKey, lanes.get(0).cards.get(0).key);
    }

    /** The history keeps the 30 newest channels, newest first, each once. */
    @Test public void recentChannelsKeepThirtyNewestFirst() {
        MainActivity tv = AppHost.launch(MainActivity.class);
        // Trace: after ids 1 to 35 the list is 35 down to 6. Recording "20" moves it to the front
        // without adding a copy. Recording "1" adds a new front entry, which pushes the oldest,
        // "6", out. That leaves 1, 20, 35, 34 … 7.
        for (int id = 1; id <= 35; id++) tv.recordChannel(String.valueOf(id));
        tv.recordChannel("20");
        tv.recordChannel("1");
        List<String> recent = tv.recentChannels();
        assertEquals(30, recent.size());
        // A set of the same size proves that no channel appears twice.
        assertEquals(30, new HashSet<>(recent).size());
        assertEquals(Arrays.asList("1", "20", "35", "34"), recent.subList(0, 4));
        assertEquals("7", recent.get(29));
        assertFalse(recent.contains("6"));
    }

    /** A section whose load fails shows no rows of the section before it, and search does not take them for it. */
    @Test public void failedSectionLoadKeepsNoRowsOfTheLastSection() {
        // Every get_series request fails from the start, so both the background warm-up and the
        // opened Shows section fail.
        StandIns.failPaths("action=get_series");
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null);
        // Movies is opened only after it is warmed, so the library has Movies rows when Shows is
        // chosen.
        AppHost.await("the warmed movies", () -> tv.catalogs.containsKey("Movies"));
        SectionsTest.sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("the movie library", () -> tv.library != null && !tv.library.entries.isEmpty());
        SectionsTest.sidebar(tv, SidebarLayout.SHOWS);
        // loading turning false marks the end of the failed attempt. The notice is read only after
        // that.
        AppHost.await("the failed shows", () -> !tv.loading);
        assertEquals("Could not load library. Check your connection and choose Retry.", tv.libraryShell.notice);
        SectionsTest.sidebar(tv, SidebarLayout.SEARCH);
        GlobalSearch search = tv.activeSearch;
        search.input.setText("glass");
        // Sending IME_ACTION_SEARCH to the field runs the search the same way the keyboard's
        // search key would.
        search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.await("the search", () -> !search.results.isEmpty());
        // Only Movies produces results. The Movies rows that were on screen before are not counted
        // as Shows, and Shows is never cached.
        assertEquals(Collections.singletonList("Movies"), search.resultSections);
        assertFalse(tv.catalogs.containsKey("Shows"));
    }

    /** A show opened from My list lands on its own details, and Back returns to My list. */
    @Test public void myListShowOpensItsDetailsAndBackReturnsThere() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        // Shows must be warmed before it is opened, so the grid fills from memory.
        AppHost.await("the live guide and warmed shows", () -> tv.guide != null && tv.catalogs.containsKey("Shows"));
        SectionsTest.sidebar(tv, SidebarLayout.SHOWS);
        AppHost.await("the show library", () -> tv.library != null && !tv.library.entries.isEmpty());
        // Two presses right move focus from the sidebar into the grid. The name is taken from
        // whichever title is selected after them.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        String name = tv.library.selected().optString("name");
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        SectionsTest.choose("Add to My list");
        SectionsTest.sidebar(tv, SidebarLayout.MY_LIST);
        MyListScreen list = (MyListScreen) tv.libraryShell;
        // Three presses down move the tab selector. The assertion then pins it to "My shows".
        for (int i = 0; i < 3; i++) AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("My shows", MyListScreen.TABS[list.tab]);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        // Mode 1 is the state the library reaches after OK on a title, which is the details view.
        AppHost.await("the show's details", () -> tv.library != null && tv.library.mode == 1);
        assertEquals("Shows", tv.section);
        assertEquals(name, tv.library.selected().optString("name"));
        // The pending series id is expected to be empty once the details are open.
        assertEquals("", tv.pendingSeriesId);
        // A single Back leaves the Shows details for the Favorites section and its My list screen,
        // not for the Shows grid.
        AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        assertEquals("Favorites", tv.section);
        assertTrue(tv.libraryShell instanceof MyListScreen);
    }
}
