/*
 * Keeps the user's saved guide programs as a JSON array in preferences under a scoped key, and
 * shows a details dialog for one of them. Each entry is identified by its channel stream_id and
 * program start time. read and contains filter out entries that the current channel controls hide
 * or disallow, while all and remove operate on the unfiltered list. toggle adds an entry or
 * removes it, keeping at most 500 by dropping the oldest first.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedPrograms {
	static String key(MainActivity activity) { return activity.channelControls.scope("programs"); }
	/**
	 * Stream_id "42" with start 1000 gives "42:1000"; two programs on one channel with the same
	 * start share an id.
	 */
	static String id(JSONObject channel, GuideProgram program) {
		return channel.optString("stream_id") + ":" + program.start;
	}

	/**
	 * Malformed stored JSON yields an empty list, and non-object elements are skipped.
	 */
	static List<JSONObject> all(MainActivity activity) {
		List<JSONObject> result = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(activity.prefs.getString(key(activity), "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject value = array.optJSONObject(i);
				if (value != null) result.add(value);
			}
		} catch (Exception ignored) {}
		return result;
	}

	static List<JSONObject> read(MainActivity activity) {
		List<JSONObject> result = all(activity);
		// Drops entries not allowed as live content, hidden channels, and entries whose
		// category_id is in the hidden groups.
		result.removeIf(item -> !activity.allowed("live", item) || activity.channelControls.hidden(item)
				|| activity.channelControls.values("hiddenGroups").contains(item.optString("category_id")));
		return result;
	}

	static boolean contains(MainActivity activity, String id) {
		for (JSONObject item : read(activity)) if (id.equals(item.optString("programId"))) return true;
		return false;
	}

	/**
	 * Works on the full list, so matching entries are removed even when they are currently hidden.
	 */
	static void remove(MainActivity activity, String id) {
		List<JSONObject> saved = all(activity);
		saved.removeIf(item -> id.equals(item.optString("programId")));
		activity.prefs.edit().putString(key(activity), new JSONArray(saved).toString()).apply();
	}

	static void toggle(MainActivity activity, JSONObject channel, GuideProgram program) {
		String id = id(channel, program);
		if (contains(activity, id)) { remove(activity, id); return; }
		try {
			List<JSONObject> saved = all(activity);
			saved.add(item(channel, program));
			while (saved.size() > 500) saved.remove(0);
			activity.prefs.edit().putString(key(activity), new JSONArray(saved).toString()).apply();
		} catch (JSONException ignored) {}
	}

	static JSONObject item(JSONObject channel, GuideProgram program) throws JSONException {
		return new JSONObject().put("_kind", "program")
				.put("category_id", channel.optString("category_id"))
				.put("is_adult", channel.optBoolean("is_adult") || channel.optInt("is_adult", 0) == 1 ? 1 : 0)
				.put("programId", id(channel, program))
				.put("name", program.title).put("channel", channel.optString("name"))
				.put("stream_icon", channel.optString("stream_icon")).put("stream_id", channel.optString("stream_id"))
				.put("start", program.start).put("end", program.end).put("description", program.description);
	}

	static String when(JSONObject item) {
		return DateFormat.format("EEE, MMM d · h:mm a", item.optLong("start")) + " – "
				+ DateFormat.format("h:mm a", item.optLong("end"));
	}

	static void watch(MainActivity activity, JSONObject item) {
		if (!activity.allowed("live", item) || activity.channelControls.hidden(item)) return;
		try {
			// A copy of the item becomes channel-shaped: _kind is set to live and name to the
			// channel name, while stream_id is kept.
			JSONObject channel = new JSONObject(item.toString()).put("_kind", "live").put("name", item.optString("channel"));
			activity.openLiveChannel(channel);
		} catch (Exception ignored) {}
	}

	static void show(MainActivity activity, JSONObject item) {
		show(activity, item, () -> watch(activity, item));
	}

	/**
	 * The dialog is built before the buttons so their actions can dismiss it. The saved state is
	 * read once when the dialog opens; the My List button either removes the entry or rebuilds the
	 * channel and program to toggle it in, then refreshes the reminders.
	 */
	static void show(MainActivity activity, JSONObject item, Runnable watchChannel) {
		LinearLayout layout = activity.column();
		layout.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
		TextView details = activity.text(item.optString("channel") + "\n" + when(item) + "\n\n"
				+ item.optString("description", "No description supplied."), 16, activity.muted);
		details.setMaxLines(6); details.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(details);
		layout.addView(activity.text("Watch channel opens the live broadcast. A saved program is not a recording.", 13, activity.muted));
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(item.optString("name")).setView(layout)
				.setNegativeButton("Back", null).create();
		layout.addView(activity.button("Watch channel", () -> { dialog.dismiss(); watchChannel.run(); }));
		boolean saved = contains(activity, item.optString("programId"));
		layout.addView(activity.button(saved ? "Remove from My List" : "Add to My List", () -> {
			if (saved) remove(activity, item.optString("programId"));
			else try {
				JSONObject channel = new JSONObject(item.toString()).put("name", item.optString("channel"));
				SavedPrograms.toggle(activity, channel, new GuideProgram(item.optLong("start"), item.optLong("end"),
						item.optString("name"), item.optString("description")));
			} catch (Exception ignored) {}
			dialog.dismiss();
			ProgramReminders.refresh(activity);
		}));
		// The reminder button appears only for future programs, or when a reminder already exists
		// so that a past one can still be removed.
		if (item.optLong("start") > System.currentTimeMillis()
				|| ProgramReminders.contains(activity, item.optString("programId"))) {
			boolean reminded = ProgramReminders.contains(activity, item.optString("programId"));
			layout.addView(activity.button(reminded ? "Remove reminder" : "Set reminder", () -> {
				dialog.dismiss(); ProgramReminders.toggle(activity, item);
			}));
		}
		dialog.show();
	}
}
