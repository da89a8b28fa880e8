// Stands in for the provider's database: reads stubs/catalogue.json (accounts, channels, movies,
// series, guide schedules, vendor config) and lays out guide programmes around the current time.
package tv.firstwave.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogue {
    static final long DAY = 86_400_000L;

    final JSONObject root;
    final TimeZone timezone;

    Catalogue(JSONObject root) {
        this.root = root;
        timezone = TimeZone.getTimeZone(root.optJSONObject("server").optString("timezone", "UTC"));
    }

    /** Path from the system property standins.catalogue, else stubs/catalogue.json under the working directory. */
    static Catalogue load() throws Exception {
        File file = new File(System.getProperty("standins.catalogue", "stubs/catalogue.json"));
        return new Catalogue(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    JSONObject server() { return root.optJSONObject("server"); }
    JSONObject vendor() { return root.optJSONObject("vendor"); }

    static long today() { long now = System.currentTimeMillis(); return now - now % DAY; }
    /** Seconds since the epoch of midnight UTC so many days ago, so values stay put within a day. */
    static long daysAgo(JSONObject item, String key) { return (today() - item.optLong(key, 0) * DAY) / 1000; }

    JSONObject account(String user, String password) {
        JSONArray accounts = root.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account.optString("username").equals(user) && account.optString("password").equals(password)) return account;
        }
        return null;
    }

    /** Unix seconds, or null when the account never expires. */
    static Object expiry(JSONObject account) {
        if (account.isNull("expires_in_days")) return null;
        return today() / 1000 + account.optLong("expires_in_days") * 86_400L;
    }

    /** Credentials match, the status is Active and the expiry has not passed. */
    static boolean usable(JSONObject account) {
        if (account == null || !"Active".equals(account.optString("status"))) return false;
        Object expiry = expiry(account);
        return expiry == null || (Long) expiry > System.currentTimeMillis() / 1000;
    }

    JSONArray categories(String kind) { return section(kind).optJSONArray("categories"); }
    JSONArray items(String kind) {
        return section(kind).optJSONArray(kind.equals("live") ? "channels" : kind.equals("vod") ? "movies" : "shows");
    }
    JSONObject section(String kind) { return root.optJSONObject(kind.equals("live") ? "live" : kind.equals("vod") ? "vod" : "series"); }

    JSONObject find(String kind, String id) {
        JSONArray items = items(kind);
        String key = kind.equals("series") ? "series_id" : "stream_id";
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString(key).equals(id)) return items.optJSONObject(i);
        return null;
    }

    /** A channel found by stream_id or by epg_channel_id. */
    JSONObject channel(String id) {
        JSONArray channels = items("live");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel.optString("stream_id").equals(id) || !id.isEmpty() && channel.optString("epg_channel_id").equals(id)) return channel;
        }
        return null;
    }

    /** An episode and its show: {episode, show, season}. */
    JSONObject[] episode(String id) {
        JSONArray shows = items("series");
        for (int i = 0; i < shows.length(); i++) {
            JSONArray seasons = shows.optJSONObject(i).optJSONArray("seasons");
            for (int s = 0; s < seasons.length(); s++) {
                JSONArray episodes = seasons.optJSONObject(s).optJSONArray("episodes");
                for (int e = 0; e < episodes.length(); e++)
                    if (episodes.optJSONObject(e).optString("id").equals(id))
                        return new JSONObject[] {episodes.optJSONObject(e), shows.optJSONObject(i), seasons.optJSONObject(s)};
            }
        }
        return null;
    }

    static final class Programme {
        final JSONObject channel; final long index, start, stop; final String title, description;
        Programme(JSONObject channel, long index, long start, long stop, String title, String description) {
            this.channel = channel; this.index = index; this.start = start; this.stop = stop; this.title = title; this.description = description;
        }
    }

    /**
     * Programmes of a channel that overlap [from, to), from its schedule: slot n of slot_minutes
     * (counted from the epoch) carries programme n modulo the list. A channel without a guide id or
     * schedule has none.
     */
    static List<Programme> programmes(JSONObject channel, long from, long to) {
        List<Programme> out = new ArrayList<>();
        JSONObject schedule = channel.optJSONObject("schedule");
        if (schedule == null || channel.optString("epg_channel_id").isEmpty()) return out;
        long slot = schedule.optLong("slot_minutes") * 60_000L;
        JSONArray list = schedule.optJSONArray("programmes");
        for (long n = Math.floorDiv(from, slot); n * slot < to; n++) {
            JSONObject item = list.optJSONObject((int) Math.floorMod(n, (long) list.length()));
            out.add(new Programme(channel, n, n * slot, (n + 1) * slot, item.optString("title"), item.optString("description")));
        }
        return out;
    }

    /** Archive window of a channel in days; 0 when it keeps none. */
    static int archiveDays(JSONObject channel) {
        return channel.optInt("tv_archive") == 1 ? channel.optInt("tv_archive_duration") : 0;
    }
}
