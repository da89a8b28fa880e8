/*
 * Saves new credentials and the provider's dashboard options as one unit. It first snapshots the
 * three option entries and, when a saved playlist or saved login exists, the raw stored account
 * string. It then writes the options and the account in that order. On any failure it writes the
 * snapshots back with synchronous commits and throws an IOException whose message says whether the
 * rollback itself succeeded. A nonempty activePlaylistId takes priority over saved credentials
 * when choosing which account store to touch.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class XtreamAccountUpdate {
    /** Saves provider options and the stored account together, rolling both back if either save fails. */
    static void persist(MainActivity activity, String user, String password,
            XtreamOptions.State options) throws Exception {
        SharedPreferences optionStore = XtreamOptions.store(activity);
        String optionKey = XtreamOptions.key(activity.host, user);
        Map<String, Object> oldOptions = new HashMap<>();
        for (String suffix : new String[]{":format", ":tv", ":vod"}) {
            // A missing entry is snapshotted as null, which the rollback turns into a removal.
            oldOptions.put(optionKey + suffix, optionStore.getAll().get(optionKey + suffix));
        }
        SharedPreferences persistent = null;
        String key = null;
        String oldAccount = null;
        JSONObject replacement = null;
        if (!activity.activePlaylistId.isEmpty()) {
            JSONObject current = activity.playlistManager.store.find(activity.activePlaylistId);
            if (current == null) throw new IOException("Saved playlist no longer exists");
            // Rebuilt from its string form, so adding user and password does not change the stored
            // object before the save.
            replacement = new JSONObject(current.toString())
                    .put("user", user).put("password", password);
            persistent = activity.playlistManager.store.prefs;
            key = "vault";
        } else if (activity.credentials.hasSaved()) {
            JSONObject current = activity.credentials.load(activity.host);
            // Refuses to overwrite when the stored login no longer belongs to the activity's
            // current username.
            if (current == null || !current.optString("user").equals(activity.username)) {
                throw new IOException("Saved account changed");
            }
            persistent = activity.credentials.prefs;
            key = "account";
        }
        // Snapshot taken before any write; null here means the key was absent.
        if (persistent != null) oldAccount = persistent.getString(key, null);
        try {
            XtreamOptions.save(activity, activity.host, user, options);
            // When neither branch picked a store, only the options are saved.
            if (replacement != null) activity.playlistManager.store.saveAndActivate(replacement);
            else if (persistent != null) activity.credentials.save(activity.host, user, password);
        } catch (Exception error) {
            boolean restoredAccount = true;
            if (persistent != null) {
                SharedPreferences.Editor editor = persistent.edit();
                // Restores absence by removing the key rather than writing an empty value.
                if (oldAccount == null) editor.remove(key);
                else editor.putString(key, oldAccount);
                restoredAccount = editor.commit();
            }
            Object value;
            SharedPreferences.Editor editor = optionStore.edit();
            for (Map.Entry<String, Object> entry : oldOptions.entrySet()) {
                value = entry.getValue();
                if (value == null) editor.remove(entry.getKey());
                else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                else editor.putString(entry.getKey(), (String) value);
            }
            // The first message means both commits returned true; either way the original error is
            // kept as the cause.
            boolean restored = editor.commit() && restoredAccount;
            throw new IOException(restored ? "Account settings could not be saved"
                    : "Account storage needs attention", error);
        }
    }

    private XtreamAccountUpdate() {}
}
