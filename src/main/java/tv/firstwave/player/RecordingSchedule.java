/*
 * Keeps the scheduled recordings as one JSON array, encrypted with the supplied Cryptography and
 * stored Base64 under the "rows" preference, and arms one exact alarm per Scheduled row so that
 * RecordingAlarm fires at its start. Every read-modify-write holds the static LOCK, so alarm,
 * guide and settings callers in the process do not overwrite each other's changes. Rows leave
 * Scheduled through claim (Starting), cancel or forgetOwner (Canceled), or as Missed, Interrupted
 * or Not scheduled, and url and agent are removed once a row leaves the active states. The static
 * schedule and screen methods are the guide and settings entry points.
 */
package tv.firstwave.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecordingSchedule {
    /**
     * Action that marks a due-recording alarm; RecordingAlarm treats every other action as a
     * request to reconcile.
     */
    static final String FIRE = "tv.firstwave.player.RECORD_SCHEDULE";
    /**
     * Static, so separate RecordingSchedule instances, each created per call, still serialize on
     * one monitor; it is reentrant, which lets add call setStatus while holding it.
     */
    static final Object LOCK = new Object();

    final Context context;
    final SharedPreferences prefs;
    final CredentialStore.Cryptography crypto;

    RecordingSchedule(Context c) {
        this(c, c.getSharedPreferences("recording_schedule", Context.MODE_PRIVATE),
                new CredentialStore.DeviceCryptography());
    }

    /**
     * Lets callers supply the preferences and cryptography; the one-argument constructor uses the
     * private "recording_schedule" file and device cryptography.
     */
    RecordingSchedule(Context c, SharedPreferences p, CredentialStore.Cryptography cryptography) {
        context = c;
        prefs = p;
        crypto = cryptography;
    }

    /**
     * An absent or empty value gives an empty array. Base64, decryption or JSON failures
     * propagate, so writers cannot save over data they failed to read.
     */
    JSONArray read() throws Exception {
        String stored = prefs.getString("rows", "");
        return stored.isEmpty() ? new JSONArray() : new JSONArray(new String(
                crypto.decrypt(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    /**
     * commit is synchronous, and its false result becomes an IOException, so add and cancel fail
     * instead of reporting a change that was not stored.
     */
    void save(JSONArray rows) throws Exception {
        String value = Base64.encodeToString(crypto.encrypt(
                rows.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!prefs.edit().putString("rows", value).commit()) throw new IOException();
    }

    /**
     * Intervals are half-open: a program ending at 10:00 and one starting at 10:00 do not overlap,
     * because aEnd > bStart is false.
     */
    static boolean overlap(long aStart, long aEnd, long bStart, long bEnd) {
        return aStart < bEnd && aEnd > bStart;
    }

    /**
     * The start must be at least 15 s ahead and at most 14 days ahead, the end must follow the
     * start, and the length must be at most 3 hours. With now = 0, a start of 10,000 ms is
     * rejected.
     */
    static void validateTime(long start, long end, long now) {
        if (start < now + 15_000 || end <= start || end - start > 3L * 60 * 60 * 1000
                || start > now + 14L * 24 * 60 * 60 * 1000) {
            throw new IllegalArgumentException("Choose a start within 14 days and "
                    + "a duration of up to 3 hours.");
        }
    }

    String add(JSONObject row, long now) throws Exception {
        synchronized (LOCK) {
            validateTime(row.getLong("start"), row.getLong("end"), now);
            JSONArray rows = read();
            int active = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject old = rows.getJSONObject(i);
                // Only Scheduled rows count toward the limit and the overlap test; finished,
                // canceled or running rows never block a new schedule.
                if (!old.optString("status").equals("Scheduled")) continue;
                active++;
                if (overlap(row.getLong("start"), row.getLong("end"),
                        old.optLong("start"), old.optLong("end"))) {
                    throw new IllegalArgumentException("Another recording is scheduled"
                            + " at this time.");
                }
            }
            // Checked after the loop, so an overlap error wins over the limit; with 50 Scheduled
            // rows the 51st is refused.
            if (active >= 50) throw new IllegalArgumentException("Up to 50 recordings can be scheduled.");
            String id = UUID.randomUUID().toString();
            row.put("id", id).put("status", "Scheduled").put("message", "");
            rows.put(row);
            // Saved before arming so that, if arming throws, setStatus can find the row by its new
            // id and mark it Not scheduled before the error goes back to the caller.
            save(rows);
            try {
                arm(row);
            } catch (Exception e) {
                setStatus(id, "Not scheduled",
                        "The device did not allow the alarm.");
                throw e;
            }
            return id;
        }
    }

    /**
     * The exact-alarm permission exists only from Android 12 (S); earlier versions always allow
     * it.
     */
    boolean alarmsAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager.class)
                .canScheduleExactAlarms();
    }

    /**
     * Alarms are told apart by the per-id data URI, because the request code is always 0 and
     * extras do not count when intents are matched. cancel and forgetOwner rebuild this same
     * intent to find the alarm.
     */
    PendingIntent alarm(String id) {
        Intent intent = new Intent(context, RecordingAlarm.class).setAction(FIRE)
                .setData(Uri.parse("firstwave://record/" + id))
                .putExtra("id", id);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Throws SecurityException when exact alarms are not allowed. The alarm wakes the device at
     * the row's start, even in idle mode.
     */
    void arm(JSONObject row) {
        if (!alarmsAllowed()) throw new SecurityException();
        context.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, row.optLong("start"), alarm(row.optString("id")));
    }

    /**
     * Best effort: any failure is swallowed, and an unknown id saves the array unchanged. Only
     * Scheduled, Starting and Recording keep url and agent.
     */
    void setStatus(String id, String status, String message) {
        synchronized (LOCK) {
            try {
                JSONArray rows = read();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (!row.optString("id").equals(id)) continue;
                    row.put("status", status).put("message", message);
                    if (!status.equals("Scheduled")
                            && !status.equals("Starting")
                            && !status.equals("Recording")) {
                        row.remove("url");
                        row.remove("agent");
                    }
                    break;
                }
                save(rows);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Only a row that is still Scheduled can be canceled. An unknown id, or a row already started,
     * throws IOException, which the settings screen reports as a changed schedule. The row is
     * saved before its alarm is removed.
     */
    void cancel(String id) throws Exception {
        synchronized (LOCK) {
            JSONArray rows = read();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (row.optString("id").equals(id)
                        && row.optString("status").equals("Scheduled")) {
                    row.put("status", "Canceled");
                    row.remove("url");
                    row.remove("agent");
                    save(rows);
                    context.getSystemService(AlarmManager.class).cancel(alarm(id));
                    return;
                }
            }
            throw new IOException();
        }
    }

    /**
     * Returns the row only inside its start window: no more than 1 s early, before the end, and at
     * most 3 minutes late. With start 60,000 and end 3,660,000, now 58,000 returns null and leaves
     * the row Scheduled. Now 200,000 (140 s late) claims it. Now 250,000 (190 s late) marks it
     * Missed.
     */
    JSONObject claim(String id, long now) throws Exception {
        synchronized (LOCK) {
            JSONArray rows = read();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!row.optString("id").equals(id)
                        || !row.optString("status").equals("Scheduled"))
                    continue;
                if (now < row.optLong("start") - 1_000) return null;
                if (now >= row.optLong("end")
                        || now - row.optLong("start") > 3 * 60 * 1000) {
                    row.put("status", "Missed")
                            .put("message", "The device was unavailable at the scheduled time.");
                    row.remove("url");
                    row.remove("agent");
                    save(rows);
                    return null;
                }
                // Saving Starting before the row is returned means a second alarm for the same id
                // finds no Scheduled row and starts no duplicate recording.
                row.put("status", "Starting");
                save(rows);
                return row;
            }
            return null;
        }
    }

    /**
     * Copies only display fields into new objects, so url and agent are never handed out. Rows of
     * other owners are skipped, and the result is sorted by start time, earliest first.
     */
    List<JSONObject> list(String owner) throws Exception {
        synchronized (LOCK) {
            JSONArray rows = read();
            List<JSONObject> result = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!owner.equals(row.optString("owner"))) continue;
                JSONObject safe = new JSONObject();
                for (String key : new String[]{"id", "owner", "name", "channelName",
                        "start", "end", "status", "message"}) safe.put(key, row.opt(key));
                result.add(safe);
            }
            result.sort((a, b) ->
                    Long.compare(a.optLong("start"), b.optLong("start")));
            return result;
        }
    }

    /**
     * Scheduled rows past their end, or more than 3 minutes past their start, become Missed; the
     * others are re-armed. Starting and Recording rows become Interrupted when RecordingService is
     * not running. The array is saved only when a row changed.
     */
    void reconcile() {
        synchronized (LOCK) {
            try {
                JSONArray rows = read();
                long now = System.currentTimeMillis();
                boolean changed = false;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String status = row.optString("status");
                    if (status.equals("Scheduled")) {
                        if (now >= row.optLong("end")
                                || now - row.optLong("start") > 3 * 60 * 1000) {
                            row.remove("url");
                            row.remove("agent");
                            row.put("status", "Missed")
                                    .put("message", "The device was unavailable at the scheduled time.");
                        } else {
                            // A successful re-arm leaves the row unchanged. A failed one keeps it
                            // Scheduled and only stores a hint to grant alarm access.
                            try { arm(row); } catch (Exception e) {
                                row.put("message", "Allow Alarms & reminders for "
                                        + "Sidekick Player to record at the scheduled time.");
                                changed = true;
                            }
                            continue;
                        }
                    } else if ((status.equals("Starting")
                            || status.equals("Recording"))
                            && !RecordingService.running()) {
                        row.remove("url");
                        row.remove("agent");
                        row.put("status", "Interrupted")
                                .put("message", "The device stopped before this recording completed.");
                    } else continue;
                    changed = true;
                }
                if (changed) save(rows);
            } catch (Exception ignored) {}
        }
    }

    /**
     * For every row of the owner, url and agent are removed whatever the status. Scheduled rows
     * also lose their alarm and become Canceled, while Starting or Recording rows keep their
     * status.
     */
    void forgetOwner(String owner) {
        synchronized (LOCK) {
            try {
                JSONArray rows = read();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (!owner.equals(row.optString("owner"))) continue;
                    if (row.optString("status").equals("Scheduled")) {
                        context.getSystemService(AlarmManager.class).cancel(
                                alarm(row.optString("id")));
                        row.put("status", "Canceled")
                                .put("message", "Saved provider login was removed.");
                    }
                    row.remove("url");
                    row.remove("agent");
                }
                save(rows);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Replaces only the server prefix of the owner's Scheduled URLs that begin with oldServer +
     * "/live/": a URL P/live/x becomes Q/live/x for oldServer P and server Q. Started or finished
     * rows are left alone.
     */
    void migrate(String oldServer, String server, String owner) {
        synchronized (LOCK) {
            try {
                JSONArray rows = read();
                boolean changed = false;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String url = row.optString("url");
                    if (row.optString("owner").equals(owner)
                            && row.optString("status").equals("Scheduled")
                            && url.startsWith(oldServer + "/live/")) {
                        row.put("url", server + url.substring(oldServer.length()));
                        changed = true;
                    }
                }
                if (changed) save(rows);
            } catch (Exception ignored) {}
        }
    }

    /** Long-press scheduling of a future program from the TV guide, behind the usual access gates. */
    static void schedule(LiveGuide guide, JSONObject channel, GuideProgram program) {
        MainActivity activity = guide.a;
        // Returns silently when recording is not allowed for the channel, there is no program, or
        // the program has already begun.
        if (!RecordingUi.canRecord(activity, channel) || program == null
                || program.start <= System.currentTimeMillis()) return;
        if (activity.appAccess != null && !activity.appAccess.allowed()) {
            // While app access is locked, the whole method runs again after unlock, so every check
            // above is repeated.
            activity.appAccess.ensure(() -> schedule(guide, channel, program)); return;
        }
        // The owner is captured now; both callbacks stop if the guide was disposed or the active
        // owner changed while a dialog was open.
        String owner = RecordingStore.owner(activity);
        GuideProgram captured = program;
        Runnable choose = () -> {
            if (guide.disposed || !owner.equals(RecordingStore.owner(activity))) return;
            RecordingSchedule schedule = new RecordingSchedule(activity);
            // Without exact-alarm permission nothing is scheduled; the dialog offers the system
            // settings page for this package, or a toast if that page cannot open.
            if (!schedule.alarmsAllowed()) {
                new android.app.AlertDialog.Builder(activity).setTitle("Allow scheduled recordings")
                        .setMessage("Allow Alarms & reminders for Sidekick Player, then choose "
                                + "Schedule recording again.")
                        .setPositiveButton("Open device settings", (d, w) -> {
                            try {
                                activity.startActivity(new android.content.Intent(
                                        "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                        Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception e) {
                                RecordingUi.toast(activity, "Open the device’s special app access settings to allow alarms.");
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
                return;
            }
            // Validated here so a bad time shows its message before the confirmation dialog; add
            // validates again with a fresh clock when confirmed.
            try { RecordingSchedule.validateTime(captured.start, captured.end,
                    System.currentTimeMillis()); }
            catch (Exception e) { RecordingUi.toast(activity, e.getMessage()); return; }
            CharSequence startText = DateFormat.format("EEE, MMM d, h:mm a", captured.start);
            new android.app.AlertDialog.Builder(activity).setTitle("Schedule · " + captured.title)
                    .setMessage(channel.optString("name") + "\n" + startText + "\n\n"
                            + "Keep this device powered and connected. One direct MPEG-TS recording "
                            + "can run at a time. Watching TV may use an additional provider connection. "
                            + "Recordings are stored on this device.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Schedule recording", (d, w) -> {
                        if (guide.disposed || !owner.equals(RecordingStore.owner(activity))) return;
                        try {
                            // The row keeps the stream address and user agent that
                            // RecordingService needs later, plus the lock state of the channel.
                            JSONObject row = new JSONObject().put("owner", owner)
                                    .put("name", captured.title)
                                    .put("channelName", channel.optString("name"))
                                    .put("channel", channel.optString("stream_id"))
                                    .put("group", channel.optString("category_id"))
                                    .put("locked", activity.channelControls.locked(channel))
                                    .put("url", RecordingUi.address(activity, channel))
                                    .put("agent", activity.userAgent())
                                    .put("start", captured.start).put("end", captured.end);
                            schedule.add(row, System.currentTimeMillis());
                            RecordingUi.toast(activity,
                                    "Recording scheduled. Review it in Settings → Recordings.");
                        } catch (Exception e) {
                            // IllegalArgumentException messages come from validateTime or add and
                            // are readable text; every other failure gets one generic message.
                            RecordingUi.toast(activity, e instanceof IllegalArgumentException
                                    ? e.getMessage() : "Recording could not be scheduled securely.");
                        }
                    }).show();
        };
        // A locked channel must pass the channel gate before any dialog appears.
        if (activity.channelControls.locked(channel))
            activity.channelControls.gate(choose);
        else choose.run();
    }

    /**
     * Builds the settings page from list, so it only shows the current owner's display fields.
     * Each row opens a detail page that offers cancel only while the row is Scheduled. A failed
     * read shows one note instead of the list.
     */
    static void screen(SettingsDrawer d) {
        d.title("Scheduled recordings");
        d.parentPage = d::recordings;
        d.note("Keep this device powered and connected. Force-stopping the app or revoking alarm "
                + "access prevents scheduled recordings.");
        try {
            RecordingSchedule schedule = new RecordingSchedule(d.a);
            List<JSONObject> rows = schedule.list(RecordingStore.owner(d.a));
            if (rows.isEmpty()) d.note("Choose a future program in the TV guide, long-press, "
                    + "then choose Schedule recording.");
            for (JSONObject row : rows) {
                String time = DateFormat.format("EEE, MMM d, h:mm a",
                        row.optLong("start")).toString();
                d.action(row.optString("name") + "\n" + time + " · "
                        + row.optString("status"), () -> {
                    d.title(row.optString("name"));
                    d.parentPage = () -> screen(d);
                    d.note(row.optString("channelName") + "\n" + time + "\n"
                            + row.optString("status") + "\n" + row.optString("message"));
                    if (row.optString("status").equals("Scheduled")) {
                        d.action("Cancel scheduled recording", () ->
                                new android.app.AlertDialog.Builder(d.a)
                                        .setTitle("Cancel this recording?")
                                        .setNegativeButton("Keep recording", null)
                                        .setPositiveButton("Cancel recording", (dialog, which) -> {
                                            try {
                                                schedule.cancel(row.optString("id"));
                                                // Rebuilds the list after a successful cancel, so
                                                // the changed status is shown.
                                                screen(d);
                                            } catch (Exception e) {
                                                RecordingUi.toast(d.a, "This schedule changed. Refresh the list.");
                                            }
                                        }).show());
                    }
                    d.focus();
                });
            }
            d.action("Refresh schedules", () -> screen(d));
        } catch (Exception e) { d.note("Scheduled recordings could not be read securely."); }
        d.focus();
    }
}
