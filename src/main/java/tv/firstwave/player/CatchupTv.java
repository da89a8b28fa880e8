/*
 * Lists a channel's past programs in a chain of dialogs and plays a chosen one from the provider's
 * archive. open() passes through the channel lock gate, and load() reads the local guide and the
 * provider listing on a background task and merges the eligible programs. The days, list and
 * details dialogs then follow, each rebuilding the previous one on Back. A request ticket and a
 * scope string of host and username, checked through current() at each step, keep stale results
 * and old accounts from showing. address() turns a program into a stream URL, through M3uCatchup
 * for playlists or a timeshift path for Xtream.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

final class CatchupTv {
    final LiveGuide guide;
    final MainActivity activity;
    AlertDialog dialog;
    /**
     * Ticket counter: load() takes the next value, and Cancel, dismissal or close() increments it
     * so a pending background result no longer matches.
     */
    int request;
    boolean closed;

    CatchupTv(LiveGuide guide) {
        this.guide = guide;
        this.activity = guide.a;
    }

    /**
     * An Xtream channel needs tv_archive set to 1, a positive archive duration, a numeric
     * stream_id and a valid host; playlist channels are judged by M3uCatchup.
     */
    static boolean supported(MainActivity activity, JSONObject channel) {
        if (activity.demo || channel == null) return false;
        if (activity.isM3u()) return M3uCatchup.supported(channel);
        return channel.optInt("tv_archive") == 1
                && channel.optInt("tv_archive_duration") > 0
                && channel.optString("stream_id").matches("[0-9]+")
                && ProviderMigration.validAddress(activity.host);
    }

    /**
     * Playlist channels are recognised by a non-empty direct_url, not by the activity's mode. The
     * program must have ended by now and started inside the archive window: with 3 days, start
     * must be at least now minus 259,200,000 ms.
     */
    static boolean eligible(JSONObject channel, GuideProgram program, long now) {
        boolean m3u = !channel.optString("direct_url").isEmpty();
        int days = m3u ? M3uCatchup.days(channel) : channel.optInt("tv_archive_duration");
        return (m3u ? M3uCatchup.supported(channel) : channel.optInt("tv_archive") == 1) && days > 0
                && program != null && program.start > 0 && program.end > program.start
                && program.end <= now && program.start >= now - days * 86_400_000L;
    }

    /**
     * Only an exact match against the available zone IDs is used; a missing server_info or an
     * unknown name falls back to UTC.
     */
    static TimeZone timezone(JSONObject response) {
        JSONObject server = response.optJSONObject("server_info");
        String id = server == null ? "" : server.optString("timezone");
        for (String valid : TimeZone.getAvailableIDs()) if (valid.equals(id)) return TimeZone.getTimeZone(id);
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Throws for an ineligible program, which play() turns into a toast. For Xtream, the start is
     * cut down to the whole minute and the duration in minutes is rounded up from that start:
     * 20:05:30 to 21:00:10 gives a start of 20:05 and 56 minutes.
     */
    static String address(MainActivity activity, JSONObject channel, GuideProgram program, long now) {
        if (!supported(activity, channel) || !eligible(channel, program, now))
            throw new IllegalArgumentException("Archive unavailable");
        if (activity.isM3u())
            return M3uCatchup.build(channel, program.start, program.end, now);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        format.setTimeZone(activity.archiveTimezone);
        long start = program.start / 60_000L * 60_000L;
        long duration = (program.end - start + 59_999L) / 60_000L;
        return activity.host + "/timeshift/" + activity.enc(activity.username)
                + "/" + activity.enc(activity.password)
                + "/" + duration
                + "/" + format.format(new Date(start))
                + "/" + activity.enc(channel.optString("stream_id")) + ".ts";
    }

    /**
     * Keyed by start time in reverse order, so the list is newest first. Provider programs are
     * added before local ones, so a local program replaces a provider program with the same start.
     */
    static List<GuideProgram> available(
            JSONObject channel,
            List<GuideProgram> local,
            List<GuideProgram> provider,
            long now) {
        TreeMap<Long, GuideProgram> unique = new TreeMap<>(Collections.reverseOrder());
        for (List<GuideProgram> source : Arrays.asList(provider, local)) {
            for (GuideProgram program : source) {
                if (eligible(channel, program, now)) unique.put(program.start, program);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * False after close(), after the guide is disposed, or once the host or username differs from
     * the one the flow began with.
     */
    boolean current(String scope) {
        return !closed
                && !guide.disposed
                && scope.equals(activity.host + ":" + activity.username);
    }

    /**
     * Incrementing request also discards any listing still loading in the background.
     */
    void close() {
        closed = true;
        request++;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    void open(JSONObject channel) {
        if (!supported(activity, channel)) return;
        // A locked channel loads only after the gate succeeds and only if the guide is still open.
        if (activity.channelControls.locked(channel)) activity.channelControls.gate(() -> {
            if (!guide.disposed) load(channel);
        });
        else load(channel);
    }

    void load(JSONObject channel) {
        // Clears a previous close() so the flow can be reopened; the ticket taken here identifies
        // this load.
        closed = false;
        int ticket = ++request;
        String scope = activity.host + ":" + activity.username;
        String url = activity.api("get_simple_data_table")
                + "&stream_id=" + activity.enc(channel.optString("stream_id"));
        TimeZone timezone = activity.archiveTimezone;
        boolean m3u = activity.isM3u();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Catch-up · " + channel.optString("name"))
                .setMessage("Loading past programs…")
                .setNegativeButton("Cancel", (d, w) -> request++)
                .create();
        // Dismissing the loading dialog invalidates the ticket in the same way as its Cancel
        // button.
        dialog.setOnCancelListener(d -> request++);
        dialog.show();
        activity.async(() -> {
            List<GuideProgram> local;
            try {
                // A failed local guide read counts as an empty guide, while a failed provider
                // listing also sets unavailable, which picks the error message below.
                local = activity.fullEpg.read(channel.optString("epg_channel_id"));
            } catch (Exception ignored) {
                local = Collections.emptyList();
            }
            List<GuideProgram> provider;
            boolean unavailable = false;
            try {
                // Playlists have no provider listing and rely on the downloaded guide alone.
                if (m3u) provider = Collections.emptyList();
                else provider = GuideProgram.parse(new JSONObject(activity.get(url)), timezone);
            } catch (Exception ignored) {
                provider = Collections.emptyList();
                unavailable = true;
            }
            List<GuideProgram> programs = available(channel, local, provider, System.currentTimeMillis());
            boolean failed = unavailable;
            activity.ui(() -> {
                // A result for an older ticket or another account is dropped without touching the
                // dialogs.
                if (ticket != request || !current(scope)) return;
                dialog.dismiss();
                if (programs.isEmpty())
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("No past programs available")
                            .setMessage(failed
                                    ? "Could not retrieve the provider’s archive listings. Try again shortly or update your guide."
                                    : m3u
                                    ? "No completed programs were found in your downloaded guide. Add or update the XMLTV source under Settings → EPG, and check that its channel IDs match this playlist."
                                    : "No completed programs were found within this channel’s archive window. Update your guide or try again later.")
                            .setPositiveButton("Close", null)
                            .show();
                else days(channel, programs, scope);
            });
        });
    }

    /**
     * Programs arrive newest first, so the LinkedHashMap keeps days newest first, and programs
     * within each day stay newest first; labels use the device's locale.
     */
    void days(JSONObject channel, List<GuideProgram> programs, String scope) {
        if (!current(scope)) return;
        LinkedHashMap<String, List<GuideProgram>> groups = new LinkedHashMap<>();
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        for (GuideProgram program : programs)
            groups.computeIfAbsent(day.format(new Date(program.start)), k -> new ArrayList<>()).add(program);
        String[] labels = groups.keySet().toArray(new String[0]);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Catch-up · " + channel.optString("name"))
                .setItems(labels, (d, option) ->
                        list(channel, programs, groups.get(labels[option]), labels[option], scope))
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Back and dismissal both return to the day list built from the full program list.
     */
    void list(JSONObject channel, List<GuideProgram> all, List<GuideProgram> programs, String day, String scope) {
        if (!current(scope)) return;
        String[] labels = new String[programs.size()];
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.getDefault());
        for (int i = 0; i < labels.length; i++) {
            GuideProgram program = programs.get(i);
            labels[i] = time.format(new Date(program.start)) + " · " + program.title;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(day)
                .setItems(labels, (d, option) -> {
                    GuideProgram program = programs.get(option);
                    // The back action reopens this same day's list from the details dialog.
                    details(channel, program, () -> list(channel, all, programs, day, scope), scope);
                })
                .setNegativeButton("Back", (d, w) -> days(channel, all, scope))
                .create();
        dialog.setOnCancelListener(d -> days(channel, all, scope));
        dialog.show();
    }

    /**
     * Dismissing has the same effect as Back, returning to the caller's list through back.
     */
    void details(
            JSONObject channel, GuideProgram program, Runnable back, String scope) {
        if (!current(scope)) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(program.title)
                .setMessage(DateFormat.format("EEE, MMM d, h:mm a", program.start)
                        + " – "
                        + DateFormat.format("h:mm a", program.end)
                        + "\n\n"
                        + program.description)
                .setPositiveButton("Play catch-up", (d, w) -> play(channel, program, scope))
                .setNegativeButton("Back", (d, w) -> back.run())
                .create();
        dialog.setOnCancelListener(d -> back.run());
        dialog.show();
    }

    /**
     * current() is checked again inside start because the lock gate can run it later.
     */
    void play(JSONObject channel, GuideProgram program, String scope) {
        if (!current(scope)) return;
        Runnable start = () -> {
            if (!current(scope)) return;
            try {
                // The URL is built with the current time, so a program that has left the archive
                // window since the list was built ends up in the toast branch.
                String url = address(activity, channel, program, System.currentTimeMillis());
                // Works on a copy parsed from the channel's text, so the listed channel object
                // keeps its own name and URL.
                JSONObject item = new JSONObject(channel.toString())
                        .put("name", program.title + " · Catch-up")
                        .put("direct_url", url)
                        .put("_catchup", true)
                        .put("_restart", true);
                guide.suspend();
                activity.playAuthorized(item, true);
            } catch (Exception error) {
                Toast.makeText(activity,
                        "This program is no longer available for catch-up",
                        Toast.LENGTH_LONG).show();
            }
        };
        if (activity.channelControls.locked(channel)) activity.channelControls.gate(start);
        else start.run();
    }
}
