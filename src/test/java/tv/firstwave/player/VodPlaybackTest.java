package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.firstwave.stubs.StandIns;

/** Movies and episodes from the library as the remote drives them: the player, its sheet, resume, next episode, other apps. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class VodPlaybackTest {
    /**
     * This is the full stream link for the first movie. The external-player intent must carry
     * exactly this link.
     */
    static final String MOVIE = StandIns.PROVIDER + "/movie/demo1/secret1/1001.ts";
    MainActivity tv;
    /**
     * Set only by openFirstTitle, and null until that runs.
     */
    VodLibrary library;

    @Before public void standIns() throws Exception {
        AppHost.standIns();
        AppHost.audioDecoder();
        tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null);
    }

    /**
     * The check for null covers a setup that failed before the activity was assigned.
     */
    @After public void close() { if (tv != null) AppHost.close(tv); }

    /**
     * Key codes go to the activity's window one at a time, in the order given.
     */
    void press(int... codes) { for (int code : codes) AppHost.press(tv.getWindow(), code); }

    /**
     * Whichever alert dialog opened last. The tests call this again after every action instead of
     * keeping the result.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Movies or Shows from the guide's sidebar, right into the grid, OK on the first title. */
    void openFirstTitle(int section) {
        AppHost.sidebar(tv, section);
        AppHost.await("the library", () -> tv.library != null && !tv.library.entries.isEmpty());
        library = tv.library;
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, library.mode);
        // The title counts as ready once its details are stored under the selected item's id.
        AppHost.await("the title's details", () -> library.details.containsKey(library.id(library.selected())));
    }

    /**
     * The key follows the current selection, so it must be read while the movie is still selected.
     */
    String movieKey() { return tv.key(library.selected()); }

    @Test public void movieResumesFromItsSavedPointOffersItsSheetAndSavesOnStop() {
        openFirstTitle(SidebarLayout.MOVIES);
        assertEquals("1001", library.id(library.selected()));
        // One minute is stored with commit, so it is already saved when OK starts playback.
        tv.prefs.edit().putLong("resume:" + movieKey(), 60_000).commit();
        // "Resume" is the first action.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.awaitPlayback("the movie to play", () -> tv.playbackReady);
        assertTrue(StandIns.requests().contains("provider.example:8080 /movie/demo1/secret1/1001.ts"));
        // Playback starts at the saved point or later, not from zero.
        assertTrue(tv.player.getCurrentPosition() >= 60_000);
        // Menu opens the options sheet on "Back"; right along it to "Picture size": Zoom.
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(AppHost.shows(tv, "The Glass Harbor"));
        assertTrue(tv.playerView.findViewById(R.id.vod_options).isShown());
        // Up to eight Rights move along the sheet, stopping early once the picture-size button has
        // focus.
        for (int i = 0; i < 8 && tv.playerView.findFocus().getId() != R.id.vod_size; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Picture size", shadowOf(dialog()).getTitle().toString());
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER})
            AppHost.press(dialog().getWindow(), code);
        // The saved preference and the player view's resize mode must both change, and to the same
        // value.
        assertEquals(4, tv.prefs.getInt("pictureMode", 0));
        assertEquals(4, tv.playerView.getResizeMode());
        // Back closes the sheet, then the controls, then the player, saving the position.
        tv.prefs.edit().remove("resume:" + movieKey()).commit();
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertFalse(tv.playing);
        assertNull(tv.player);
        assertTrue(library.isShown());
        long saved = tv.prefs.getLong("resume:" + movieKey(), 0);
        // Playback started at one minute and stopped within the next minute, so the saved point
        // falls in that range.
        assertTrue("saved " + saved, saved >= 60_000 && saved < 120_000);
        assertEquals(300_000, tv.prefs.getLong("duration:" + movieKey(), 0), 1_000);
    }

    @Test public void endedEpisodeOffersTheNextEpisode() throws Exception {
        openFirstTitle(SidebarLayout.SHOWS);
        AppHost.await("the show's seasons", () -> !library.episodeList.isEmpty());
        JSONObject first = library.episodeItem(library.episodeList.get(0));
        // Two seconds before the end of the first episode.
        tv.prefs.edit().putLong("resume:" + tv.key(first), 178_000).commit();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Signal Station · First Contact", shadowOf(dialog()).getTitle().toString());
        // OK on the first entry of the prompt starts playback.
        AppHost.press(dialog().getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.playing);
        // Looking at the second season in the player's episode row leaves the next episode as it was.
        press(KeyEvent.KEYCODE_MENU);
        tv.playerView.findViewWithTag("episode-season").performClick();
        // The second entry of the season chooser, clicked directly and followed by an idle, so the
        // episode row switches before the end is awaited.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AppHost.awaitPlayback("the episode to end and the next to be offered", () -> library.nextEpisodePrompt != null);
        assertFalse(tv.playing);
        assertTrue(StandIns.requests().contains("provider.example:8080 /series/demo1/secret1/30101.ts"));
        // The first episode is marked watched. The show's continue entry points at the next
        // episode of the same season, not at the season that was on view.
        assertTrue(tv.prefs.getBoolean("watched:" + tv.key(first), false));
        assertEquals("30102", tv.prefs.getString("continueEpisode:" + tv.key(library.selected()), ""));
        assertEquals("Next episode", shadowOf(dialog()).getTitle().toString());
        assertEquals("Night Shift", shadowOf(dialog()).getMessage().toString());
    }

    @Test public void failingStreamShowsThePlaybackProblem() {
        // Movie stream paths now answer 404, while the library and details load as usual.
        StandIns.failPaths(404, "/movie/");
        openFirstTitle(SidebarLayout.MOVIES);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.awaitPlayback("the playback problem", () -> tv.lastPlaybackProblem != null);
        assertEquals("vod", tv.lastPlaybackKind);
        assertEquals(404, tv.lastPlaybackProblem.httpStatus);
        assertEquals("This stream is unavailable", shadowOf(dialog()).getTitle().toString());
        // Its "Back" returns to the library.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(50);
        assertFalse(tv.playing);
        assertTrue(library.isShown());
    }

    @Test public void externalPlayerAndTrailerReceiveTheirLinks() throws Exception {
        // This fakes an installed player app that accepts http video through ACTION_VIEW, so the
        // external-player chooser has one entry to offer.
        ComponentName vlc = new ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity");
        ActivityInfo player = new ActivityInfo();
        player.packageName = vlc.getPackageName();
        player.name = vlc.getClassName();
        player.exported = true;
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = vlc.getPackageName();
        shadowOf(tv.getPackageManager()).addOrUpdateActivity(player);
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addCategory(Intent.CATEGORY_DEFAULT);
        video.addDataScheme("http");
        video.addDataType("video/*");
        shadowOf(tv.getPackageManager()).addIntentFilterForActivity(vlc, video);
        openFirstTitle(SidebarLayout.MOVIES);
        // "Open in external player", then the chooser's "VLC".
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Open in external player", shadowOf(dialog()).getTitle().toString());
        AppHost.press(dialog().getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        // Started intents are queued, so each call takes the next one, and the second call below
        // gets the trailer.
        Intent started = shadowOf(tv).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(vlc, started.getComponent());
        assertEquals(MOVIE, started.getDataString());
        assertEquals("The Glass Harbor", started.getStringExtra("title"));
        // Two further right, past "Add to My list", is "Trailer".
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        started = shadowOf(tv).getNextStartedActivity();
        // The trailer is a plain ACTION_VIEW. Its data must equal the trailer link exactly.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.youtube.com/watch?v=dQw4aB9xYz1", started.getDataString());
    }
}
