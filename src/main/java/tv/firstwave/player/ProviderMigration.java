/*
 * Supports moving an account to a new provider address. validAddress accepts only http or https
 * URIs that have a host and no user info, query or fragment. copyAccount copies per-account
 * preferences and favorites from the old host:username scope to the new one and leaves the old
 * entries in place.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ProviderMigration {
    static boolean validAddress(String value) {
        try {
            URI uri = new URI(value);
            return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null
                    && uri.getQuery() == null && uri.getFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean copyAccount(SharedPreferences prefs, String oldHost, String newHost, String username) {
        // Same host or empty old host means there is nothing to copy, which counts as success.
        if (oldHost.equals(newHost) || oldHost.isEmpty()) return true;
        String oldScope = oldHost + ":" + username;
        String newScope = newHost + ":" + username;
        String[] prefixes = {
                "favorite_item:", "resume:", "duration:", "lastPlayed:", "watched:", "channels:",
                "browse:", "recent:", "lastChannel:", "mylist:", "seriesActive:", "continueSeason:",
                "continueEpisode:", "season:", "episode:"
        };
        SharedPreferences.Editor edit = prefs.edit();
        for (Map.Entry<String, ?> row : prefs.getAll().entrySet()) {
            String oldKey = row.getKey();
            boolean matches = false;
            // A key matches when it is a listed prefix plus the scope, exactly or followed by a
            // colon. With oldScope "a:u", "resume:a:u" and "resume:a:u:42" match, and
            // "resume:a:uX" does not.
            for (String prefix : prefixes)
                if (oldKey.equals(prefix + oldScope) || oldKey.startsWith(prefix + oldScope + ":"))
                { matches = true; break; }
            if (!matches) continue;
            // replace rewrites every occurrence of the old scope in the key, not only the one
            // after the prefix.
            String newKey = oldKey.replace(oldScope, newScope);
            Object value = row.getValue();
            // Checked against stored values, so anything already saved under the new scope is
            // never overwritten.
            if (prefs.contains(newKey)) continue;
            if (value instanceof String) edit.putString(newKey, (String) value);
            else if (value instanceof Long) edit.putLong(newKey, (Long) value);
            else if (value instanceof Integer) edit.putInt(newKey, (Integer) value);
            else if (value instanceof Boolean) edit.putBoolean(newKey, (Boolean) value);
            else if (value instanceof Float) edit.putFloat(newKey, (Float) value);
            else if (value instanceof Set) edit.putStringSet(newKey, new HashSet<>((Set<String>) value));
        }
        // Favorites beginning with the old scope gain a copy under the new scope. The result of
        // the synchronous commit, covering all queued edits, is returned.
        Set<String> favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
        for (String favorite : new HashSet<>(favorites))
            if (favorite.startsWith(oldScope + ":"))
                favorites.add(newScope + favorite.substring(oldScope.length()));
        return edit.putStringSet("favorites", favorites).commit();
    }
}
