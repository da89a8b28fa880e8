/*
 * Sets programme reminders from the guide's channel menu, then fires their alarms by hand. While
 * the activity is resumed, a reminder shows as a "Starting now" dialog. Once the activity is
 * paused or destroyed, it posts a notification whose intent opens My list on its reminders tab.
 * Reminders are a JSON array under "rows" in the "program_reminders" preferences, and each alarm's
 * intent carries a row id as "id"; alarm() matches the two. Because the clock cannot be moved,
 * programmesStart shifts the saved rows so they have just begun, and it must run before an alarm
 * fires.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.firstwave.stubs.StandIns;

/** Programme reminders set in the guide, fired by their alarm, opened from the notification. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemindersTest {
    @Before public void standIns() throws Exception { AppHost.standIns(); }

    @Test public void reminderFiresAsDialogInTheAppAndAsNotificationOutside() throws Exception {
        // The controller is kept so the test can pause the activity and later deliver the
        // notification's intent to it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Passes false, so the login is not remembered; the second test passes true because it
        // needs the session back after the activity is destroyed.
        MainActivity tv = browsing(controller, false);
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        GuideProgram news = remind(tv);
        // DPAD_DOWN moves to the next channel, so the second reminder belongs to a different
        // programme.
        AppHost.key(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        GuideProgram harbor = remind(tv);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The alarm is set for the programme's start, not earlier.
        assertEquals(news.start, alarm(news.title).triggerAtTime);

        programmesStart();
        // Rows are moved before firing, so the programme has already started when the dialog's
        // "Starting now" title is checked.
        alarms().fireAlarm(alarm(news.title));
        AppHost.await("the reminder dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ("Starting now · " + news.title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        // With the activity paused, the next reminder is expected as a notification instead of a
        // dialog.
        controller.pause();
        alarms().fireAlarm(alarm(harbor.title));
        AppHost.settle(200);
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        // The intent saved in the notification's content PendingIntent, delivered below as a new
        // intent to the same activity.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        controller.newIntent(tap).resume();
        MyListScreen list = (MyListScreen) tv.libraryShell;
        // Tab 1 of My list is the reminders tab, and both reminders are listed there.
        assertEquals(1, list.tab);
        assertEquals(2, list.entries.size());
    }

    /** Tapped after the app was closed, the notification starts it afresh: My list opens once the saved login is back. */
    @Test public void notificationOpensRemindersAfterTheAppWasClosed() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        // Passes true to keep the login saved, so the fresh activity can restore the session after
        // the destroy below.
        MainActivity closed = browsing(first, true);
        AppHost.key(closed, KeyEvent.KEYCODE_DPAD_CENTER);
        GuideProgram news = remind(closed);
        // Full teardown, so the later intent starts a new activity instead of reaching this one.
        first.pause().stop().destroy();

        programmesStart();
        alarms().fireAlarm(alarm(news.title));
        AppHost.settle(200);
        Notification posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // setup runs create, start and resume with the notification's intent as the launch intent.
        MainActivity tv = Robolectric.buildActivity(MainActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
        // This test set a single reminder, so exactly one entry is expected.
        AppHost.await("My list on its reminders tab", () -> tv.libraryShell instanceof MyListScreen
                && ((MyListScreen) tv.libraryShell).tab == 1 && ((MyListScreen) tv.libraryShell).entries.size() == 1);
    }

    /** Moves to a programme that starts at least a minute from now and sets its reminder through the channel menu. */
    static GuideProgram remind(MainActivity tv) {
        AppHost.await("the channel's programmes", () -> tv.guide.programs(tv.guide.selected()) != null
                && !tv.guide.programs(tv.guide.selected()).isEmpty());
        // Takes at most four steps right, stopping at the first programme that starts over a
        // minute ahead; the assert below only requires a start in the future.
        for (int i = 0; i < 4 && (tv.guide.selectedProgram() == null
                || tv.guide.selectedProgram().start < System.currentTimeMillis() + 60_000); i++)
            AppHost.key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        GuideProgram program = tv.guide.selectedProgram();
        assertTrue(program.start > System.currentTimeMillis());
        AppHost.key(tv, KeyEvent.KEYCODE_MENU);
        // Menu opens a dialog listing "Program options", which opens a second dialog holding "Set
        // reminder"; confirming it saves the row and arms its alarm.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Program options");
        tap(AppHost.dialog().getWindow().getDecorView(), "Set reminder");
        AppHost.answer(AlertDialog.BUTTON_POSITIVE);
        return program;
    }

    static void tap(View root, String text) {
        View view = AppHost.find(root, text);
        if (view == null) throw new AssertionError("Nothing shows " + text + " in " + AppHost.texts(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The alarm armed for the reminder of the programme with this title. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String title) throws Exception {
        JSONArray rows = new JSONArray(reminders().getString("rows", "[]"));
        // Matches by name first, then by the "id" extra in each alarm's saved intent. If two rows
        // share a title, the first one with a matching alarm wins.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString("name").equals(title))
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
                if (rows.getJSONObject(i).optString("id").equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"))) return alarm;
        // Throws instead of returning null, so a missing alarm fails with the title in the
        // message.
        throw new AssertionError("No alarm for " + title);
    }

    static SharedPreferences reminders() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("program_reminders", 0);
    }

    /** The clock cannot be moved for the app, so the saved programmes move to now instead: they have just started. */
    static void programmesStart() throws Exception {
        JSONArray rows = new JSONArray(reminders().getString("rows", "[]"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Keeps each row's length: a 30-minute programme gets start now − 1 s and end now + 29
            // min 59 s.
            long length = row.getLong("end") - row.getLong("start");
            row.put("start", now - 1000).put("end", now - 1000 + length);
        }
        // commit writes synchronously, so the app reads the moved rows when an alarm fires
        // straight after.
        reminders().edit().putString("rows", rows.toString()).commit();
    }

    static MainActivity browsing(ActivityController<MainActivity> controller, boolean remember) {
        MainActivity tv = controller.setup().get();
        // Waits until the form fields exist and remoteConfig reports started before typing.
        AppHost.await("the sign-in form", () -> tv.user != null && tv.remoteConfig.started);
        tv.user.setText(StandIns.USER);
        tv.pass.setText(StandIns.PASSWORD);
        tv.remember.setChecked(remember);
        tv.signIn();
        AppHost.await("the signed-in session", () -> !tv.username.isEmpty());
        // Answers the dialog shown after sign-in with its negative button before waiting for the
        // guide.
        AppHost.answer(AlertDialog.BUTTON_NEGATIVE);
        AppHost.await("the guide", () -> tv.guide != null && !tv.guide.channels.isEmpty());
        return tv;
    }
}
