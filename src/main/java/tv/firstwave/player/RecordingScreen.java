/*
 * Shows recordings inside the settings drawer in one of two modes. An empty id lists every
 * recording of the current owner as a button that opens its detail view; any other id shows that
 * one recording with play, delete and stop actions. show() builds the views and calls refresh(),
 * which reads on a background thread, passes the result to update() on the UI thread and
 * reschedules itself through the shared main-thread handler. Each pass checks active(), so polling
 * ends once the screen is closed or replaced, the drawer hides, or the owner changes.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class RecordingScreen {
    final SettingsDrawer drawer;
    final MainActivity activity;
    final String owner, id;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by recording id in insertion order, so fallback focus goes to the earliest added
     * visible button; rows holds the latest snapshot, which click handlers read so they open
     * current data.
     */
    final Map<String, Button> buttons = new LinkedHashMap<>();
    final Map<String, JSONObject> rows = new HashMap<>();
    JSONObject selected;
    TextView info, empty;
    Button stop, play, delete;
    /**
     * loading blocks overlapping reads; first limits initial focus placement to the first update.
     */
    boolean loading, closed, first = true;

    RecordingScreen(SettingsDrawer drawer, String id) {
        this.drawer = drawer;
        activity = drawer.a;
        owner = RecordingStore.owner(activity);
        this.id = id;
    }

    Button button(String label, Runnable action) {
        drawer.action(label, action);
        // The view just appended by drawer.action is taken as the last child of drawer.body.
        return (Button) drawer.body.getChildAt(drawer.body.getChildCount() - 1);
    }

    TextView note(String text) {
        drawer.note(text);
        return (TextView) drawer.body.getChildAt(drawer.body.getChildCount() - 1);
    }

    void show() {
        info = note("Loading recordings…");
        stop = button(id.isEmpty() ? "Stop current recording" : "Stop recording",
                () -> RecordingUi.stop(activity, () -> handler.post(this::refresh)));
        stop.setVisibility(View.GONE);
        if (id.isEmpty()) {
            empty = note("No recordings yet. Long-press a live channel and choose Record now.");
            empty.setVisibility(View.GONE);
        } else {
            play = button("Play recording", () -> { if (selected != null) RecordingUi.play(activity, selected, drawer); });
            delete = button("Delete recording", () -> new AlertDialog.Builder(activity).setTitle("Delete recording?")
                .setMessage("Permanently removes this recording from this device.")
                .setNegativeButton("Cancel", null).setPositiveButton("Delete", (x, y) -> {
                    // If deleting throws, a toast asks the user to stop the recording first and
                    // the screen stays open.
                    try { new RecordingStore(activity).delete(id); drawer.recordings(); }
                    catch (Exception e) { RecordingUi.toast(activity, "Could not delete recording. Stop it first and try again."); }
                }).show());
            play.setVisibility(View.GONE); delete.setVisibility(View.GONE);
        }
        refresh();
    }

    boolean active() {
        // The owner check stops updates when RecordingStore.owner no longer matches the owner
        // captured at construction.
        return activity.alive && !closed && !drawer.closing && drawer.isShowing()
            && drawer.recordingScreen == this && owner.equals(RecordingStore.owner(activity));
    }

    void close() { closed = true; handler.removeCallbacksAndMessages(null); }

    // Reads the recording list off the main thread and polls again every second while active.
    void refresh() {
        // Dropping pending posts first keeps one polling chain when refresh is also called from
        // the stop callback.
        handler.removeCallbacksAndMessages(null);
        if (!active() || loading) return;
        loading = true;
        activity.async(() -> {
            List<JSONObject> list;
            long free = 0L;
            try {
                RecordingStore store = new RecordingStore(activity);
                list = store.list(owner);
                free = store.directory.getUsableSpace();
            } catch (Exception error) { list = null; }
            // Copied into effectively final locals so the UI lambda can capture them.
            List<JSONObject> recordings = list; long bytes = free;
            activity.ui(() -> {
                // loading is cleared before the active check so a later refresh is never blocked;
                // a failed read shows an error and retries after one second.
                loading = false; if (!active()) return;
                if (recordings == null) info.setText(R.string.ui_recordings_could_not_be_read_trying_again);
                else update(recordings, bytes);
                handler.postDelayed(this::refresh, 1_000L);
            });
        });
    }

    static String status(JSONObject row, long now) {
        String status = row.optString("status");
        // A running recording is timed up to now, others up to ended, falling back to started,
        // which gives zero. Example: started 0 and ended 125000 give 125 s, shown as 2:05;
        // 5,500,000 bytes shows 5 MB by integer division.
        long end = status.equals("Recording") ? now : row.optLong("ended", row.optLong("started"));
        long elapsed = Math.max(0, end - row.optLong("started")) / 1000L;
        return status + " · " + String.format(Locale.US, "%d:%02d", elapsed / 60L, elapsed % 60L)
            + " · " + row.optLong("bytes") / 1024L / 1024L + " MB";
    }

    void visible(Button button, boolean shown) {
        boolean focused = button.hasFocus();
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        // Only when a focused button is hidden does focus move on: to play, then delete, then the
        // first visible list button, so remote focus is not lost.
        if (!focused || shown) return;
        if (play != null && play.getVisibility() == View.VISIBLE) play.requestFocus();
        else if (delete != null && delete.getVisibility() == View.VISIBLE) delete.requestFocus();
        else for (Button item : buttons.values()) if (item.getVisibility() == View.VISIBLE) { item.requestFocus(); break; }
    }

    void update(List<JSONObject> list, long free) {
        rows.clear(); for (JSONObject row : list) rows.put(row.optString("id"), row);
        if (id.isEmpty()) {
            info.setText(activity.getString(R.string.ui_recording_free, free / 1024L / 1024L));
            Set<String> current = new HashSet<>(rows.keySet());
            // Iterates a copy of the keys while removing buttons whose recordings are gone.
            for (String old : new ArrayList<>(buttons.keySet()))
                if (!current.contains(old)) drawer.body.removeView(buttons.remove(old));
            for (JSONObject row : list) {
                String key = row.optString("id"); Button button = buttons.get(key);
                if (button == null) { button = button(row.optString("name"), () -> {
                    JSONObject latest = rows.get(key);
                    if (latest != null) { drawer.recordingFocusId = key; drawer.recording(latest); }
                }); buttons.put(key, button); }
                String text = row.optString("name") + "\n" + status(row, System.currentTimeMillis());
                // Setting text only on change avoids relayout on every poll.
                if (!text.contentEquals(button.getText())) button.setText(text);
            }
            empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            visible(stop, RecordingService.running());
            // On the first update, focus returns to the button of the recording last opened from
            // the list, else to the drawer default.
            if (first) { Button focus = buttons.get(drawer.recordingFocusId); if (focus != null) focus.requestFocus(); else drawer.focus(); }
        } else {
            selected = rows.get(id);
            if (selected == null) { info.setText(R.string.ui_this_recording_is_no_longer_available);
                visible(play, false); visible(delete, false); visible(stop, false);
            } else {
                boolean recording = RecordingService.isActive(id);
                info.setText(activity.getString(R.string.ui_recording_summary, status(selected, System.currentTimeMillis()),
                    DateFormat.format("EEE, MMM d, h:mm a", selected.optLong("started")), selected.optString("message")));
                // Play needs a finished recording with data; delete is offered only when it is not
                // recording.
                visible(play, !recording && selected.optLong("bytes") > 0L);
                visible(delete, !recording); visible(stop, recording);
                if (first) drawer.focus();
            }
        }
        first = false; drawer.restoringFocus = false;
    }
}
