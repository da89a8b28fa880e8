/*
 * Drives recording from the live guide and settings. canRecord decides eligibility; start and
 * confirm pass through access, lock and duration dialogs before sending record.start to
 * RecordingService. stop sends record.stop, and play opens a finished file through the normal
 * player. The owner hash is captured when a flow begins and checked again in later callbacks, so a
 * dialog left open across an account or playlist switch does nothing.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

final class RecordingUi {
static boolean canRecord(MainActivity a, JSONObject ch) {
    // && binds tighter than ||, so recording is blocked only when profiles is non-null and reports
    // a child profile.
    if (a.demo || ch == null || a.profiles != null && a.profiles.child()) return false;
    String direct = ch.optString("direct_url");
    if (!direct.isEmpty()) return GuideSourceStore.valid(direct);
    // Without a direct URL, the channel must come from a non-M3U provider with a valid host and a
    // numeric stream_id.
    return !a.isM3u() && ProviderMigration.validAddress(a.host) && ch.optString("stream_id").matches("[0-9]+");
}
static String address(MainActivity a, JSONObject ch) {
    if (!canRecord(a, ch)) throw new IllegalArgumentException();
    String direct = ch.optString("direct_url");
    // Example: stream 123 gives host/live/user/pass/123.ts, with each path segment passed through
    // enc.
    return direct.isEmpty() ? a.host + "/live/" + a.enc(a.username) + "/" +
            a.enc(a.password) + "/" + a.enc(ch.optString("stream_id")) + ".ts" : direct;
}
static void start(LiveGuide g,JSONObject ch) {
    MainActivity a = g.a;
    if (a.appAccess != null && !a.appAccess.allowed()) {
        // start is handed to ensure as the retry, so all the checks below repeat instead of being
        // skipped.
        a.appAccess.ensure(() -> start(g, ch));
        return;
    }
    if (RecordingService.running()) {
        new AlertDialog.Builder(a).setTitle("Recording in progress")
            .setMessage("One recording can run at a time. Open Settings → Recordings to stop it.")
            .setPositiveButton("Close",null).show();
        return;
    }
    if (!canRecord(a, ch)) return;
    String owner=RecordingStore.owner(a);
    Runnable choose=()->{if(!g.disposed&&owner.equals(RecordingStore.owner(a)))new AlertDialog.Builder(a)
        .setTitle("Record · "+ch.optString("name")).setItems(new String[]{"15 minutes","30 minutes","1 hour","2 hours","3 hours"},(d,i)->confirm(g,ch,new int[]{15,30,60,120,180}[i],owner))
        .setNegativeButton("Cancel",null).show();};
    if (a.channelControls.locked(ch)) a.channelControls.gate(choose); else choose.run();
}
static void confirm(LiveGuide g,JSONObject ch,int minutes,String owner) {
    MainActivity a = g.a;
    if(g.disposed||!owner.equals(RecordingStore.owner(a)))return;
    AlertDialog.Builder b = new AlertDialog.Builder(a).setTitle("Start recording?")
        .setMessage("Save " + minutes + " minutes on this device. Live preview will stop. "
            + "Watching a channel while recording uses another provider connection.\n\n"
            + "Direct MPEG-TS streams only. Recording stops if storage runs low; "
            + "clearing app data or uninstalling deletes recordings.");
    b.setPositiveButton("Record now", (d, w) -> {
        // Checked again at click time because the guide or owner may have changed while the dialog
        // was open.
        if(g.disposed||!owner.equals(RecordingStore.owner(a)))return;
        if (RecordingService.running()) { toast(a, "A recording is already running"); return; }
        RecordingStore store = new RecordingStore(a);
        // Measures usable space on the volume that holds the recordings directory.
        if (store.directory.getUsableSpace() < 256L * 1024 * 1024) {
            toast(a, "At least 256 MB of free space is needed to start recording");
            return;
        }
        try {
            Intent i = new Intent(a, RecordingService.class).setAction("record.start")
                .putExtra("url", address(a, ch)).putExtra("agent", a.userAgent())
                .putExtra("owner", owner).putExtra("name", ch.optString("name"))
                .putExtra("channel", ch.optString("stream_id"))
                .putExtra("group", ch.optString("category_id"))
                .putExtra("locked", a.channelControls.locked(ch))
                .putExtra("minutes", minutes);
            g.suspend(); a.startForegroundService(i);
            toast(a, "Starting recording. Check Settings → Recordings for status.");
        } catch (Exception error) {
            toast(a, "Recording could not start. Please try again.");
        }
    }).setNegativeButton("Cancel", null).show();
}
static void stop(MainActivity a, Runnable after) {
    new AlertDialog.Builder(a).setTitle("Stop recording?")
            .setMessage("Keep the portion recorded so far.")
            .setPositiveButton("Stop recording", (d, w) -> {
                a.startService(new Intent(a, RecordingService.class).setAction("record.stop"));
                // after runs straight away, without waiting for the service to stop.
                toast(a, "Stopping recording…"); after.run();
            }).setNegativeButton("Cancel", null).show();
}
static void play(MainActivity a, JSONObject row, SettingsDrawer drawer) {
    try {
        if(!RecordingStore.owner(a).equals(row.getString("owner")))return;
        String id = row.getString("id");
        RecordingStore store = new RecordingStore(a); File file = store.file(id);
        // An active id or a missing or empty file is refused, so only finished recordings with
        // data open.
        if (RecordingService.isActive(id) || !file.isFile() || file.length() == 0) {
            toast(a, "Stop the recording before playing it"); return;
        }
        // The file becomes a direct_url item flagged _recording, which reuses the normal live
        // playback path.
        JSONObject item = new JSONObject().put("name", row.optString("name") + " · Recording")
            .put("stream_id", row.optString("channel")).put("category_id", row.optString("group"))
            .put("_kind", "live").put("_recording", true).put("_restart", true)
            .put("direct_url", Uri.fromFile(file).toString());
        String owner=RecordingStore.owner(a);
        // Checks the owner and the file's existence again, since the gate may run this later.
        Runnable play=()->{if(!owner.equals(RecordingStore.owner(a))||!file.exists())return;
            drawer.dismiss();
            if (a.guide != null) a.guide.suspend();
            a.playAuthorized(item, true);
        };
        // Either the lock flag saved with the recording or the channel's current lock sends
        // playback through the gate.
        if (row.optBoolean("locked") || a.channelControls.locked(item)) a.channelControls.gate(play);
        else play.run();
    } catch (Exception error) {
        toast(a, "Recording could not be opened");
    }
}
static void toast(MainActivity a, String message) {
    Toast.makeText(a, message, Toast.LENGTH_LONG).show();
}
}
