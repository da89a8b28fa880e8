/*
 * Keeps per-account dashboard options in a private preferences file: stream format, plus whether
 * TV and VOD sections show. Each entry's key is a SHA-256 hex digest of the normalized host and
 * username, followed by a suffix. read and save get that digest through a per-activity cache. copy
 * migrates entries when a host changes. enabled, includes and preferTransportStream answer UI
 * questions from these entries, but bypass them for demo and M3U sessions.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.WeakHashMap;

/** Stores dashboard choices separately for each account/provider. */
final class XtreamOptions {
    static final class State {
        final String format;
        final boolean tv;
        final boolean vod;

        State(String format, boolean tv, boolean vod) {
            // Any format other than "ts", null included, is stored as "m3u8".
            this.format = "ts".equals(format) ? "ts" : "m3u8";
            this.tv = tv;
            this.vod = vod;
        }
    }

    /**
     * Weak keys let an activity's entry drop once nothing else refers to it; the shown code
     * reaches this map only inside synchronized currentKey.
     */
    static final WeakHashMap<MainActivity, AccountKey> keys = new WeakHashMap<>();

    /** Caches each activity's account digest until the host or username changes. */
    static synchronized String currentKey(MainActivity activity, String host, String user) {
        AccountKey stored = keys.get(activity);
        // A cached digest is reused only while both host and user match exactly.
        if (stored == null || !Objects.equals(host, stored.host) || !Objects.equals(user, stored.user)) {
            stored = new AccountKey(host, user);
            keys.put(activity, stored);
        }
        return stored.key;
    }

    static final class AccountKey {
        final String host;
        final String user;
        final String key;

        AccountKey(String host, String user) {
            this.host = host;
            this.user = user;
            key = XtreamOptions.key(host, user);
        }
    }

    private XtreamOptions() {}

    static SharedPreferences store(MainActivity a) {
        return a.getSharedPreferences("xtream_options", MainActivity.MODE_PRIVATE);
    }

    static String key(String host, String user) {
        String clean = host == null ? "" : host.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((clean + "\n" + (user == null ? "" : user)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("account:");
            char[] digits = "0123456789abcdef".toCharArray();
            // Each byte becomes two lowercase hex digits, giving "account:" plus 64 characters.
            for (byte value : digest) hex.append(digits[(value & 0xff) >>> 4]).append(digits[value & 15]);
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    static State read(MainActivity a) { return read(a, a.host, a.username); }

    static State read(MainActivity a, String host, String user) {
        SharedPreferences p = store(a);
        String key = currentKey(a, host, user);
        // With no per-account value, the format follows the global liveTs setting; tv and vod
        // default to shown.
        String defaultFormat = a.prefs != null && a.prefs.getBoolean("liveTs", false) ? "ts" : "m3u8";
        return new State(p.getString(key + ":format", defaultFormat),
            p.getBoolean(key + ":tv", true), p.getBoolean(key + ":vod", true));
    }

    static void save(MainActivity a, String host, String user, State s) throws IOException {
        String key = currentKey(a, host, user);
        // commit writes synchronously and returns false on failure, which becomes an IOException.
        if (!store(a).edit().putString(key + ":format", s.format).putBoolean(key + ":tv", s.tv)
                .putBoolean(key + ":vod", s.vod).commit()) {
            throw new IOException("Provider options could not be saved");
        }
    }

    static void copy(MainActivity a, String oldHost, String newHost, String user) throws IOException {
        String oldKey = key(oldHost, user), newKey = key(newHost, user);
        // Hosts that normalize the same already share entries, so there is nothing to copy.
        if (oldKey.equals(newKey)) return;
        SharedPreferences prefs = store(a);
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        for (String suffix : new String[]{":format", ":tv", ":vod"}) {
            // Copies a suffix only if it exists under the old key and not under the new one, so
            // existing values are never overwritten; the old entries remain.
            if (!prefs.contains(oldKey + suffix) || prefs.contains(newKey + suffix)) continue;
            if (suffix.equals(":format"))
                editor.putString(newKey + suffix, prefs.getString(oldKey + suffix, "m3u8"));
            else editor.putBoolean(newKey + suffix, prefs.getBoolean(oldKey + suffix, true));
            changed = true;
        }
        // Commits only when at least one entry was staged.
        if (changed && !editor.commit()) throw new IOException("Provider options could not be migrated");
    }

    static boolean enabled(MainActivity a, String kind) {
        // Demo and M3U sessions show every section.
        if (a.demo || a.isM3u()) return true;
        // Any kind other than TV, Movies or Shows maps to an empty name and is always enabled.
        String dashboard = "TV".equals(kind) ? "tv" : "Movies".equals(kind)
            || "Shows".equals(kind) ? "vod" : "";
        return dashboard.isEmpty() || store(a).getBoolean(
            currentKey(a, a.host, a.username) + ":" + dashboard, true);
    }

    static boolean includes(MainActivity a, String sectionKind) {
        // For example "episode" maps to "Shows" and so to the :vod flag; unknown kinds pass
        // through unchanged.
        String kind = "live".equals(sectionKind) || "program".equals(sectionKind) ? "TV"
            : "movie".equals(sectionKind) || "vod".equals(sectionKind) ? "Movies"
            : "series".equals(sectionKind) || "episode".equals(sectionKind) ? "Shows" : sectionKind;
        return enabled(a, kind);
    }

    static boolean preferTransportStream(MainActivity a) {
        // Demo and M3U sessions use the global liveTs setting instead of per-account options.
        return !a.demo && !a.isM3u()
            ? "ts".equals(read(a).format) : a.prefs.getBoolean("liveTs", false);
    }
}
