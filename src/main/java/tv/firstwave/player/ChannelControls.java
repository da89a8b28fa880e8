/*
 * Stores per-account channel hiding, channel locking and favorite ordering in SharedPreferences,
 * and guards these settings behind an optional parental PIN. Set keys come from scope(), so each
 * server account, or the demo mode, keeps its own hidden, locked and order lists, while the PIN
 * hash, salt and retry counters are single keys shared by all accounts. Dialog flows such as
 * manage() and settings() go through gate(), which asks for the PIN only once one exists.
 * ensurePin() either checks the PIN or creates one, so that a lock is never added without a PIN.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelControls {
    final MainActivity activity;
    final SharedPreferences prefs;

    ChannelControls(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.prefs;
    }

    /**
     * Builds the preference key, for example host "h", user "u" and type "hidden" give
     * "channels:h:u:hidden", while the demo mode gives "channels:demo:hidden".
     */
    String scope(String type) {
        String owner = activity.demo ? "demo" : activity.host + ":" + activity.username;
        return "channels:" + owner + ":" + type;
    }

    /**
     * Returns a new HashSet copy, because Android requires that the set returned by getStringSet
     * not be modified in place; set() edits this copy and writes it back.
     */
    Set<String> values(String type) {
        return new HashSet<>(prefs.getStringSet(scope(type), Collections.emptySet()));
    }

    void set(String type, String id, boolean enabled) {
        Set<String> values = values(type);
        if (enabled) values.add(id); else values.remove(id);
        prefs.edit().putStringSet(scope(type), values).apply();
    }


    /**
     * A missing stream_id or category_id reads as "", so such an item is hidden only if "" was
     * stored in the matching set.
     */
    boolean hidden(JSONObject item) {
        return values("hidden").contains(item.optString("stream_id"))
                || values("hiddenGroups").contains(item.optString("category_id"));
    }

    /**
     * Stored locks have no effect while no PIN hash exists, so once removePin() deletes the hash,
     * every channel reads as unlocked.
     */
    boolean locked(JSONObject item) {
        return hasPin() && (values("locked").contains(item.optString("stream_id"))
                || values("lockedGroups").contains(item.optString("category_id")));
    }

    boolean hasPin() {
        return prefs.contains("parentPinHash");
    }

    /**
     * Derives a 256-bit PBKDF2-HMAC-SHA256 key with 100,000 iterations and returns it as unwrapped
     * Base64; the finally block clears the char copy of the PIN even when derivation throws.
     */
    static String hash(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 100_000, 256);
        try {
            byte[] digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } finally { spec.clearPassword(); }
    }

    /**
     * Each call draws a new 16-byte salt, so changing the PIN replaces both salt and hash; the
     * failure counters are reset, and commit() writes synchronously before the caller's done
     * action runs.
     */
    void storePin(String pin) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs.edit().putString("parentPinSalt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("parentPinHash", hash(pin, salt)).remove("pinAttempts").remove("pinRetryAt").commit();
    }

    boolean verify(String pin) {
        // While a lockout is active, every attempt, including the right PIN, is refused without
        // being counted.
        if (System.currentTimeMillis() < prefs.getLong("pinRetryAt", 0L)) return false;
        try {
            byte[] salt = Base64.decode(prefs.getString("parentPinSalt", ""), Base64.NO_WRAP);
            String actual = hash(pin, salt);
            // Compares the stored and computed Base64 strings with MessageDigest.isEqual, which
            // takes time independent of where they differ.
            boolean ok = MessageDigest.isEqual(actual.getBytes(StandardCharsets.UTF_8),
                    prefs.getString("parentPinHash", "").getBytes(StandardCharsets.UTF_8));
            if (ok) { prefs.edit().remove("pinAttempts").remove("pinRetryAt").apply(); return true; }
        } catch (Exception ignored) {}
        // Any exception, such as a bad salt, falls through and counts as a failure. For example,
        // after four misses pinAttempts is 4; the fifth gives failures 5, which resets the counter
        // to 0 and sets pinRetryAt 30 seconds ahead; earlier misses store retryAt 0.
        int failures = prefs.getInt("pinAttempts", 0) + 1;
        prefs.edit().putInt("pinAttempts", failures >= 5 ? 0 : failures)
                .putLong("pinRetryAt", failures >= 5 ? System.currentTimeMillis() + 30_000 : 0).apply();
        return false;
    }

    EditText input() {
        EditText field = new EditText(activity);
        field.setSingleLine(); field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint("4–8 digit PIN"); return field;
    }

    /**
     * Without a PIN, the action runs at once with no dialog. The positive button gets a null
     * listener at build time and a real one once the dialog is shown, so a wrong PIN keeps the
     * dialog open instead of dismissing it.
     */
    void gate(Runnable action) {
        if (!hasPin()) { action.run(); return; }
        EditText field = input();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Parental PIN").setView(field)
                .setPositiveButton("Unlock", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (verify(field.getText().toString())) { dialog.dismiss(); action.run(); }
            else { field.setError(System.currentTimeMillis() < prefs.getLong("pinRetryAt", 0L)
                    ? "Wait 30 seconds, then try again" : "Incorrect PIN"); field.setText(""); }
        }));
        dialog.show();
    }

    void setup(Runnable done) {
        EditText first = input(); EditText second = input(); second.setHint("Confirm PIN");
        LinearLayout box = activity.column(); box.addView(first); box.addView(second);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Set parental PIN").setView(box)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = first.getText().toString();
            // Only 4 to 8 ASCII digits that match the confirmation are accepted; the error goes on
            // the second field, and the dialog stays open.
            if (!pin.matches("[0-9]{4,8}") || !pin.equals(second.getText().toString())) {
                second.setError("Enter matching 4–8 digit PINs"); return; }
            try { storePin(pin); dialog.dismiss(); done.run(); } catch (Exception e) { second.setError("Unable to save PIN"); } }));
        dialog.show();
    }


    /**
     * With a PIN, the user must enter it; without one, the user must create one. Either way, done
     * runs only after success.
     */
    void ensurePin(Runnable done) {
        if (hasPin()) gate(done); else setup(done);
    }

    /**
     * Reads the saved JSON array of stream ids; bad JSON yields an empty list, or the ids read
     * before an element failed.
     */
    List<String> order() {
        List<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(scope("order"), "[]"));
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        } catch (Exception ignored) {}
        return result;
    }

    /** Swaps the item with its neighbour in the visible list and merges that order into the saved one. */
    void move(List<JSONObject> visible, JSONObject item, int direction) {
        // Swaps within the visible ids, then rewrites the saved order. Saved slots holding visible
        // ids are refilled in the new visible order, other saved ids keep their place, and visible
        // ids not yet saved go at the end. Example: saved [a,x,b], visible [a,b,c], moving b up
        // gives [b,a,c] and saves [b,x,a,c].
        List<String> visibleIds = new ArrayList<>();
        for (JSONObject channel : visible) visibleIds.add(channel.optString("stream_id"));
        int current = visibleIds.indexOf(item.optString("stream_id"));
        int target = current + direction;
        // An item not in the list, or a move past either end, leaves the saved order unchanged.
        if (current < 0 || target < 0 || target >= visibleIds.size()) return;
        Collections.swap(visibleIds, current, target);
        List<String> saved = order(); List<String> newOrder = new ArrayList<>();
        int cursor = 0;
        for (String id : saved) {
            if (visibleIds.contains(id)) { if (cursor < visibleIds.size()) newOrder.add(visibleIds.get(cursor++)); }
            else newOrder.add(id);
        }
        while (cursor < visibleIds.size()) newOrder.add(visibleIds.get(cursor++));
        prefs.edit().putString(scope("order"), new JSONArray(newOrder).toString()).apply();
    }

    /**
     * Refuses while child profiles exist. Otherwise it deletes the PIN keys and the locked and
     * lockedGroups sets of every account, by scanning all preference keys, and returns whether the
     * commit succeeded.
     */
    boolean removePin() {
        if (activity.profiles != null && activity.profiles.hasChildren()) {
            Toast.makeText(activity, "Delete child profiles before removing the parental PIN", Toast.LENGTH_LONG).show();
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit().remove("parentPinHash").remove("parentPinSalt")
                .remove("pinAttempts").remove("pinRetryAt");
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("channels:") && (key.endsWith(":locked") || key.endsWith(":lockedGroups")))
                editor.remove(key);
        }
        return editor.commit();
    }

    void arrangeFavorite(JSONObject item, int direction) {
        if (!activity.favorites.contains(activity.key(item))) {
            Toast.makeText(activity, "Add this channel to Favorites first", Toast.LENGTH_LONG).show(); return;
        }
        // With the guide open, the search and category index are reset and the list is
        // re-filtered, so the move works on that list. The list is then re-filtered again to find
        // the channel's new row, with the top of the view at most 7 rows above it; for example,
        // row 10 gives top 3.
        if (activity.guide != null) {
            activity.guide.query = ""; activity.guide.catIndex = 0; activity.guide.filter();
            move(activity.guide.channels, item, direction); activity.guide.filter();
            for (int i = 0; i < activity.guide.channels.size(); i++) {
                if (activity.guide.id(activity.guide.channels.get(i)).equals(item.optString("stream_id"))) {
                    activity.guide.row = i; activity.guide.top = Math.max(0, i - 7);
                    activity.guide.zone = 2; break;
                }
            }
            activity.guide.refresh(); return;
        }
        // Without the guide, only items whose _kind is "live" are ordered, sorted into the saved
        // order first, so that neighbours match what the user sees.
        List<JSONObject> channels = new ArrayList<>();
        for (int i = 0; i < activity.items.length(); i++) {
            JSONObject object = activity.items.optJSONObject(i);
            if (object != null && "live".equals(object.optString("_kind"))) channels.add(object);
        }
        sortFavorites(channels); move(channels, item, direction); activity.loadSection();
    }

    /**
     * Sort key: non-live items get MAX_VALUE, live ids not saved get MAX_VALUE - 1, and saved ids
     * get their index. An item without _kind counts as live, and List.sort is stable, so equal
     * keys keep their order.
     */
    void sortFavorites(List<JSONObject> items) {
        List<String> saved = order();
        items.sort(Comparator.comparingInt(o -> {
            if (!"live".equals(o.optString("_kind", "live"))) return Integer.MAX_VALUE;
            int position = saved.indexOf(o.optString("stream_id"));
            return position < 0 ? Integer.MAX_VALUE - 1 : position;
        }));
    }

    /**
     * The third menu label switches to unlock when the item is locked. Menu indices 0 to 5 match
     * the array order, and each handler below tests its index.
     */
    void manage(JSONObject item) {
        gate(() -> new AlertDialog.Builder(activity).setTitle(item.optString("name"))
                .setItems(new String[]{"Hide channel", "Hide this category",
                        locked(item) ? "Unlock channel / category" : "Lock channel",
                        "Lock this category", "Move favorite up", "Move favorite down"}, (d, choice) -> {
                    String id = item.optString("stream_id"), category = item.optString("category_id");
                    Runnable refresh = () -> { if (activity.guide != null) { activity.guide.suspend(); activity.render(); } };
                    if (choice == 0) { set("hidden", id, true); refresh.run(); }
                    // Category actions are skipped when the item has no category_id.
                    if (choice == 1 && !category.isEmpty()) { set("hiddenGroups", category, true); refresh.run(); }
                    if (choice == 2) {
                        // Unlocking clears both the channel id and its whole category, so a
                        // category lock is also lifted from every channel in it.
                        if (locked(item)) { set("locked", id, false); set("lockedGroups", category, false); refresh.run(); }
                        else ensurePin(() -> { set("locked", id, true); refresh.run(); });
                    }
                    if (choice == 3 && !category.isEmpty()) ensurePin(() -> { set("lockedGroups", category, true); refresh.run(); });
                    if (choice >= 4) arrangeFavorite(item, choice == 4 ? -1 : 1);
                }).setNegativeButton("Close", null).show());
    }



    void disableParentalControls(Runnable done) {
        if (activity.profiles.hasChildren()) {
            Toast.makeText(activity, "Delete child profiles before turning off parental controls", Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPin()) {
            Toast.makeText(activity, "Parental controls are already off", Toast.LENGTH_LONG).show();
            done.run();
            return;
        }
        // The confirmation is shown only after the current PIN passes gate(); done runs only when
        // removePin() commits.
        gate(() -> new AlertDialog.Builder(activity)
                .setTitle("Turn off parental controls?")
                .setMessage("Remove the PIN and all live-channel locks for every account on this Fire TV?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Turn off", (dialog, which) -> {
                    if (removePin()) {
                        done.run();
                        Toast.makeText(activity, "Parental controls are off", Toast.LENGTH_LONG).show();
                    }
                }).show());
    }

    /**
     * The whole settings menu is behind gate(), so changing or removing an existing PIN first
     * needs the current one.
     */
    void settings() {
        gate(() -> new AlertDialog.Builder(activity).setTitle("Channels & parental controls")
                .setItems(new String[]{"Restore hidden channels", "Restore hidden categories",
                        hasPin() ? "Change parental PIN" : "Set parental PIN", "Remove all channel locks",
                        hasPin() ? "Remove parental PIN" : "Parental PIN is off"}, (d, choice) -> {
                    if (choice == 0 || choice == 1) {
                        // Restoring clears hidden channels or hidden categories for the current
                        // account only.
                        prefs.edit().remove(scope(choice == 0 ? "hidden" : "hiddenGroups")).apply();
                        if (activity.guide != null) activity.render();
                        Toast.makeText(activity, "Hidden items restored", Toast.LENGTH_SHORT).show();
                    }
                    // Index 4 shows "Parental PIN is off" when no PIN exists, and choosing it then
                    // does nothing.
                    if (choice == 4 && hasPin()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Remove parental PIN?")
                                .setMessage("This removes the PIN from channel settings and clears live-TV locks for every account on this device.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Remove PIN", (dialog, which) -> {
                                    if (removePin()) {
                                        Toast.makeText(activity, "Parental PIN removed", Toast.LENGTH_LONG).show();
                                    }
                                }).show();
                    }
                    // setup() replaces any existing PIN with a new salt and hash; this menu was
                    // already behind gate().
                    if (choice == 2) setup(() -> Toast.makeText(activity, "PIN saved", Toast.LENGTH_SHORT).show());
                    if (choice == 3) {
                        // Unlike removePin(), this clears locks for the current account only and
                        // keeps the PIN.
                        prefs.edit().remove(scope("locked")).remove(scope("lockedGroups")).apply();
                        Toast.makeText(activity, "Channel locks removed for this account", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Close", null).show());
    }
}
