/*
 * Handles program-reminder broadcasts: the reminder action fires the reminder named by the "id"
 * extra, and any other broadcast reconciles the reminders instead.
 */
package tv.firstwave.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ProgramReminderAlarm extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        ProgramReminders reminders = new ProgramReminders(context);
        if ("tv.firstwave.player.PROGRAM_REMINDER".equals(intent.getAction())) reminders.fire(intent.getStringExtra("id"));
        else reminders.reconcile();
    }
}
