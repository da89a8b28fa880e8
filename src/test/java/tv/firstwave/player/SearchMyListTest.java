/*
 * Tests global search and My list from the TV sidebar. Typed queries match movies, guide
 * programmes and channels, a blank query leaves no results, and the microphone's speech result
 * comes back as a new query. A movie added to favourites from its details page appears under My
 * movies, and its menu removes it. Search results are read through two parallel lists:
 * resultSections names each result's section, and results holds the JSON item at the same index.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/** Global search and My list, opened from the TV sidebar. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SearchMyListTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void searchFindsMoviesAndProgrammesAndVoice() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null);
        // Programme matches need the full guide, so the test waits for its summary to report a
        // successful update.
        AppHost.await("the full guide", () -> tv.fullEpg.summary().contains("Last successful update"));
        SectionsTest.sidebar(tv, SidebarLayout.SEARCH);
        GlobalSearch search = tv.activeSearch;
        search.input.setText("glass");
        // Searches run on the IME search action, so each query is sent with onEditorAction after
        // setting the text.
        search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.await("the movie match", () -> search.resultSections.contains("Movies"));
        assertEquals("The Glass Harbor", search.results.get(search.resultSections.indexOf("Movies")).optString("name"));
        search.input.setText("Morning Bulletin");
        search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.await("the programme match", () -> search.resultSections.contains("Programs"));
        // The programme match is named after its channel, Northwind News, not after the programme
        // title it matched.
        assertEquals("Northwind News", search.results.get(search.resultSections.indexOf("Programs")).optString("name"));
        // A query of only spaces is expected to leave the results empty.
        search.input.setText("  ");
        search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits a fixed 300 ms, because there is no result to wait for.
        AppHost.settle(300);
        assertTrue(search.results.isEmpty());
        // The microphone asks for speech; its answer comes back under request 92.
        ((ViewGroup) search.screen.getChildAt(0)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult asked = shadowOf((Activity) tv).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(92, asked.requestCode);
        ArrayList<String> words = new ArrayList<>();
        words.add("harbor");
        // Delivers the reply the recognizer would send, with the words in EXTRA_RESULTS; the
        // spoken word becomes the query text.
        shadowOf((Activity) tv).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        AppHost.await("the spoken matches", () -> search.resultSections.contains("Movies") && search.resultSections.contains("TV"));
        assertEquals("harbor", search.input.getText().toString());
        // "harbor" matches both the movie The Glass Harbor and the channel Harbor 24, one in each
        // section.
        assertEquals("Harbor 24", search.results.get(search.resultSections.indexOf("TV")).optString("name"));
    }

    @Test public void myListShowsAFavouriteAndRemovesIt() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null);
        SectionsTest.sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("the movie library", () -> tv.library != null && !tv.library.entries.isEmpty());
        // The details page's third action adds the title to My list.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        // After right and centre open the selected movie's details, two more rights reach the
        // third action.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        // tv.key gives the favourites key of the selected item, which must now be in the
        // "favorites" set.
        String key = tv.key(tv.library.selected());
        assertTrue(tv.prefs.getStringSet("favorites", null).contains(key));
        // Three Backs leave the details page and the library before the sidebar moves to My list.
        AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        SectionsTest.sidebar(tv, SidebarLayout.MY_LIST);
        MyListScreen list = (MyListScreen) tv.libraryShell;
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        // Two downs move to the "My movies" tab; the check goes by the tab's name, not its index.
        assertEquals("My movies", MyListScreen.TABS[list.tab]);
        assertEquals(1, list.entries.size());
        assertEquals("The Glass Harbor", list.entries.get(0).optString("name"));
        // Right moves into the entries, so the menu acts on the favourite.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        SectionsTest.choose("Remove from My List");
        assertTrue(list.entries.isEmpty());
        // Removal updates both the shown entries and the stored favourites set.
        assertFalse(tv.prefs.getStringSet("favorites", null).contains(key));
    }
}
