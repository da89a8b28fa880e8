/*
 * Turns a broadcast into either a schedule clean-up or the start of one due recording. For the
 * FIRE action it takes the schedule id from the intent and calls claim, which moves the row from
 * Scheduled to Starting under the shared lock. It then copies the claimed row's fields into a
 * foreground start of RecordingService. Any other action only runs reconcile.
 */
package tv.firstwave.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class RecordingAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        RecordingSchedule schedule = new RecordingSchedule(c);
        if (!RecordingSchedule.FIRE.equals(intent.getAction())) {
            schedule.reconcile();
            return;
        }
        String id = intent.getStringExtra("id");
        if (id == null) return;
        try {
            JSONObject row = schedule.claim(id, System.currentTimeMillis());
            if (row == null) return;
            // Seconds left until the scheduled end, never below 1. For example, an end 90,500 ms
            // away gives 90 seconds, and ceil(90 / 60.0) sends 2 minutes.
            long seconds = Math.max(1, (row.optLong("end") - System.currentTimeMillis()) / 1000);
            c.startForegroundService(new Intent(c, RecordingService.class)
                    .setAction("record.start")
                    .putExtra("schedule", id).putExtra("url", row.getString("url"))
                    .putExtra("agent", row.optString("agent")).putExtra("owner", row.getString("owner"))
                    .putExtra("name", row.getString("name"))
                    .putExtra("channel", row.optString("channel"))
                    .putExtra("group", row.optString("group"))
                    .putExtra("locked", row.optBoolean("locked"))
                    .putExtra("minutes", (int) Math.ceil(seconds / 60.0))
                    .putExtra("seconds", seconds)
                    .putExtra("scheduleEnd", row.optLong("end")));
        } catch (Exception e) {
            // Reached after a successful claim if a required field is missing (getString throws)
            // or the service cannot start. The row would otherwise stay Starting, so it is
            // overwritten to Missed, which also drops url and agent.
            schedule.setStatus(id, "Missed",
                    "The device could not start this recording.");
        }
    }
}
