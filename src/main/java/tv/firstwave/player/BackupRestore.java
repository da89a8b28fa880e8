/*
 * Builds and checks settings backups as JSON and writes them back into SharedPreferences. For
 * export, exportDevice calls export for each profile, and export runs the raw preferences through
 * prepare, so only keys recognised for the given account and passing validation are written. For
 * restore, read parses the input and prepareDevice turns it into a DevicePlan, calling prepare and
 * programs for each profile without writing anything. DevicePlan.apply then commits the profile
 * list, category rules and each profile's values through apply. A value that fails a check throws,
 * so a bad backup is rejected before anything is stored.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackupRestore {
    static final String FORMAT = "sidekick-player-v2";
    /**
     * Keys restored as booleans whatever the account; boolean keys with per-account prefixes are
     * recognised separately in prepare.
     */
    static final Set<String> BOOL = new HashSet<>(Arrays.asList("startOnHome",
            "startLastChannel", "confirmExit", "autoNextEpisode", "liveCaptionsEnabled",
            "liveTs", "playlistEnabled", "playlistOnStart", "epgDescriptions",
            "epgOnStart", "epgOnPlaylist", "xmltvEnabled", "groupShows", "groupMovies",
            "search:Movies", "search:Shows", "search:Programs", "search:TV"));
    /**
     * Plain text keys, held to the same 256-character, single-line check as the per-account text
     * keys.
     */
    static final Set<String> STR = new HashSet<>(Arrays.asList("userAgent",
            "playlistUserAgent", "playlistName"));
    /**
     * Checked values ready to write, keyed by preference name; the Java type of each value decides
     * which editor method apply uses.
     */
    final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * Count of backup keys that prepare did not recognise; these are skipped rather than rejected.
     */
    int ignored;

    /**
     * One profile to restore: its id, display name, account, child flag and checked settings, plus
     * the allowed category sets keyed by "live", "vod" and "series".
     */
    static final class ProfilePlan {
        String id, name, account;
        boolean child;
        BackupRestore data;
        final Map<String, Set<String>> allowed = new HashMap<>();
    }

    /**
     * legacy marks a backup without the profile format, which holds exactly one row; active is the
     * profile selected after restore and defaults to "main".
     */
    static final class DevicePlan {
        boolean legacy;
        final ArrayList<ProfilePlan> rows = new ArrayList<>();
        String active = "main";

        boolean apply(ViewerProfiles profiles) {
            // A legacy plan only writes settings into the currently active profile and leaves the
            // profile list, the active selection and the category rules unchanged.
            if (legacy) return rows.get(0).data.apply(profiles.preferences(profiles.active));
            try {
                JSONArray list = new JSONArray();
                SharedPreferences.Editor editor = profiles.store.edit();
                // Drops this account's allowed: rules first, so rules for profiles missing from
                // the backup do not remain; other accounts' rules are not in the backup and stay.
                for (String key : profiles.store.getAll().keySet())
                    if (key.matches("allowed:[^:]*:" + Pattern.quote(rows.get(0).account)
                            + ":[^:]*")) editor.remove(key);
                for (ProfilePlan row : rows) {
                    // The main profile is not part of the JSON list; only its name is stored,
                    // under mainName.
                    if (row.id.equals("main")) editor.putString("mainName", row.name);
                    else list.put(new JSONObject().put("id", row.id).put("name", row.name).put(
                            "child", row.child));
                    // Each kind's rule set replaces the stored one for this profile and account;
                    // an empty set is written when the backup had no rules for that kind.
                    for (String kind : new String[] {"live", "vod", "series"})
                        editor.putStringSet(profiles.ruleKey(row.id, row.account, kind),
                                row.allowed.get(kind));
                }
                // The profile list and active id are committed before any profile's settings; if
                // that commit fails, false is returned and no profile settings are written.
                if (!editor.putString("list", list.toString()).putString("active", active).commit())
                    return false;
                boolean ok = true;
                // Each profile's settings are applied even after an earlier one fails, because
                // apply runs before ok is checked; the result is false if any commit failed. Keys
                // missing from the backup stay as they are, since apply only puts values.
                for (ProfilePlan row : rows)
                    ok = row.data.apply(profiles.preferences(row.id)) && ok;
                return ok;
            } catch (JSONException exc) {
                return false;
            }
        }

        /**
         * Total number of checked values across all profiles.
         */
        int values() {
            int n = 0;
            for (ProfilePlan row : rows) n += row.data.values.size();
            return n;
        }

        /**
         * Total number of unrecognised keys skipped across all profiles.
         */
        int ignored() {
            int n = 0;
            for (ProfilePlan row : rows) n += row.data.ignored;
            return n;
        }
    }

    /**
     * Reads the whole stream as UTF-8 JSON and stops once the data would pass 2,097,152 bytes. The
     * check runs before each chunk is added: with 2,090,000 bytes buffered, a further 8,192-byte
     * read would reach 2,098,192 and throws. Malformed JSON throws JSONException.
     */
    static JSONObject read(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1;) {
            if (out.size() + n > 2097152) throw new IOException("Backup exceeds 2 MB");
            out.write(buffer, 0, n);
        }
        return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
    }

    static JSONObject export(SharedPreferences prefs, String account) throws Exception {
        JSONObject raw = new JSONObject();
        // Sets become JSONArray so they match the form prepare expects for set keys and favorites.
        for (Map.Entry<String, ?> item : prefs.getAll().entrySet())
            raw.put(item.getKey(), item.getValue() instanceof Set
                    ? new JSONArray((Set<?>) item.getValue()) : item.getValue());
        // Running the preferences through prepare keeps only the keys it recognises for this
        // account, and fails the export if a stored value does not pass its check.
        BackupRestore backup = prepare(raw, account, prefs);
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> item : backup.values.entrySet()) {
            Object value = item.getValue();
            // prepare merges in the favorites already in prefs, which can belong to other
            // accounts, so the set is filtered again to this account's prefix.
            if (item.getKey().equals("favorites")) {
                Set<String> kept = new HashSet<>();
                for (String favorite : (Set<String>) value)
                    if (favorite.startsWith(account + ":")) kept.add(favorite);
                value = kept;
            }
            result.put(item.getKey(), value instanceof Set
                    ? new JSONArray((Set<?>) value) : value);
        }
        // The size is measured on the indented text and matches the limit read applies when the
        // file is loaded.
        if (result.toString(2).getBytes(StandardCharsets.UTF_8).length > 2097152)
            throw new IOException("Backup exceeds 2 MB");
        return result;
    }

    static JSONObject exportDevice(ViewerProfiles profiles, String account) throws Exception {
        // prepareDevice checks the format marker to tell this layout from a single-profile backup;
        // active records the profile selected at export.
        JSONObject out = new JSONObject().put("format", FORMAT).put("created",
                System.currentTimeMillis()).put("active", profiles.active);
        JSONArray rows = new JSONArray();
        for (JSONObject row : profiles.rows()) {
            String id = row.optString("id");
            JSONObject item = new JSONObject().put("id", id).put("name", row.optString("name"))
                    .put("child", row.optBoolean("child")).put("data",
                            export(profiles.preferences(id), account));
            JSONObject allowed = new JSONObject();
            for (String kind : new String[] {"live", "vod", "series"})
                allowed.put(kind, new JSONArray(profiles.store.getStringSet(
                        profiles.ruleKey(id, account, kind), Collections.emptySet())));
            rows.put(item.put("allowed", allowed));
        }
        out.put("profiles", rows);
        if (out.toString(2).getBytes(StandardCharsets.UTF_8).length > 2097152)
            throw new IOException("Backup exceeds 2 MB");
        return out;
    }

    /**
     * Checks a whole backup into a DevicePlan without writing anything; a failed check throws, so
     * either the full plan is built or the restore stops before any write.
     */
    static DevicePlan prepareDevice(JSONObject root, ViewerProfiles profiles, String account)
            throws Exception {
        DevicePlan plan = new DevicePlan();
        // Backups without the profile format hold the settings of a single profile
        if (!FORMAT.equals(root.optString("format"))) {
            ProfilePlan row = new ProfilePlan();
            row.id = profiles.active;
            row.name = profiles.name();
            row.account = account;
            row.data = prepare(root, account, profiles.preferences(row.id));
            // Empty rule sets keep the row complete, though a legacy plan's apply never writes
            // rules.
            for (String kind : new String[] {"live", "vod", "series"})
                row.allowed.put(kind, new HashSet<>());
            plan.rows.add(row);
            plan.legacy = true;
            return plan;
        }
        JSONArray rows = root.optJSONArray("profiles");
        // A profile backup holds between one and six profiles.
        if (rows == null || rows.length() < 1 || rows.length() > 6)
            throw new IOException("Invalid profile backup");
        Set<String> ids = new HashSet<>();
        boolean primary = false;
        for (int n = 0; n < rows.length(); n++) {
            JSONObject saved = rows.optJSONObject(n);
            if (saved == null) throw new IOException("Invalid profile backup");
            ProfilePlan row = new ProfilePlan();
            row.id = saved.optString("id");
            row.name = saved.optString("name").trim();
            row.child = saved.optBoolean("child");
            row.account = account;
            // Ids must be "main" or 36 characters of lowercase hex digits and hyphens. Duplicate
            // ids, and names that are empty after trimming or longer than 30 characters, reject
            // the whole backup.
            if ((!row.id.equals("main") && !row.id.matches("[a-f0-9-]{36}"))
                    || !ids.add(row.id) || row.name.isEmpty() || row.name.length() > 30)
                throw new IOException("Invalid profile backup");
            // The main profile is never restored as a child profile, and its presence is required
            // after the loop.
            if (row.id.equals("main")) {
                row.child = false;
                primary = true;
            }
            // Restoring any child profile needs a parental PIN already set on this device.
            if (row.child && !profiles.activity.channelControls.hasPin())
                throw new IOException("Set a parental PIN before restoring child profiles");
            JSONObject data = saved.optJSONObject("data");
            if (data == null) throw new IOException("Invalid profile data");
            // Each profile's settings are checked against that profile's own preferences, which
            // prepare consults only for existing favorites.
            row.data = prepare(data, account, profiles.preferences(row.id));
            JSONObject allowed = saved.optJSONObject("allowed");
            if (allowed == null) allowed = new JSONObject();
            // A missing allowed object or kind gives an empty set. Each kind accepts at most 5000
            // entries, each a string of at most 512 characters, and duplicates collapse in the
            // set.
            for (String kind : new String[] {"live", "vod", "series"}) {
                JSONArray stored = allowed.optJSONArray(kind);
                Set<String> rules = new HashSet<>();
                if (stored != null) {
                    if (stored.length() > 5000) throw new IOException("Too many allowed categories");
                    for (int i = 0; i < stored.length(); i++) {
                        Object value = stored.get(i);
                        if (!(value instanceof String) || ((String) value).length() > 512)
                            throw new IOException("Invalid category rule");
                        rules.add((String) value);
                    }
                }
                row.allowed.put(kind, rules);
            }
            plan.rows.add(row);
        }
        if (!primary) throw new IOException("The main profile is missing");
        String next = root.optString("active", "main");
        // An active id that is not among the restored profiles falls back to "main".
        plan.active = ids.contains(next) ? next : "main";
        return plan;
    }

    /**
     * Takes the stored programs value, a JSON array encoded as a string, and rebuilds each entry
     * from known fields only, returning the cleaned array as a string. At most 500 entries are
     * allowed, and a non-object entry makes getJSONObject throw.
     */
    static String programs(Object value) throws Exception {
        if (!(value instanceof String)) throw new IOException("Invalid saved programs");
        JSONArray source = new JSONArray((String) value);
        JSONArray safe = new JSONArray();
        if (source.length() > 500) throw new IOException("Too many saved programs");
        Set<String> ids = new HashSet<>();
        for (int n = 0; n < source.length(); n++) {
            JSONObject item = source.getJSONObject(n);
            // _kind is always set to "program"; fields other than those copied below are dropped.
            JSONObject out = new JSONObject().put("_kind", "program");
            for (String key : new String[] {"stream_id", "name", "channel", "description"}) {
                Object text = item.opt(key);
                // description may be up to 16000 characters, the other three text fields up to
                // 512.
                if (!(text instanceof String)
                        || ((String) text).length() > (key.equals("description") ? 16000 : 512))
                    throw new IOException("Invalid program text");
                out.put(key, text);
            }
            if (item.has("category_id")) {
                Object category = item.get("category_id");
                if (!(category instanceof String) || ((String) category).length() > 512)
                    throw new IOException("Invalid program category");
                out.put("category_id", category);
            }
            for (String key : new String[] {"start", "end"}) {
                Object time = item.opt(key);
                // Times must be non-negative whole numbers: 1500.0 passes, while 1500.5 fails
                // because its double value differs from its long value.
                if (!(time instanceof Number) || ((Number) time).longValue() < 0
                        || ((Number) time).doubleValue() != ((Number) time).longValue())
                    throw new IOException("Invalid program time");
                out.put(key, ((Number) time).longValue());
            }
            // A listing must end after it starts and must name a stream.
            if (out.getLong("end") <= out.getLong("start") || out.getString("stream_id").isEmpty())
                throw new IOException("Invalid program listing");
            // Entries are keyed by stream and start, so stream_id "42" starting at 1000 gives
            // "42:1000"; a later entry with the same key is dropped and the first one kept.
            String id = out.getString("stream_id") + ":" + out.getLong("start");
            out.put("programId", id);
            if (ids.add(id)) safe.put(out);
        }
        return safe.toString();
    }

    /**
     * Sorts each key into a type by exact name or per-account prefix, checks its value and stores
     * the result in values. current is read only for existing favorites.
     */
    static BackupRestore prepare(JSONObject root, String account, SharedPreferences current)
            throws Exception {
        BackupRestore restore = new BackupRestore();
        // An object with more than 20000 keys is rejected outright.
        if (root.length() > 20000) throw new IOException("Too many backup entries");
        // The trailing colon stops account "a" from matching keys of account "ab".
        String owner = account + ":";
        for (Iterator<String> it = root.keys(); it.hasNext();) {
            String key = it.next();
            Object value = root.get(key);
            boolean bool = BOOL.contains(key);
            boolean number = false, text = STR.contains(key), set = false, array = false;
            // Per-account prefixes decide the type: watched and seriesActive are booleans, resume,
            // duration and lastPlayed are non-negative longs, and the season and episode keys are
            // text.
            for (String base : new String[] {"watched:", "seriesActive:"})
                if (key.startsWith(base + owner)) bool = true;
            for (String base : new String[] {"resume:", "duration:", "lastPlayed:"})
                if (key.startsWith(base + owner)) number = true;
            for (String base : new String[] {"season:", "episode:", "continueSeason:",
                    "continueEpisode:"})
                if (key.startsWith(base + owner)) text = true;
            // hidden and hiddenGroups are string sets sent as JSON arrays; order and recent are
            // strings that hold a JSON array.
            if (key.equals("channels:" + account + ":hidden")
                    || key.equals("channels:" + account + ":hiddenGroups")) set = true;
            if (key.equals("channels:" + account + ":order")
                    || key.equals("recent:" + account)) array = true;
            // Specific keys are checked before the type flags, so programs and the fixed choices
            // below win over the generic handling.
            if (key.equals("channels:" + account + ":programs"))
                restore.values.put(key, programs(value));
            else if (key.equals("showsSort") || key.equals("moviesSort")) {
                // Sort orders must be whole numbers from 0 to 4: 2.0 is stored as Integer 2, while
                // 2.5 fails because doubleValue differs from intValue.
                if (!(value instanceof Number) || ((Number) value).doubleValue()
                        != ((Number) value).intValue() || ((Number) value).intValue() < 0
                        || ((Number) value).intValue() > 4)
                    throw new IOException("Invalid sort order");
                restore.values.put(key, ((Number) value).intValue());
            } else if (key.equals("preferredAudioLanguage") || key.equals("preferredSubtitleLanguage")
                    || key.equals("preferredLiveAudioLanguage")
                    || key.equals("preferredLiveSubtitleLanguage")) {
                // The language, highlight and background values must each pass their own
                // validator.
                if (!(value instanceof String) || !PlaybackLanguages.validTag((String) value))
                    throw new IOException("Unsupported language");
                restore.values.put(key, value);
            } else if (key.equals("highlightColor")) {
                if (!(value instanceof String) || !Appearance.validHighlight((String) value))
                    throw new IOException("Unsupported highlight color");
                restore.values.put(key, value);
            } else if (key.equals("backgroundTheme")) {
                if (!(value instanceof String) || !Appearance.valid((String) value))
                    throw new IOException("Unsupported background color");
                restore.values.put(key, value);
            } else if (bool) {
                if (!(value instanceof Boolean)) throw new IOException("Invalid setting type");
                restore.values.put(key, value);
            } else if (number) {
                // Progress values are stored as Long so that apply writes them with putLong.
                if (!(value instanceof Number) || ((Number) value).longValue() < 0
                        || ((Number) value).doubleValue() != ((Number) value).longValue())
                    throw new IOException("Invalid progress value");
                restore.values.put(key, ((Number) value).longValue());
            } else if (text) {
                // Text is limited to 256 characters, with no carriage return or line feed.
                if (!(value instanceof String) || ((String) value).length() > 256
                        || ((String) value).contains("\r") || ((String) value).contains("\n"))
                    throw new IOException("Invalid text setting");
                restore.values.put(key, value);
            } else if (key.equals("pictureMode") || key.equals("livePictureMode")
                    || key.equals("playlistHours") || key.equals("epgHours")
                    || key.equals("epgPastDays")) {
                if (!(value instanceof Number)) throw new IOException("Invalid setting type");
                int numberValue = ((Number) value).intValue();
                // Allowed values: picture modes 0, 3 or 4; epgPastDays 0, 1, 3, 7 or 14;
                // playlistHours and epgHours 1, 6, 12 or 24. A value of 6.5 fails, since it
                // matches option 6 by intValue but its double value differs.
                int[] allowed = key.equals("pictureMode") || key.equals("livePictureMode")
                        ? new int[] {0, 3, 4} : key.equals("epgPastDays")
                        ? new int[] {0, 1, 3, 7, 14} : new int[] {1, 6, 12, 24};
                boolean ok = false;
                for (int option : allowed)
                    ok = ok || (option == numberValue
                            && ((Number) value).doubleValue() == numberValue);
                if (!ok) throw new IOException("Unsupported setting value");
                restore.values.put(key, numberValue);
            } else if (set || array) {
                JSONArray old = null;
                // Set keys must arrive as a JSONArray, as export writes them, while array keys
                // must arrive as a string that parses to a JSON array.
                if (set) {
                    if (value instanceof JSONArray) old = (JSONArray) value;
                } else if (value instanceof String) old = new JSONArray((String) value);
                if (old == null || old.length() > 20000)
                    throw new IOException("Invalid channel list");
                // The LinkedHashSet drops duplicates and keeps first-seen order, so ["a","b","a"]
                // becomes ["a","b"]; at most 20000 ids are allowed, each up to 256 characters.
                Set<String> ids = new LinkedHashSet<>();
                for (int n = 0; n < old.length(); n++) {
                    Object id = old.get(n);
                    if (!(id instanceof String) || ((String) id).length() > 256)
                        throw new IOException("Invalid channel ID");
                    ids.add((String) id);
                }
                // Set keys stay a Set for putStringSet; array keys go back to JSON text for
                // putString.
                restore.values.put(key, set ? ids : new JSONArray(ids).toString());
            } else if (key.equals("favorites")) {
                if (!(value instanceof JSONArray)) throw new IOException("Invalid favorites");
                // Restored favorites are added to the profile's current ones and never replace
                // them. Backup entries for other accounts are skipped, and a non-string entry
                // rejects the backup.
                Set<String> favorites = new HashSet<>(
                        current.getStringSet("favorites", Collections.emptySet()));
                JSONArray old = (JSONArray) value;
                for (int n = 0; n < old.length(); n++) {
                    Object id = old.get(n);
                    if (!(id instanceof String)) throw new IOException("Invalid favorite ID");
                    if (((String) id).startsWith(owner)) favorites.add((String) id);
                }
                restore.values.put(key, favorites);
            } else if (key.startsWith("favorite_item:" + owner)) {
                if (!(value instanceof String)) throw new IOException("Invalid favorite");
                // Only the listed fields are kept, each turned into a string of at most 512
                // characters; other fields are dropped.
                JSONObject old = new JSONObject((String) value), safe = new JSONObject();
                for (String field : new String[] {"stream_id", "series_id", "name",
                        "category_id", "_kind", "container_extension"})
                    if (old.has(field)) {
                        String fragment = old.optString(field);
                        if (fragment.length() > 512)
                            throw new IOException("Invalid favorite metadata");
                        safe.put(field, fragment);
                    }
                restore.values.put(key, safe.toString());
            } else restore.ignored++;
        }
        return restore;
    }

    /**
     * Writes each value with the editor method that matches its type and commits synchronously,
     * returning whether the commit succeeded; keys not in values are left untouched.
     */
    boolean apply(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        for (Map.Entry<String, Object> item : values.entrySet()) {
            String key = item.getKey();
            Object value = item.getValue();
            if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) edit.putInt(key, (Integer) value);
            else if (value instanceof Long) edit.putLong(key, (Long) value);
            else if (value instanceof Set) edit.putStringSet(key, (Set<String>) value);
            else edit.putString(key, (String) value);
        }
        return edit.commit();
    }
}
