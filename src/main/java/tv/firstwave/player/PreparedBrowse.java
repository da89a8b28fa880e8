/*
 * Sends catalog, artwork and guide requests to a remote browse service instead of the provider,
 * but only for accounts that have opted in and only where the config allows it. token() opens and
 * caches a session under sessionLock, and call() sends each request with that token. reset()
 * increments generation, and any token, call, page or artwork request that began before the
 * increment throws "Account changed" instead of keeping its result. A failed request sets a
 * two-minute pause: guide actions pause only the guide, artwork pauses nothing, and other actions
 * pause all prepared browsing. Library pages are cached in providerCache under pageScope(), and
 * images are cached in PreparedArtworkStore under the account. post() is the default HTTPS JSON
 * transport.
 */
package tv.firstwave.player;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Server-prepared catalog, artwork and guide browsing for opted-in accounts. */
final class PreparedBrowse {
    /**
     * The constructor that takes a Transport can replace the default post() with any function that
     * returns the parsed JSON reply.
     */
    interface Transport { JSONObject send(String action, JSONObject body, String token) throws Exception; }
    /**
     * Thrown on HTTP 202, meaning the server is still preparing; call() rethrows it without
     * starting a pause.
     */
    static final class Preparing extends IOException {}
    /**
     * Carries the HTTP status; call() treats 401 as a lost session.
     */
    static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status) { super("Prepared browsing unavailable"); this.status = status; }
    }
    final MainActivity activity;
    final Transport transport;
    final PreparedArtworkStore images;
    /**
     * session and identity are cleared by reset(); identity is the account, password and user
     * agent that the current session was opened for.
     */
    volatile String session = "", identity = "";
    /**
     * expires is in wall-clock milliseconds, while retryAfter and guideRetryAfter are
     * elapsedRealtime() deadlines, so clock changes do not shorten a pause.
     */
    volatile long expires, retryAfter, guideRetryAfter;
    volatile int generation;
    /**
     * Makes concurrent token() callers wait, so that only one session request is sent while the
     * others reuse its result.
     */
    final Object sessionLock = new Object();

    PreparedBrowse(MainActivity activity) { this(activity, PreparedBrowse::post); }
    PreparedBrowse(MainActivity activity, Transport transport) {
        this.activity = activity;
        this.transport = transport;
        images = new PreparedArtworkStore(activity.getCacheDir());
    }

    /**
     * Serves as the per-account prefix for preference keys and cache entries.
     */
    String account() { return activity.host + ":" + activity.username; }
    String consentKey() { return "preparedBrowsing:" + account(); }
    boolean optedIn() { return activity.prefs.getBoolean(consentKey(), false); }
    /**
     * Requires a non-mobile, non-demo, non-M3U login with a host and a username, plus the
     * "browsingAvailable" flag in config.
     */
    boolean available() {
        return !(activity instanceof MobileActivity) && !activity.demo && !activity.isM3u() && !activity.host.isEmpty()
            && !activity.username.isEmpty() && activity.config.optBoolean("browsingAvailable", false);
    }
    boolean active() { return available() && optedIn() && SystemClock.elapsedRealtime() >= retryAfter; }
    /**
     * Incrementing generation makes every request already in flight discard its result.
     */
    synchronized void reset() {
        generation++; session = ""; identity = ""; expires = 0; retryAfter = 0; guideRetryAfter = 0;
    }

    /**
     * Pauses all prepared browsing for two minutes; active() returns false until then.
     */
    void failed() { retryAfter = SystemClock.elapsedRealtime() + 120_000; }

    void setEnabled(boolean enabled) {
        if (optedIn() == enabled) return;
        // The old session is captured before reset() clears it, so that on opt-out it can still be
        // closed in the background; failures of that close are ignored.
        String old = session;
        activity.prefs.edit().putBoolean(consentKey(), enabled).apply();
        reset(); activity.preparedSection = "";
        if (!enabled && !old.isEmpty()) activity.async(() -> { try {
            transport.send("close", new JSONObject(), old);
        } catch (Exception ignored) { } });
    }

    /**
     * Reuses the cached session unless the identity changed, the expiry passed or the session is
     * empty. The session request carries the app-access token only when one is required; otherwise
     * the empty token makes post() send no Authorization header.
     */
    String token() throws Exception {
        synchronized (sessionLock) {
        int started = generation;
        if (!active()) throw new IOException("Normal browsing");
        String fresh = account() + ":" + activity.password + ":" + activity.userAgent();
        long now = System.currentTimeMillis();
        if (!fresh.equals(identity) || now >= expires || session.isEmpty()) {
            String access = activity.appAccess != null && activity.appAccess.required() ? activity.appAccess.token : "";
            JSONObject response = transport.send("session", new JSONObject()
                .put("host", activity.host).put("user", activity.username).put("password", activity.password)
                .put("agent", activity.userAgent()).put("consent", true), access);
            // The account may have been reset while the request was in flight, so a reply for an
            // old account is dropped rather than stored.
            if (started != generation || !active()) throw new IOException("Account changed");
            session = response.getString("token"); identity = fresh;
            // The server expiry is in seconds and is kept 30 seconds early; for example, 1000
            // becomes 970000 ms.
            expires = response.getLong("expires") * 1000L - 30_000L;
        }
        return session;
        }
    }

    /**
     * Sends an action with the current session token. The reply is returned only if the
     * generation, account and consent are still the same as when the call started.
     */
    JSONObject call(String action, JSONObject body) throws Exception {
        String checkedAccount = account();
        int started = generation;
        long startedAt = SystemClock.elapsedRealtime();
        try {
            JSONObject response = transport.send(action, body, token());
            if (started != generation || !checkedAccount.equals(account()) || !optedIn()) throw new IOException("Account changed");
            // Logs the action and its latency, and for catalog also the offset, item count and
            // total.
            if ("0.1.0-partner-preview".endsWith("-preview")) Log.i("SidekickBrowse", action + " OK "
                + (SystemClock.elapsedRealtime() - startedAt) + "ms"
                + (action.equals("catalog") ? " offset=" + response.optInt("offset") + " items="
                    + response.optJSONArray("items").length() + " total=" + response.optInt("total") : ""));
            return response;
        } catch (Preparing expected) { throw expected; }
        catch (HttpFailure expected) {
            // A 401 clears the session so that the next token() opens a new one; the pause still
            // applies.
            if (expected.status == 401) synchronized (this) { session = ""; expires = 0; }
            requestFailed(action); throw expected;
        }
        // "Normal browsing" and "Account changed" neither extend a pause nor pause a new account.
        catch (Exception failure) { if (started == generation && checkedAccount.equals(account()) && active()) requestFailed(action); throw failure; }
    }

    /**
     * Guide actions pause only the guide, artwork failures pause nothing, and any other action
     * pauses all prepared browsing through failed().
     */
    void requestFailed(String action) {
        if (action.equals("guide") || action.equals("guide-search")) guideRetryAfter = SystemClock.elapsedRealtime() + 120_000;
        else if (!action.equals("artwork")) failed();
    }

    /**
     * This method mutates the body. TV maps to live, Movies to vod, and any other section to
     * series. Child profiles are limited to their allowed groups and have adult content hidden.
     */
    JSONObject catalog(String section, JSONObject body) throws Exception {
        if (!XtreamOptions.enabled(activity, section)) throw new IOException("Section not included");
        body.put("kind", section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series");
        if (activity.profiles.child()) {
            body.put("groups", new JSONArray(activity.profiles.allowedGroups(body.getString("kind"))));
            body.put("hideAdult", true);
        }
        return call("catalog", body);
    }

    /**
     * Pages through live channels 200 at a time, passing back the revision from the previous page.
     * The categories come from the last page. For example, with a total of 450 the offsets are 0,
     * 200 and 400, then 450 stops the loop; 100000 is a hard cap.
     */
    JSONArray[] tvCatalog() throws Exception {
        JSONArray live = new JSONArray(); JSONArray groups = new JSONArray(); String revision = "";
        int offset = 0; JSONObject page;
        do {
            page = catalog("TV", new JSONObject().put("offset", offset).put("limit", 200).put("revision", revision));
            groups = page.getJSONArray("categories"); revision = page.getString("revision");
            JSONArray items = page.getJSONArray("items"); for (int i = 0; i < items.length(); i++) live.put(items.getJSONObject(i));
            int next = page.getInt("nextOffset");
            // A nextOffset that does not advance while still below total would loop forever, so it
            // aborts the loop instead.
            if (next <= offset && next < page.getInt("total")) throw new IOException();
            offset = next;
        } while (offset < page.getInt("total") && offset < 100_000);
        return new JSONArray[] {groups, live};
    }

    /**
     * Cached pages are valid only for the same provider scope, active profile and per-account
     * revision; bumping the revision makes all older pages unreachable.
     */
    String pageScope() {
        return activity.providerCache.scope() + "|" + activity.profiles.active + "|"
            + activity.prefs.getLong("preparedPagesRevision:" + account(), 0);
    }
    /**
     * Also resets the session state and forgets when the library was last prepared.
     */
    void invalidatePages() {
        reset();
        activity.prefs.edit().putLong("preparedPagesRevision:" + account(),
            activity.prefs.getLong("preparedPagesRevision:" + account(), 0) + 1)
            .remove("libraryPreparedAt:" + account()).apply();
    }
    /**
     * The key hashes the body's JSON text, so the same fields in a different order give a
     * different key.
     */
    String pageKey(String type, JSONObject body) throws Exception {
        return "prepared-page:" + type + ":" + digest(body.toString());
    }

    JSONObject freshPage(String type, JSONObject body) throws Exception {
        String started = pageScope(); String key = pageKey(type, body); int startedGeneration = generation;
        // catalog() adds fields to its body, so it receives a copy; the caller's body, and the key
        // made from it, stay as given.
        JSONObject response = catalog(type, new JSONObject(body.toString()));
        // The page is stored under the scope captured at the start, and only if nothing changed
        // meanwhile.
        if (startedGeneration != generation || !started.equals(pageScope()) || !optedIn()) throw new IOException("Account changed");
        activity.providerCache.write(started, key, response);
        activity.providerCache.trimPreparedPages();
        return response;
    }

    /**
     * With preparation chosen, the session active and no child profile, a cached page up to 6
     * hours old is returned without a request. Otherwise the page is fetched. If the fetch fails
     * while the account, scope and consent are unchanged and the profile is not a child, a cached
     * page up to 24 hours old is used; otherwise the error is rethrown.
     */
    JSONObject libraryPage(String type, JSONObject body) throws Exception {
        if (!XtreamOptions.enabled(activity, type)) throw new IOException("Section not included");
        String started = pageScope(); String key = pageKey(type, body); int startedGeneration = generation;
        if (active() && !activity.profiles.child()
            && activity.prefs.getBoolean("libraryPreparationChoice:" + account(), false)) {
            ProviderCache.Entry fresh = activity.providerCache.readEntry(started, key, 6L * 60L * 60L * 1_000L);
            if (fresh != null) return fresh.value;
        }
        try {
            return freshPage(type, body);
        }
        catch (Exception failure) {
            if (startedGeneration != generation || !started.equals(pageScope()) || !optedIn() || activity.profiles.child()) throw failure;
            ProviderCache.Entry cached = activity.providerCache.readEntry(started, key, 24L * 60L * 60L * 1_000L);
            if (cached == null) throw failure;
            return cached.value;
        }
    }

    byte[] artwork(String url, int width, int height) throws Exception {
        // Picks the smallest bucket that fits both sides: 120x120 gives logo, 200x300 gives
        // poster, and 160x500 gives backdrop.
        String size = width <= 160 && height <= 160 ? "logo" : width <= 384 && height <= 384 ? "poster" : "backdrop";
        String checkedAccount = account();
        int started = generation;
        byte[] cached = images.read(checkedAccount, url, size);
        if (cached != null) return cached;
        JSONObject response = call("artwork", new JSONObject().put("url", url).put("size", size));
        byte[] bytes = Base64.decode(response.getString("data"), Base64.DEFAULT);
        // The check runs after decoding, so bytes fetched for an account that has since changed
        // are never written to its cache.
        if (started != generation || !checkedAccount.equals(account()) || !optedIn()) throw new IOException("Account changed");
        images.write(checkedAccount, url, size, bytes); return bytes;
    }

    List<GuideProgram> guide(String streamId, long start, long stop) throws Exception {
        // With the TV section disabled, the result is an empty list and no request is sent.
        if (!XtreamOptions.enabled(activity, "TV")) return Collections.emptyList();
        JSONObject response = call("guide", new JSONObject().put("channel", streamId).put("start", start).put("end", stop));
        List<GuideProgram> programs = new ArrayList<>(); JSONArray items = response.getJSONArray("programs");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            programs.add(new GuideProgram(item.getLong("start"), item.getLong("stop"), item.optString("title"),
                activity.prefs.getBoolean("epgDescriptions", true) ? item.optString("description") : ""));
        }
        return programs;
    }

    static JSONObject post(String action, JSONObject body, String token) throws Exception {
        // Only the listed actions are accepted; any other action throws before a connection is
        // opened.
        if (!action.matches("session|catalog|artwork|guide|guide-search|close")
            || !"https://support.example/apps".startsWith("https://")) throw new IOException();
        HttpURLConnection c = (HttpURLConnection) new URL("https://support.example/apps/api/browse/" + action).openConnection();
        // Redirects are not followed, so any redirect status reaches the non-200 branch as an
        // HttpFailure.
        c.setConnectTimeout(3500); c.setReadTimeout(6000); c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
        // The body length is known in advance, so it is streamed with a fixed length instead of
        // being buffered.
        c.setFixedLengthStreamingMode(raw.length);
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(raw); }
            int code = c.getResponseCode();
            if (code == 202) throw new Preparing();
            if (code != 200) throw new HttpFailure(code);
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, count);
                    // Replies over 2000000 bytes abort with an IOException instead of being
                    // parsed.
                    if (out.size() > 2_000_000) throw new IOException();
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }

    /**
     * URL-safe Base64 with no line breaks, so the hash can be embedded in cache keys.
     */
    static String digest(String value) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    JSONArray personalIds(String type, String mode) throws Exception {
        String kind = type.equals("TV") ? "live" : type.equals("Movies") ? "vod" : "series";
        String accountKind = account() + ":" + kind + ":"; Set<String> ids = new HashSet<>();
        Map<String, ?> all = activity.prefs.getAll();
        if (mode.equals("@favorites") || mode.equals("@home")) {
            for (String key : activity.favorites) if (key.startsWith(accountKind)) ids.add(key.substring(accountKind.length()));
        }
        if (mode.equals("@resume") || mode.equals("@home")) for (Map.Entry<String, ?> item : all.entrySet()) {
            String key = item.getKey(); String prefix = kind.equals("series") ? "seriesActive:" : "resume:";
            Object value = item.getValue();
            if (key.startsWith(prefix + accountKind) && (Boolean.TRUE.equals(value)
                || value instanceof Number && ((Number) value).longValue() > 0)) {
                ids.add(key.substring((prefix + accountKind).length()));
            }
        }
        if (kind.equals("live") && mode.equals("@home")) {
            JSONArray recent = new JSONArray(activity.prefs.getString("recent:" + account(), "[]"));
            for (int i = 0; i < Math.min(100, recent.length()); i++) ids.add(recent.getString(i));
        }
        if (ids.size() > 1000) throw new IOException("Use normal loading for this saved library");
        List<String> sorted = new ArrayList<>(ids);
        sorted.sort((left, right) -> Long.compare(
            activity.prefs.getLong("lastPlayed:" + accountKind + right, 0),
            activity.prefs.getLong("lastPlayed:" + accountKind + left, 0)));
        return new JSONArray(sorted);
    }

    /**
     * Adds to active() the TV section, the guide's own pause, the XMLTV setting and the absence of
     * a custom guide source.
     */
    boolean guideActive() {
        return XtreamOptions.enabled(activity, "TV") && active()
            && SystemClock.elapsedRealtime() >= guideRetryAfter
            && activity.prefs.getBoolean("xmltvEnabled", true) && activity.fullEpg.customSource().isEmpty();
    }
    /**
     * The window starts one hour before requestStart, clamped between 7 days ago and 11 days
     * ahead, and spans 3 days minus one second. For example, requestStart = now gives now-1h to
     * now+71h-1s.
     */
    List<GuideProgram> visibleGuide(String streamId, long requestStart) throws Exception {
        long now = System.currentTimeMillis();
        long earliest = Math.max(now - 7L * 24L * 60L * 60L * 1_000L,
            Math.min(requestStart - 60L * 60L * 1_000L, 11L * 24L * 60L * 60L * 1_000L + now));
        long latest = earliest + 3L * 24L * 60L * 60L * 1_000L - 1_000L;
        return guide(streamId, earliest, latest);
    }

    /**
     * For Movies and Shows, it first asks for 20 recent items (sort 0 for Shows, 4 otherwise),
     * then asks for saved IDs in windows of 200. Items are merged by ID, keeping first-seen order.
     * The groups come from the last reply, so TV with no saved IDs returns empty groups.
     */
    JSONArray[] home(String type) throws Exception {
        if (!XtreamOptions.enabled(activity, type)) return new JSONArray[] {new JSONArray(), new JSONArray()};
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        JSONArray groups = new JSONArray();
        if (!type.equals("TV")) {
            JSONObject recent = catalog(type, new JSONObject().put("limit", 20)
                .put("sort", type.equals("Shows") ? 0 : 4));
            groups = recent.getJSONArray("categories");
            append(byId, recent.getJSONArray("items"), type);
        }
        JSONArray personalIds = personalIds(type, "@home");
        for (int offset = 0; offset < personalIds.length(); offset += 200) {
            JSONArray windowIds = new JSONArray();
            for (int i = offset; i < Math.min(offset + 200, personalIds.length()); i++)
                windowIds.put(personalIds.getString(i));
            JSONObject saved = catalog(type, new JSONObject().put("ids", windowIds).put("limit", 200));
            groups = saved.getJSONArray("categories");
            append(byId, saved.getJSONArray("items"), type);
        }
        return new JSONArray[] {groups, new JSONArray(byId.values())};
    }
    /**
     * Skips non-object entries. Shows are keyed by series_id and everything else by stream_id, so
     * a later item with the same ID replaces the earlier one.
     */
    static void append(Map<String, JSONObject> result, JSONArray source, String type) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) result.put(item.optString(type.equals("Shows") ? "series_id" : "stream_id"), item);
        }
    }
}
