/*
 * Tests prepared browsing. prepared signs in, accepts the library preparation offer, waits for it
 * to finish, accepts the next prompt and returns once the live guide has channels. One test checks
 * that the Movies and Shows pages come from the prepared catalogue and survive a sort change made
 * mid-load. The other makes that catalogue fail, then checks the fallback to the provider and the
 * pause on further calls.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import tv.firstwave.stubs.StandIns;

/** Library preparation offered before the first library, and prepared browsing once opted in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PreparationTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void optingInFillsAMoviesPageFromPreparedBrowsing() {
        MainActivity tv = prepared();
        AppHost.sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("a prepared Movies page", () -> tv.library != null && tv.library.prepared && !tv.library.entries.isEmpty());
        // Requests are recorded as host, a space, then the path; the provider's VOD list must not
        // be fetched at all.
        assertTrue(StandIns.requests().contains("support.example /apps/api/browse/catalog"));
        assertFalse(StandIns.requests().stream().anyMatch(request -> request.contains("action=get_vod_streams")));
        // A show's seasons change, and its season list opens again, while the page of a newly
        // chosen sort order still loads.
        SectionsTest.sidebar(tv, SidebarLayout.SHOWS);
        AppHost.await("a prepared Shows page", () -> tv.library != null && tv.library.series && tv.library.prepared && !tv.library.entries.isEmpty());
        VodLibrary shows = tv.library;
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.await("the seasons", () -> !shows.seasons.isEmpty());
        // Two tasks on shows.network wait on the latch and keep it busy while the sort change and
        // key presses below happen.
        CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) shows.network.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        SectionsTest.choose("Sorting");
        SectionsTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ShowOrder.LABELS[1]);
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN})
            AppHost.key(tv, key);
        // The mode has already changed before any page arrives.
        assertEquals(2, shows.mode);
        // Releasing the latch lets the held work run; the page must then finish loading and leave
        // a selection.
        hold.countDown();
        AppHost.await("the sorted page", () -> !shows.pageLoading && shows.selected() != null);
    }

    /** When the prepared catalogue fails, the section loads the provider's own list instead. */
    @Test public void failingPreparedBrowsingFallsBackToTheProvider() {
        MainActivity tv = prepared();
        // Only the catalogue path fails; the guide is already up from prepared.
        StandIns.failPaths("/apps/api/browse/catalog");
        AppHost.sidebar(tv, SidebarLayout.MOVIES);
        AppHost.await("the provider's Movies", () -> tv.library != null && !tv.library.prepared && !tv.library.entries.isEmpty());
        assertTrue(StandIns.requests().stream().anyMatch(request -> request.contains("action=get_vod_streams")));
        // A call made during the pause is refused without extending it.
        long pausedUntil = tv.prepared.retryAfter;
        // The call is still refused one minute later, so the pause lasts longer than a minute.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertThrows(IOException.class, () -> tv.prepared.call("catalog", new JSONObject()));
        assertEquals(pausedUntil, tv.prepared.retryAfter);
    }

    /** Signs in, chooses Prepare library, waits for it and starts watching: the guide shows. */
    static MainActivity prepared() {
        MainActivity tv = AppHost.signedIn(MainActivity.class);
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        AppHost.await("the library prepared", () -> !tv.preparation.running);
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        AppHost.await("the guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        return tv;
    }
}
