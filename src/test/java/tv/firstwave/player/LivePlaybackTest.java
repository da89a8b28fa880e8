package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.util.List;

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

/** Live TV through the guide as the remote drives it: tuning, full screen, channel menu, catch-up, multiview. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LivePlaybackTest {
    static final String STREAMS = "provider.example:8080 /live/demo1/secret1/";
    MainActivity tv;
    LiveGuide guide;

    @Before public void standIns() throws Exception {
        AppHost.standIns();
        AppHost.audioDecoder();
        tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the live guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        guide = tv.guide;
    }

    @After public void close() { if (tv != null) AppHost.close(tv); }

    void press(int... codes) { for (int code : codes) AppHost.press(tv.getWindow(), code); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String title(AlertDialog dialog) { return shadowOf(dialog).getTitle().toString(); }

    /** Right into the channel rows, OK on the first channel, until its stream plays. */
    void tuneFirstChannel() {
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.awaitPlayback("channel 101 to play", () -> guide.ready && guide.tuned.equals("101"));
    }

    void fullScreen() {
        tuneFirstChannel();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(guide.full);
    }

    static boolean requested(String fragment) {
        for (String line : StandIns.requests()) if (line.contains(fragment)) return true;
        return false;
    }

    @Test public void guideTunesTheChannelMarksItAndStepsToTheNext() {
        tuneFirstChannel();
        assertTrue(requested(STREAMS + "101.m3u8"));
        assertEquals("101", tv.recentChannels().get(0));
        // Up from the first row to the star, OK marks the channel a favourite.
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.prefs.getStringSet("favorites", null).contains(tv.key(guide.selected())));
        // Back to the row; OK on the playing channel goes full screen, where channel keys step.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(guide.full);
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("102", guide.tuned);
        AppHost.awaitPlayback("channel 102 to play", () -> guide.ready);
        assertTrue(requested(STREAMS + "102.m3u8"));
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("101", guide.tuned);
        assertTrue(guide.full);
        // OK shows the info bar; Play/Pause still reaches the guide.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(guide.overlay);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(guide.preview.getPlayWhenReady());
        // Restored with "Turn on last channel on app start", the session keeps the channel it
        // tunes from the saved catalogue when the downloaded one follows.
        tv.prefs.edit().putBoolean("startLastChannel", true).commit();
        AppHost.close(tv);
        StandIns.clearRequests();
        tv = AppHost.launch(MainActivity.class);
        AppHost.await("the downloaded channels", () -> requested("action=get_live_streams")
                && tv.guide != null && !tv.catalogLoader.loads.containsKey("TV"));
        AppHost.awaitPlayback("the last channel to play", () -> tv.guide.ready && tv.guide.tuned.equals("101"));
    }

    @Test public void failingPlaylistFallsBackToTheTransportStream() {
        StandIns.failPaths(404, "101.m3u8");
        tuneFirstChannel();
        assertTrue(requested(STREAMS + "101.m3u8"));
        assertTrue(requested(STREAMS + "101.ts"));
        assertTrue(guide.triedTransportStream);
    }

    @Test public void fullScreenDeckOpensThePickerAudioAndPictureSize() {
        fullScreen();
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(guide.chrome.expanded);
        // Down from the channel cards to the tools: "TV guide" opens the picker.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        LiveChannelGuide picker = guide.chrome.picker;
        assertNotNull(picker);
        assertEquals(8, picker.matches.size());
        // The picker's channel list starts on the first channel: down to Harbor 24, OK.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(guide.chrome.picker);
        assertEquals("102", guide.tuned);
        AppHost.awaitPlayback("channel 102 to play", () -> guide.ready);
        assertTrue(guide.full);
        // The deck's tools again: "Audio" lists the channel's audio track; Back closes the list.
        press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Live TV audio", title(dialog()));
        assertEquals(2, dialog().getListView().getCount());
        AppHost.press(dialog().getWindow(), KeyEvent.KEYCODE_BACK);
        // Two further right, "Picture": Zoom reaches the live video.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Live TV picture size", title(dialog()));
        AppHost.press(dialog().getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.press(dialog().getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.press(dialog().getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(4, tv.prefs.getInt("livePictureMode", 0));
        assertEquals(4, guide.video.getResizeMode());
    }

    @Test public void channelMenuOffersTheChannelActionsAndManagesTheChannel() {
        // On the first channel's next listing, which is still to come and so can be scheduled.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.await("the first channel's guide", () -> guide.selectedProgram() != null);
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MENU);
        ChannelMenu menu = guide.channelMenu;
        assertNotNull(menu);
        List<String> labels = AppHost.texts(menu.panel);
        for (String action : new String[] {"Manage channel", "Catch-up TV", "Record now", "Schedule recording",
                "Program options", "Open in external player"})
            assertTrue(action + " in " + labels, labels.contains(action));
        // OK on the first action, "Manage channel", then on its first, "Hide channel".
        AppHost.press(menu.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(guide.channelMenu);
        assertEquals("Northwind News", title(dialog()));
        AppHost.press(dialog().getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.channelControls.values("hidden").contains("101"));
        for (JSONObject channel : tv.guide.channels) assertTrue(!tv.guide.id(channel).equals("101"));
    }

    @Test public void catchUpPlaysThePastProgrammeFromTheArchive() throws Exception {
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MENU);
        AppHost.press(guide.channelMenu.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.press(guide.channelMenu.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.await("the catch-up days", () -> dialog().getListView() != null);
        // The newest day, its newest programme, then right to "Play catch-up".
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER})
            AppHost.press(dialog().getWindow(), code);
        assertTrue(tv.playing);
        String url = tv.playingItem.getString("direct_url");
        assertTrue(url, url.matches("http://provider\\.example:8080/timeshift/demo1/secret1/30/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts"));
        AppHost.awaitPlayback("the catch-up programme to play", () -> tv.playbackReady);
        assertTrue(requested("provider.example:8080 " + url.substring(StandIns.PROVIDER.length())));
        // "Watch channel" from a saved programme stops the catch-up before it tunes the channel.
        SavedPrograms.watch(tv, new JSONObject().put("stream_id", "102").put("channel", "Harbor 24"));
        assertFalse(tv.playing);
        assertNull(tv.player);
        AppHost.awaitPlayback("channel 102 to play", () -> guide.ready && guide.tuned.equals("102") && guide.full);
    }

    @Test public void multiviewAddsASecondScreen() {
        fullScreen();
        // The deck's "Multiview" tool, right of "TV guide".
        press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        Multiview multiview = guide.multiview;
        assertNotNull(multiview);
        // Menu opens the screen options; OK on "Add screen" lists the channels; OK on the first free one.
        press(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(multiview.adding);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, multiview.screenOrder.size());
        String second = guide.id(multiview.panes.get(multiview.screenOrder.get(1)).channel);
        AppHost.awaitPlayback("the second screen's stream", () -> requested(STREAMS + second + ".m3u8"));
        assertTrue(AppHost.shows(tv, "2 / 4 screens"));
    }
}
