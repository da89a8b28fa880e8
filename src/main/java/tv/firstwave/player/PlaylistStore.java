/*
 * Keeps the saved playlists as one JSON document, encrypted with the supplied cryptography and
 * stored Base64-encoded under a single preferences key. The document holds an "accounts" array,
 * the "active" account id and an optional "startup" choice. Each mutating method reads the whole
 * document, changes it and writes it back in full, so a change made between another caller's read
 * and write is overwritten. Lookups match accounts by their "id" field and return null when none
 * matches.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

final class PlaylistStore {
    final SharedPreferences prefs;
    final tv.firstwave.player.CredentialStore.Cryptography crypto;

    PlaylistStore(SharedPreferences prefs, tv.firstwave.player.CredentialStore.Cryptography crypto) {
        this.prefs = prefs;
        this.crypto = crypto;
    }

    org.json.JSONObject read() throws Exception {
        // With nothing stored yet, an empty document with no accounts and an empty active id is
        // returned instead of decrypting.
        String v = prefs.getString("vault", null);
        return v == null ? new org.json.JSONObject().put("accounts", new org.json.JSONArray()).put("active", "")
                : new org.json.JSONObject(new String(crypto.decrypt(android.util.Base64.decode(v, android.util.Base64.NO_WRAP)), java.nio.charset.StandardCharsets.UTF_8));
    }

    void write(org.json.JSONObject value) throws Exception {
        String val = android.util.Base64.encodeToString(crypto.encrypt(value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                android.util.Base64.NO_WRAP);
        // commit() writes synchronously and reports failure, which becomes an exception so callers
        // never assume an unsaved change was kept.
        if (!prefs.edit().putString("vault", val).commit()) throw new java.io.IOException("Could not save playlists");
    }

    org.json.JSONArray accounts() throws Exception {
        return read().getJSONArray("accounts");
    }

    org.json.JSONObject active() throws Exception {
        org.json.JSONObject v = read();
        // An empty or stale active id matches no account, so null is returned.
        String id = v.optString("active");
        org.json.JSONArray a = v.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++)
            if (id.equals(a.getJSONObject(i).optString("id"))) return a.getJSONObject(i);
        return null;
    }

    org.json.JSONObject find(String id) throws Exception {
        org.json.JSONArray a = accounts();
        for (int i = 0; i < a.length(); i++)
            if (id.equals(a.getJSONObject(i).optString("id"))) return a.getJSONObject(i);
        return null;
    }

    org.json.JSONObject startup() throws Exception {
        // A missing choice counts as "last"; "managed" yields null, "last" the active account, and
        // any other value is treated as an account id, giving null if that account is gone.
        String c = read().optString("startup", "last");
        if (c.equals("managed")) return null;
        return c.equals("last") ? active() : find(c);
    }

    String startupChoice() throws Exception {
        return read().optString("startup", "last");
    }

    void startupChoice(String choice) throws Exception {
        // Only the two keywords or an existing account id are accepted when the choice is set.
        if (!choice.equals("last") && !choice.equals("managed") && find(choice) == null) throw new java.io.IOException("Unknown playlist");
        org.json.JSONObject v = read();
        v.put("startup", choice);
        write(v);
    }

    void rename(String id, String name) throws Exception {
        String clean = name.trim();
        // The trimmed name must be 1 to 80 characters on a single line; e.g. "  News  " is stored
        // as "News".
        if (clean.isEmpty() || clean.length() > 80 || clean.contains("\n") || clean.contains("\r"))
            throw new java.io.IOException("Invalid playlist name");
        org.json.JSONObject v = read();
        org.json.JSONArray a = v.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++)
            if (id.equals(a.getJSONObject(i).optString("id"))) {
                a.getJSONObject(i).put("name", clean);
                write(v);
                return;
            }
        throw new java.io.IOException("Unknown playlist");
    }

    String saveAndActivate(org.json.JSONObject account) throws Exception {
        org.json.JSONObject v = read();
        org.json.JSONArray a = v.getJSONArray("accounts");
        // An empty id means a new account; a non-empty one must still exist, which the first loop
        // checks.
        String id = account.optString("id");
        int found = -1;
        for (int i = 0; i < a.length(); i++) {
            org.json.JSONObject x = a.getJSONObject(i);
            if (!id.isEmpty() && id.equals(x.optString("id"))) {
                found = i;
            }
        }
        if (!id.isEmpty() && found < 0) throw new java.io.IOException("Playlist no longer exists");
        for (int i = 0; i < a.length(); i++) {
            org.json.JSONObject x = a.getJSONObject(i);
            // Accounts without a type count as "xtream", and only accounts of the same type are
            // compared: m3u by url, the others by host and user.
            if (!x.optString("type", "xtream").equals(account.optString("type", "xtream"))) continue;
            boolean duplicate = account.optString("type").equals("m3u")
                    ? x.optString("url").equals(account.optString("url"))
                    : x.optString("host").equals(account.getString("host"))
                    && x.optString("user").equals(account.getString("user"));
            if (duplicate) {
                // A match is reused only when saving a new account or the same one; e.g. a new
                // account with the host and user of saved id "abc" replaces entry "abc" in place
                // and keeps that id, while a match under a different id is rejected.
                if (id.isEmpty() || id.equals(x.getString("id"))) {
                    found = i;
                    id = x.getString("id");
                    break;
                }
                throw new java.io.IOException("That account is already saved in another playlist");
            }
        }
        // The cap of 10 applies only when a new entry would be appended, not when one is replaced.
        if (found < 0 && a.length() >= 10) throw new java.io.IOException("Maximum of 10 additional playlists");
        if (id.isEmpty()) id = java.util.UUID.randomUUID().toString();
        org.json.JSONObject sanitized = new org.json.JSONObject();
        // Only these keys are copied, and getString throws if any is missing; non-m3u entries
        // store no "type", which the default above reads as "xtream".
        for (String k : account.optString("type").equals("m3u") ? new String[]{"name", "url", "type"}
                : new String[]{"name", "host", "user", "password"})
            sanitized.put(k, account.getString(k));
        sanitized.put("id", id);
        if (found < 0) a.put(sanitized);
        else a.put(found, sanitized);
        v.put("active", id);
        write(v);
        return id;
    }

    void managed() throws Exception {
        org.json.JSONObject v = read();
        v.put("active", "");
        write(v);
    }

    void remove(String id) throws Exception {
        org.json.JSONObject v = read();
        org.json.JSONArray a = v.getJSONArray("accounts"), kept = new org.json.JSONArray();
        for (int i = 0; i < a.length(); i++)
            if (!id.equals(a.getJSONObject(i).optString("id"))) kept.put(a.getJSONObject(i));
        v.put("accounts", kept);
        // Removing the active or startup account resets them to none and "last" so neither refers
        // to a missing id.
        if (id.equals(v.optString("active"))) v.put("active", "");
        if (id.equals(v.optString("startup"))) {
            v.put("startup", "last");
        }
        write(v);
    }
}
