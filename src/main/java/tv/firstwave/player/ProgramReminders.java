/*
 * Keeps TV program reminders as one JSON array in private shared preferences and schedules one
 * wake-up alarm per reminder at the program's start time. Each row is tagged with a hashed
 * account-and-profile owner, so each viewer only sees and edits their own rows. Every change reads
 * the whole array, edits it and writes it back while holding the static LOCK, so callers in the
 * process can't overwrite each other's edits. When an alarm fires, claim marks the row notified so
 * it is delivered once. fire then shows a dialog in the foreground activity if that activity
 * matches the owner and its filters; otherwise it posts a notification that opens the reminders
 * list.
 */
package tv.firstwave.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgramReminders {
    static final String CHANNEL = "program-reminders";
    static final String FIRE = "tv.firstwave.player.PROGRAM_REMINDER";
    static final Object LOCK = new Object();
    /**
     * Held weakly so a pending reminder does not keep a finished activity alive; start sets it and
     * stop clears it.
     */
    static WeakReference<MainActivity> foreground = new WeakReference<>(null);
    final Context context;
    final SharedPreferences prefs;

    ProgramReminders(Context value) {
        // The application context is kept instead of the caller, so the store and the
        // PendingIntents it builds don't hold an activity.
        context = value.getApplicationContext();
        prefs = context.getSharedPreferences("program_reminders", Context.MODE_PRIVATE);
    }

    static String owner(MainActivity a) {
        return owner(a.demo ? "demo" : a.host + ":" + a.username, a.profiles.active);
    }

    /**
     * SHA-256 of account and profile joined by a newline, Base64 without line breaks. The same
     * pair always gives the same tag, which lets migrate recompute the old tag of each row from
     * its plain profile field.
     */
    static String owner(String account, String profile) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest((account + "\n" + profile).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing key and unparsable stored text both yield an empty array, and the next save then
     * replaces whatever was stored.
     */
    JSONArray read() {
        try {
            return new JSONArray(prefs.getString("rows", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * commit writes synchronously and returns false on failure; the exception lets add's caller
     * report that scheduling failed.
     */
    void save(JSONArray rows) {
        if (!prefs.edit().putString("rows", rows.toString()).commit())
            throw new IllegalStateException("Could not save reminders");
    }

    /**
     * Only rows of the current owner are returned, and only those the activity's live-content
     * rules still allow and whose channel and category are not hidden. The list is sorted by start
     * ascending after the lock is released.
     */
    static List<JSONObject> list(MainActivity a) {
        List<JSONObject> selected = new ArrayList<>();
        synchronized (LOCK) {
            JSONArray rows = new ProgramReminders(a).read();
            String owner = owner(a);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && owner.equals(row.optString("owner")) && a.allowed("live", row) &&
                        !a.channelControls.hidden(row) && !a.channelControls.values("hiddenGroups").contains(row.optString("category_id")))
                    selected.add(row);
            }
        }
        selected.sort(Comparator.comparingLong(row -> row.optLong("start")));
        return selected;
    }

    /**
     * Because this scans the filtered list, a reminder whose channel is now hidden reports false.
     */
    static boolean contains(MainActivity a, String programId) {
        for (JSONObject row : list(a))
            if (programId.equals(row.optString("programId")))
                return true;
        return false;
    }

    /**
     * The id goes into the data URI because Intent matching compares data but not extras. Every
     * reminder therefore gets its own PendingIntent despite the shared request code 0, and cancel
     * can rebuild an equal one.
     */
    PendingIntent alarm(String id) {
        Intent intent = new Intent(context, ProgramReminderAlarm.class)
                .setAction(FIRE).setData(Uri.parse("sidekick://reminder/" + id)).putExtra("id", id);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    void arm(JSONObject row) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        long start = row.optLong("start");
        PendingIntent pending = alarm(row.optString("id"));
        // On Android 12 and later, without exact-alarm permission this falls back to an inexact
        // alarm that may fire late. Both paths use wall-clock time and wake the device, and
        // re-arming with the same PendingIntent replaces the earlier alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pending);
        else
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pending);
    }

    /**
     * Validates the program, then looks for the same programId under this owner and returns that
     * existing id. It enforces a cap of 100 rows per owner, copies a fixed set of keys and saves
     * before arming. For example, an owner with 99 rows can add a 100th, and a 101st is rejected.
     */
    String add(MainActivity a, JSONObject program, long now) throws Exception {
        synchronized (LOCK) {
            if (!a.allowed("live", program) || a.channelControls.hidden(program))
                throw new IllegalArgumentException("This program is not available in this profile.");
            // Start must be strictly after now and end strictly after start; a program whose start
            // equals now is rejected.
            if (program.optLong("start") <= now || program.optLong("end") <= program.optLong("start"))
                throw new IllegalArgumentException("Choose a program that has not started yet.");
            JSONArray rows = read();
            String owner = owner(a);
            int own = 0;
            for (int i = 0; i < rows.length(); i++) {
                // Unlike list, a non-object entry here makes getJSONObject throw, which aborts the
                // add.
                JSONObject existing = rows.getJSONObject(i);
                if (!owner.equals(existing.optString("owner"))) continue;
                own++;
                // The duplicate check runs before the cap, so re-adding an already saved program
                // succeeds even when the owner is at 100.
                if (existing.optString("programId").equals(program.optString("programId"))) return existing.optString("id");
            }
            if (own >= 100) throw new IllegalArgumentException("Remove an old reminder before adding another.");
            JSONObject row = new JSONObject();
            for (String key : new String[]{"_kind", "programId", "stream_id", "category_id", "is_adult",
                    "name", "channel", "description", "start", "end"})
                if (program.has(key)) row.put(key, program.get(key));
            String id = UUID.randomUUID().toString();
            // The profile is stored in plain text so removeProfile and migrate can use it without
            // knowing the account.
            row.put("id", id).put("owner", owner).put("profile", a.profiles.active).put("notified", false);
            rows.put(row);
            save(rows);
            // If arming fails, the saved row is taken out again before the error propagates.
            // remove can take LOCK here because Java monitors are reentrant.
            try { arm(row); } catch (Exception error) { remove(a, id); throw error; }
            return id;
        }
    }

    /**
     * Rebuilds the array without the row whose id and owner both match, so an id belonging to
     * another owner is kept. The alarm and the notification (tag id, number 1, as posted by fire)
     * are cancelled. Null entries are dropped, and the array is saved even when nothing matched.
     */
    void remove(MainActivity a, String id) {
        synchronized (LOCK) {
            JSONArray kept = new JSONArray();
            JSONArray rows = read();
            String owner = owner(a);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                if (id.equals(row.optString("id")) && owner.equals(row.optString("owner"))) {
                    context.getSystemService(AlarmManager.class).cancel(alarm(id));
                    context.getSystemService(NotificationManager.class).cancel(id, 1);
                } else kept.put(row);
            }
            save(kept);
        }
    }

    /**
     * Matches on the stored profile name alone, so rows of every account with that profile name
     * are removed and their alarms and notifications cancelled.
     */
    void removeProfile(String profile) {
        synchronized (LOCK) {
            JSONArray kept = new JSONArray();
            JSONArray rows = read();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                if (profile.equals(row.optString("profile"))) {
                    String id = row.optString("id");
                    context.getSystemService(AlarmManager.class).cancel(alarm(id));
                    context.getSystemService(NotificationManager.class).cancel(id, 1);
                } else kept.put(row);
            }
            save(kept);
        }
    }

    /**
     * Recomputes the old owner tag from each row's own profile and retags matches with the new
     * scope. Ids are unchanged, so armed alarms stay valid. Returns false if anything throws,
     * including a failed save, and true otherwise, even when nothing matched.
     */
    boolean migrate(String oldScope, String newScope) {
        synchronized (LOCK) {
            try {
                JSONArray rows = read();
                boolean changed = false;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String profile = row.optString("profile");
                    if (owner(oldScope, profile).equals(row.optString("owner"))) {
                        row.put("owner", owner(newScope, profile));
                        changed = true;
                    }
                }
                if (changed) save(rows);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Re-arms every row that has not been notified and has not ended, including ones whose start
     * has passed; those alarms fire promptly. A failure on one row is ignored so the others still
     * get armed.
     */
    void reconcile() {
        synchronized (LOCK) {
            JSONArray rows = read();
            long now = System.currentTimeMillis();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || row.optBoolean("notified") || row.optLong("end") <= now) continue;
                try {
                    arm(row);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Claims only inside the start-inclusive, end-exclusive window. For example, with start 1000
     * and end 2000, now 1500 claims the row and now 2000 skips it. A failed save returns null, so
     * nothing is shown.
     */
    JSONObject claim(String id, long now) {
        synchronized (LOCK) {
            JSONArray rows = read();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || !id.equals(row.optString("id")) || row.optBoolean("notified") ||
                        row.optLong("start") > now || row.optLong("end") <= now) continue;
                try {
                    row.put("notified", true);
                    save(rows);
                    return row;
                } catch (Exception ignored) {
                    return null;
                }
            }
            return null;
        }
    }

    static void toggle(MainActivity a, JSONObject program) {
        ProgramReminders store = new ProgramReminders(a);
        // Tapping a program that already has a visible reminder removes it; otherwise the
        // confirmation dialog is shown.
        for (JSONObject row : list(a)) {
            if (row.optString("programId").equals(program.optString("programId"))) {
                store.remove(a, row.optString("id"));
                Toast.makeText(a, "Reminder removed", Toast.LENGTH_SHORT).show();
                refresh(a);
                return;
            }
        }
        String requiredOwner = owner(a);
        new AlertDialog.Builder(a)
                .setTitle("Remind me when this starts")
                .setMessage(program.optString("name") + "\n" + SavedPrograms.when(program) +
                        "\n\nKeep your device powered on. The reminder appears in Sidekick or your device notifications. " +
                        "Device settings may delay notifications.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Set reminder", (d, w) -> {
                    // The owner is captured when the dialog opens, so if the account or profile
                    // changes before confirming, the button does nothing.
                    if (!requiredOwner.equals(owner(a))) return;
                    try {
                        store.add(a, program, System.currentTimeMillis());
                        // Creates the channel after adding, so it exists before the alarm can post
                        // to it.
                        store.notifications();
                        Toast.makeText(a, "Reminder added to My reminders", Toast.LENGTH_LONG).show();
                        refresh(a);
                    } catch (Exception e) {
                        // add's IllegalArgumentException messages are written for users and shown
                        // as they are; any other failure gets generic text.
                        String message = e instanceof IllegalArgumentException ? e.getMessage() :
                                "The reminder could not be scheduled. Check device notification and alarm settings.";
                        Toast.makeText(a, message, Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    NotificationManager notifications() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Calling this again for an existing channel id does not reset the user's settings for
        // that channel.
        manager.createNotificationChannel(new NotificationChannel("program-reminders", "TV program reminders",
                NotificationManager.IMPORTANCE_HIGH));
        return manager;
    }

    void fire(String id) {
        // The row is claimed before deciding how to show it, so it stays marked notified whichever
        // path follows.
        JSONObject row = claim(id, System.currentTimeMillis());
        if (row == null) return;
        MainActivity active = foreground.get();
        if (active != null && active.foreground && owner(active).equals(row.optString("owner")) &&
                active.allowed("live", row) && !active.channelControls.hidden(row) &&
                !active.channelControls.values("hiddenGroups").contains(row.optString("category_id"))) {
            active.runOnUiThread(() -> {
                // Foreground state and owner are checked again on the UI thread because they can
                // change between posting and running.
                if (active.foreground && owner(active).equals(row.optString("owner"))) present(active, row);
            });
            return;
        }
        Intent launch = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("openReminders", true);
        // Fixed request code 812 and an equal intent, so all reminder notifications share one
        // PendingIntent that opens the reminders list.
        PendingIntent pending = PendingIntent.getActivity(context, 812, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // Posted under tag id and number 1, the same pair remove and removeProfile cancel. A
            // SecurityException is swallowed, leaving the row marked notified with no visible
            // alert.
            notifications().notify(id, 1, new Notification.Builder(context, "program-reminders")
                    .setSmallIcon(R.drawable.player_guide)
                    .setContentTitle("Sidekick TV reminder")
                    .setContentText("A saved TV program is starting. Open My reminders to view it.")
                    .setContentIntent(pending).setAutoCancel(true).build());
        } catch (SecurityException ignored) {
        }
    }

    static void present(MainActivity a, JSONObject row) {
        // The row is already claimed when this runs, so a reminder skipped here is not shown
        // again.
        if (a.appAccess != null && !a.appAccess.allowed()) return;
        new AlertDialog.Builder(a)
                .setTitle("Starting now · " + row.optString("name"))
                .setMessage(row.optString("channel"))
                .setNegativeButton("Keep watching", null)
                .setPositiveButton("Watch channel", (d, w) -> SavedPrograms.watch(a, row))
                .show();
        refresh(a);
    }

    static void refresh(MainActivity a) {
        // Reloads only when the shell currently showing is MyListScreen.
        if (a.libraryShell instanceof MyListScreen) ((MyListScreen) a.libraryShell).reload();
    }

    static void start(MainActivity activity) {
        foreground = new WeakReference<>(activity);
        new ProgramReminders(activity).reconcile();
    }

    static void stop(MainActivity activity) {
        if (foreground.get() == activity) foreground.clear();
    }
}
