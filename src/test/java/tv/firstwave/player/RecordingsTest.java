/*
 * Exercises recording under Robolectric. Record now starts RecordingService with the channel's
 * stream URL, and the recordings list shows the recording running and then finished, plays the
 * file and deletes it. A scheduled recording's alarm starts the service and marks its row, and
 * launching the app settles stale schedule rows and re-arms future ones. Schedules live in
 * RecordingSchedule as a JSON array of rows with id, status, url, start and end. Because the clock
 * cannot be moved, the tests edit those rows and fire alarms by hand, drive the service through a
 * ServiceController, and advance the list's one-second polling with polled.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.firstwave.stubs.StandIns;

/** Record now, scheduled recordings started by their alarm, and the recordings list. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecordingsTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void recordNowSavesTheStreamAndTheListPlaysStopsAndDeletesIt() throws Exception {
        StandIns.liveSeconds(120);
        MainActivity tv = guide();
        // The menu key opens the channel's options dialog, which tap then searches for "Record
        // now"; item 0 of the next list is picked before confirming.
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        tap(ShadowDialog.getLatestDialog(), "Record now");
        shadowOf(AppHost.dialog()).clickOnItem(0);
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        // Robolectric records startService calls instead of running them, so the intent is taken
        // from the shadow application and the service is built from it by hand.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(StandIns.PROVIDER + "/live/demo1/secret1/101.ts", start.getStringExtra("url"));
        // Passes start id 1; the later stop request is delivered with id 2.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        File[] video = new File[1];
        // 188 bytes is the MPEG transport stream packet size, so this waits for more than 100
        // whole packets. The one-element array lets the lambda hand back the file it found.
        AppHost.await("packets in the recording", () -> (video[0] = video(tv)) != null && video[0].length() > 188 * 100);

        AppHost.sidebar(tv, SidebarLayout.RECORDINGS);
        Dialog list = tv.settingsDialog;
        // The entry text joins the title and status with a newline, so "Northwind News\nRecording"
        // matches the row only while it is running.
        polled("the running recording listed", () -> AppHost.find(list.getWindow().getDecorView(), "Stop current recording") != null
                && AppHost.find(list.getWindow().getDecorView(), "Northwind News\nRecording") != null);
        tap(list, "Stop current recording");
        // Confirms the stop. The start-service request this produces goes to the same service
        // instance with start id 2.
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        service.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        polled("the finished recording listed", () -> AppHost.find(list.getWindow().getDecorView(), "Northwind News\nFinished") != null);
        // Reads the first five packets (5 × 188 = 940 bytes) and checks that each begins with the
        // 0x47 sync byte, showing the file is packet-aligned from its start.
        try (InputStream in = new FileInputStream(video[0])) {
            byte[] packets = new byte[940];
            assertEquals(940, in.read(packets));
            for (int i = 0; i < 940; i += 188) assertEquals(0x47, packets[i]);
        }

        tap(list, "Northwind News");
        polled("Play recording", () -> AppHost.find(list.getWindow().getDecorView(), "Play recording") != null);
        tap(list, "Play recording");
        assertTrue(tv.playing);
        // Playback of a recording takes the file's URI as its direct_url.
        assertEquals(Uri.fromFile(video[0]).toString(), tv.playingItem.getString("direct_url"));
        // Presses Back up to three times and stops as soon as playback ends.
        for (int i = 0; i < 3 && tv.playing; i++) AppHost.key(tv, KeyEvent.KEYCODE_BACK);
        assertFalse(tv.playing);

        AppHost.sidebar(tv, SidebarLayout.RECORDINGS);
        Dialog again = tv.settingsDialog;
        polled("the recording listed", () -> AppHost.find(again.getWindow().getDecorView(), "Northwind News\nFinished") != null);
        tap(again, "Northwind News");
        polled("Delete recording", () -> AppHost.find(again.getWindow().getDecorView(), "Delete recording") != null);
        tap(again, "Delete recording");
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting removes the .ts file itself, not only the list entry.
        assertFalse(video[0].exists());
        polled("the empty list", () -> AppHost.find(again.getWindow().getDecorView(), "No recordings yet") != null);
    }

    @Test public void scheduledRecordingStartsFromItsAlarm() throws Exception {
        // Lets the shadow alarm manager accept exact alarms, so scheduling is not refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity tv = guide();
        // Steps right through at most four programmes until one starts more than a minute from
        // now, so the alarm lies in the future.
        for (int i = 0; i < 4 && (tv.guide.selectedProgram() == null
                || tv.guide.selectedProgram().start < System.currentTimeMillis() + 60_000); i++)
            AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        GuideProgram programme = tv.guide.selectedProgram();
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        tap(ShadowDialog.getLatestDialog(), "Schedule recording");
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The alarm triggers exactly at the programme's start.
        assertEquals(programme.start, alarm.triggerAtTime);

        // The app's clock cannot be moved, so the scheduled programme moves to now: it has just started.
        RecordingSchedule schedule = new RecordingSchedule(app());
        JSONArray rows = schedule.read();
        long now = System.currentTimeMillis();
        // Row 0 is the only schedule row, as the single alarm shows; its window becomes now to ten
        // minutes from now.
        rows.getJSONObject(0).put("start", now).put("end", now + 600_000);
        schedule.save(rows);
        // Sends the alarm's pending intent, and idling lets its receiver run before the checks.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(RecordingService.START, start.getAction());
        // The start intent carries the schedule row's id, linking the recording back to its row.
        assertEquals(rows.getJSONObject(0).getString("id"), start.getStringExtra("schedule"));
        assertEquals(StandIns.PROVIDER + "/live/demo1/secret1/101.ts", start.getStringExtra("url"));
        // Firing the alarm moves the row to "Starting".
        assertEquals("Starting", schedule.read().getJSONObject(0).getString("status"));
    }

    /** Rows left behind when the device stopped are settled, and future ones re-armed, as the app starts. */
    @Test public void startingTheAppSettlesSchedulesLeftBehind() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        RecordingSchedule schedule = new RecordingSchedule(app());
        long now = System.currentTimeMillis();
        // Three rows: one mid-recording (began ten minutes ago, ends in ten), one an hour ahead,
        // and one whose window ended an hour ago.
        schedule.save(new JSONArray()
                .put(row("11111111-1111-1111-1111-111111111111", "Recording", now - 600_000, now + 600_000))
                .put(row("22222222-2222-2222-2222-222222222222", "Scheduled", now + 3_600_000, now + 5_400_000))
                .put(row("33333333-3333-3333-3333-333333333333", "Scheduled", now - 7_200_000, now - 3_600_000)));
        AppHost.launch(MainActivity.class);
        JSONArray rows = schedule.read();
        // A row left "Recording" becomes "Interrupted", a past "Scheduled" row becomes "Missed",
        // and the future row keeps its status.
        assertEquals("Interrupted", rows.getJSONObject(0).getString("status"));
        assertEquals("Scheduled", rows.getJSONObject(1).getString("status"));
        assertEquals("Missed", rows.getJSONObject(2).getString("status"));
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // Only the future row gets an alarm, set at its start one hour ahead.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 3_600_000, alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    /**
     * Builds a schedule row with id, status, url, start and end, plus a fixed owner and name that
     * the tests do not check.
     */
    static JSONObject row(String id, String status, long start, long end) throws Exception {
        return new JSONObject().put("id", id).put("owner", "someone").put("name", "Programme").put("status", status)
                .put("url", StandIns.PROVIDER + "/live/demo1/secret1/101.ts").put("start", start).put("end", end);
    }

    /** Signed in, on the first channel's row of the guide with its programmes shown. */
    static MainActivity guide() {
        MainActivity tv = AppHost.browsing(MainActivity.class);
        AppHost.await("the guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.await("the channel's programmes", () -> tv.guide.programs(tv.guide.selected()) != null
                && !tv.guide.programs(tv.guide.selected()).isEmpty());
        return tv;
    }

    /** As AppHost.await, with the main looper's clock moving on, so the list's one-second polls run. */
    static void polled(String what, BooleanSupplier done) {
        AppHost.await(what, () -> {
            // Each try moves the looper clock 250 ms, so four tries span one of the list's
            // one-second polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    static File video(MainActivity tv) {
        // Takes the first .ts file in the store's directory. listFiles returns null if the
        // directory does not exist, and that counts as no recording yet.
        File[] files = new RecordingStore(tv).directory.listFiles((dir, name) -> name.endsWith(".ts"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * The application, whose shadow records started services and whose alarm manager holds the
     * scheduled alarms.
     */
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void tap(Dialog dialog, String text) {
        View view = AppHost.find(dialog.getWindow().getDecorView(), text);
        // The failure message lists every text on screen, so a changed label shows what the dialog
        // held instead.
        if (view == null) throw new AssertionError("Nothing shows " + text + " in " + AppHost.texts(dialog.getWindow().getDecorView()));
        view.performClick();
        // Idles so the click's posted work finishes before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
