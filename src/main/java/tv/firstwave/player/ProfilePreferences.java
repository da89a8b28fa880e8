/*
 * Implements SharedPreferences over two stores, so that personal keys go to a profile store while
 * all other keys go to a shared device store. personal(key) decides the owner of each key, and
 * every read, write, getAll and listener callback is routed by it. The Change editor holds one
 * editor per store and commits or applies both, using a single editor when the two stores are the
 * same object.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Keeps personal preferences profile-local while device settings stay shared. */
final class ProfilePreferences implements SharedPreferences {
    /**
     * Exact key names that are always personal; other personal keys are matched by prefix in
     * personal(String).
     */
    static final Set<String> PERSONAL = new HashSet<>(Arrays.asList("backgroundTheme", "highlightColor",
        "favorites", "preferredAudioLanguage", "preferredSubtitleLanguage", "pictureMode", "livePictureMode",
        "liveCaptionsEnabled", "preferredLiveAudioLanguage", "preferredLiveSubtitleLanguage", "autoNextEpisode",
        "startOnHome", "startLastChannel", "confirmExit", "showsSort", "moviesSort", "groupShows", "groupMovies"));
    final SharedPreferences device, personal;
    final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners = new IdentityHashMap<>();

    ProfilePreferences(SharedPreferences device, SharedPreferences personal) {
        this.device = device; this.personal = personal;
    }
    static boolean personal(String key) {
        if (PERSONAL.contains(key)) return true;
        // Channel keys are personal except their ":locked" and ":lockedGroups" entries, which stay
        // device-wide.
        if (key.startsWith("channels:")) return !key.endsWith(":locked") && !key.endsWith(":lockedGroups");
        for (String prefix : new String[] {"favorite_item:", "resume:", "duration:", "lastPlayed:", "watched:",
            "browse:", "recent:", "lastChannel:", "mylist:", "seriesActive:", "continueSeason:",
            "continueEpisode:", "season:", "episode:", "search:"}) if (key.startsWith(prefix)) return true;
        return false;
    }
    SharedPreferences source(String key) { return personal(key) ? personal : device; }

    /**
     * Takes from each store only the keys it owns, so a stray entry in the wrong store is hidden.
     */
    public Map<String, ?> getAll() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> item : device.getAll().entrySet()) if (!personal(item.getKey()))
            result.put(item.getKey(), item.getValue());
        for (Map.Entry<String, ?> item : personal.getAll().entrySet()) if (personal(item.getKey()))
            result.put(item.getKey(), item.getValue());
        return result;
    }
    public String getString(String key, String fallback) { return source(key).getString(key, fallback); }
    public Set<String> getStringSet(String key, Set<String> fallback) {
        // Returns a copy, so a caller that changes the set does not change the stored value.
        Set<String> value = source(key).getStringSet(key, fallback); return value == null ? null : new HashSet<>(value);
    }
    public int getInt(String key, int fallback) { return source(key).getInt(key, fallback); }
    public long getLong(String key, long fallback) { return source(key).getLong(key, fallback); }
    public float getFloat(String key, float fallback) { return source(key).getFloat(key, fallback); }
    public boolean getBoolean(String key, boolean fallback) { return source(key).getBoolean(key, fallback); }
    public boolean contains(String key) { return source(key).contains(key); }
    public Editor edit() { return new Change(); }
    /**
     * Wraps each listener in a bridge that forwards a change only when it came from the store
     * owning the key, reporting this object as the source. A null key is always forwarded. The
     * identity map stops the same listener instance from being registered twice.
     */
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        if (listeners.containsKey(listener)) return;
        OnSharedPreferenceChangeListener bridge = (_source, key) -> {
            if (key == null || source(key) == _source) listener.onSharedPreferenceChanged(this, key);
        };
        listeners.put(listener, bridge);
        device.registerOnSharedPreferenceChangeListener(bridge);
        // When both stores are the same object, the bridge is registered once, so it does not
        // receive each change twice.
        if (personal != device) personal.registerOnSharedPreferenceChangeListener(bridge);
    }
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener bridge = listeners.remove(listener);
        if (bridge != null) { device.unregisterOnSharedPreferenceChangeListener(bridge);
            personal.unregisterOnSharedPreferenceChangeListener(bridge); }
    }
    final class Change implements Editor {
        /**
         * Sharing one editor when the stores are the same object makes commit and apply act once.
         */
        final Editor global = device.edit(); final Editor local = personal == device ? global : personal.edit();
        Editor target(String key) { return personal(key) ? local : global; }
        public Editor putString(String key, String value) { target(key).putString(key, value); return this; }
        public Editor putStringSet(String key, Set<String> value) {
            target(key).putStringSet(key, value == null ? null : new HashSet<>(value)); return this; }
        public Editor putInt(String key, int value) { target(key).putInt(key, value); return this; }
        public Editor putLong(String key, long value) { target(key).putLong(key, value); return this; }
        public Editor putFloat(String key, float value) { target(key).putFloat(key, value); return this; }
        public Editor putBoolean(String key, boolean value) { target(key).putBoolean(key, value); return this; }
        public Editor remove(String key) { target(key).remove(key); return this; }
        /**
         * Removes each key that getAll() reports, routed to its owning store, rather than clearing
         * either store as a whole.
         */
        public Editor clear() { for (String key : getAll().keySet()) remove(key); return this; }
        /**
         * The local commit runs even if the global one failed; true is returned only if both
         * succeed.
         */
        public boolean commit() { boolean ok = global.commit(); return local == global ? ok : local.commit() && ok; }
        public void apply() { global.apply(); if (local != global) local.apply(); }
    }
}
