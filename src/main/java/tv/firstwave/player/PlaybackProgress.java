/*
 * Saves the resume position, last-played time, duration and a watched flag per content key in
 * shared preferences. A position near the end counts as finished and resets resume to 0.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

final class PlaybackProgress {
    static void save(SharedPreferences prefs, String key, long position, long duration,
                     boolean completed) {
        // Negative positions are skipped unless completed. For 600000 ms, anything from 570000
        // counts as finished; for 60000 ms, the last 3000 ms.
        if (position < 0 && !completed) return;
        // Within the last 5% (at most 30 s) counts as watched
        boolean finished = completed || duration > 0
                && position >= duration - Math.min(30_000, duration / 20);
        SharedPreferences.Editor edit = prefs.edit()
                .putLong("resume:" + key, finished ? 0 : Math.max(0, position))
                .putLong("lastPlayed:" + key, System.currentTimeMillis());
        if (duration > 0) edit.putLong("duration:" + key, duration);
        if (finished) edit.putBoolean("watched:" + key, true);
        edit.apply();
    }
}
