/*
 * Downloads an XMLTV program guide for the current account, stores its listings in a local SQLite
 * table, and serves per-channel reads and title searches from that table. While the activity is in
 * the foreground, a main-looper timer calls update every minute. update checks freshness and the
 * retry window, then hands the work to a single-thread worker. The worker first polls the
 * server-prepared guide, then streams the XML, gzipped or not, into importXml inside one
 * transaction. A revision counter works as a ticket: background, sourceChanged, clear and close
 * bump it, so earlier jobs and UI callbacks fail valid and stop or are dropped. busy and
 * refreshQueued keep runs one at a time, and a forced request made during a run is replayed when
 * that run ends.
 */
package tv.firstwave.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class FullEpg {
    /**
     * Carries a message meant for the user; update's catch shows other exception types as generic
     * text instead.
     */
    static final class GuideFailure extends IOException { GuideFailure(String m) { super(m); } }
    final MainActivity activity; final SQLiteDatabase db; final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy is set when update launches a job and reset only in the worker's finally, so a second
     * job never starts while one is queued or running.
     */
    volatile boolean busy = false, closed = false, refreshQueued = false; volatile int revision = 0;
    volatile String status = "Not updated yet", statusScope = "";
    final Handler timer = new Handler(Looper.getMainLooper());
    final Runnable scheduled = new Runnable() { public void run() {
        // Reschedules itself only while not closed and in the foreground; once either check fails
        // the chain stops until foreground() restarts it.
        if (!closed && activity.foreground) { update(false); timer.postDelayed(this, 60_000); }
    }};

    FullEpg(MainActivity activity) {
        this.activity = activity;
        db = activity.openOrCreateDatabase("full-guide.db", Context.MODE_PRIVATE, null);
        db.enableWriteAheadLogging();
        // The key (account, channel, start) makes INSERT OR REPLACE overwrite a listing that is
        // re-sent with the same start time instead of duplicating it.
        db.execSQL("CREATE TABLE IF NOT EXISTS programs (account TEXT, channel TEXT, start INTEGER, stop INTEGER, title TEXT, description TEXT, PRIMARY KEY(account,channel,start))");
    }

    /**
     * Removing before posting keeps a single timer chain when foreground is called repeatedly.
     */
    void foreground() { timer.removeCallbacks(scheduled); timer.post(scheduled); }
    void background() {
        // Bumping revision makes the running job fail its next valid or ticket check; importXml
        // then throws and its transaction rolls back.
        timer.removeCallbacks(scheduled); refreshQueued = false; revision++;
        if (busy) {
            // Dropping the attempt timestamp lets the first update after resuming start at once
            // instead of waiting out the five-minute retry window.
            String scope = account(); activity.prefs.edit().remove("xmltvAttempt:" + scope).apply();
            report(scope, "Update paused · Resumes when Sidekick is open");
        }
    }
    /**
     * A result counts only if revision is unchanged since the job captured its ticket, the scope
     * still matches the current account, and TV is enabled.
     */
    boolean valid(int ticket, String scope) {
        return !closed && ticket == revision && scope.equals(account()) && XtreamOptions.enabled(activity,"TV");
    }
    void report(String scope, String text) {
        // Reports for any other scope are discarded, so a job for a previous account cannot
        // overwrite the visible status.
        if (scope.equals(account())) { statusScope = scope; status = text; }
    }
    String summary() {
        String scope = account(); long updated = activity.prefs.getLong("xmltvUpdated:" + scope, 0L);
        // The live status is shown only if it was set for this scope; otherwise the text depends
        // on whether a successful update was ever saved.
        String latest = statusScope.equals(scope) ? status : updated > 0 ? "Saved guide available" : "Not updated yet";
        String local = activity.prefs.getString("xmltvSummary:" + scope, "");
        // The saved summary is appended only when it is non-empty and differs from the status
        // line, so the same text is not shown twice.
        return latest + (updated > 0 ? "\nLast successful update: " +
                DateFormat.format("MMM d, h:mm a", updated) + (local.isEmpty() || local.equals(latest) ? "" : "\n" + local) : "");
    }
    void completed(int ticket, String scope, String summary, String origin) {
        // Runs on the UI thread, and validity is checked again there because revision can change
        // between the worker finishing and this running.
        activity.ui(() -> {
            if (!valid(ticket, scope)) return;
            // The origin, "server" or "local", is read back by update to decide whether the saved
            // guide still counts as usable.
            activity.prefs.edit().putLong("xmltvUpdated:" + scope, System.currentTimeMillis())
                .putString("xmltvSummary:" + scope, summary).putString("xmltvOrigin:" + scope, origin).apply();
            report(scope, summary); if (activity.guide != null) activity.guide.invalidateEpg();
        });
    }
    String baseAccount() {
        return activity.demo ? "demo" : activity.host + ":" + activity.username;
    }
    /**
     * Any failure in the store yields "", so account() still produces a scope.
     */
    String customSource() { try { return activity.guideSources.get(baseAccount()); } catch (Exception ignored) { return ""; } }
    String account() { return GuideSourceStore.scope(baseAccount(), customSource()); }
    String sourceAddress() throws Exception {
        String custom = activity.guideSources.get(baseAccount());
        // Without a custom source, M3U playlists get "", which update reports as needing a source;
        // other accounts use xmltv.php with encoded credentials.
        return custom.isEmpty() ? (activity.isM3u() ? "" :
            activity.host + "/xmltv.php?username=" + activity.enc(activity.username) +
            "&password=" + activity.enc(activity.password)) : custom;
    }
    void sourceChanged() {
        // The scope is computed after the bump, so it reflects the new custom source.
        revision++; String scope = account();
        activity.prefs.edit().remove("xmltvUpdated:" + scope).remove("xmltvAttempt:" + scope)
            .putLong("epgInvalidated", System.currentTimeMillis()).putBoolean("xmltvEnabled", true).apply();
        report(scope, "Guide source changed");
        if (activity.guide != null) activity.guide.invalidateEpg();
        // If a job is still busy, this only sets refreshQueued, and the worker reruns the update
        // when it finishes.
        update(true);
    }

    /**
     * A space in the value selects the pattern with a trailing numeric zone offset; values without
     * one are read as UTC. Parsing is strict, and any failure returns 0, which importXml rejects
     * as a start time.
     */
    static long time(String raw) {
        if (raw == null) return 0; String value = raw.trim();
        try { SimpleDateFormat f = new SimpleDateFormat(value.contains(" ") ? "yyyyMMddHHmmss Z" :
            "yyyyMMddHHmmss", Locale.US); f.setLenient(false); f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(value).getTime(); } catch (Exception ignored) { return 0; }
    }

    List<GuideProgram> read(String channel) {
        List<GuideProgram> rows = new ArrayList<>(); if (channel.isEmpty() || closed || !XtreamOptions.enabled(activity,"TV")) return rows;
        int days = activity.prefs.getInt("epgPastDays", 7);
        // Keeps listings that ended within the last epgPastDays days: with the default 7 the
        // cutoff is now minus 604,800,000 ms. At most 2000 rows are returned per channel.
        try (Cursor c = db.rawQuery("SELECT start,stop,title,description FROM programs WHERE account=? AND channel=? AND stop>? ORDER BY start LIMIT 2000",
                new String[]{account(), channel, String.valueOf(System.currentTimeMillis() - 86_400_000L * days)})) {
            // Descriptions are blanked at read time when epgDescriptions is off, even if they are
            // stored.
            while (c.moveToNext()) rows.add(new GuideProgram(c.getLong(0), c.getLong(1), c.getString(2),
                activity.prefs.getBoolean("epgDescriptions", true) ? c.getString(3) : ""));
        }
        return rows;
    }
    List<JSONObject> search(String query) {
        List<JSONObject> rows = new ArrayList<>();
        if (closed || query.trim().isEmpty() || !XtreamOptions.enabled(activity,"TV")) return rows;
        // Matches only programs that have not ended, by case-insensitive substring: instr over
        // lowered title and query, with the query bound as a parameter.
        try (Cursor c = db.rawQuery("SELECT channel,start,stop,title,description FROM programs WHERE account=? AND stop>? AND instr(lower(title),lower(?))>0 ORDER BY start LIMIT 1000",
                new String[]{account(), String.valueOf(System.currentTimeMillis()), query.trim()})) {
            // A row whose JSON cannot be built is skipped instead of aborting the search.
            while (c.moveToNext()) try { rows.add(new JSONObject().put("channel", c.getString(0)).put("start", c.getLong(1))
                    .put("stop", c.getLong(2)).put("title", c.getString(3))
                    .put("description", activity.prefs.getBoolean("epgDescriptions", true) ? c.getString(4) : "")); }
            catch (JSONException ignored) { }
        }
        return rows;
    }

    void update(boolean force) {
        if (closed || !XtreamOptions.enabled(activity,"TV") || activity.demo || activity.host.isEmpty() || activity.username.isEmpty() ||
                !activity.prefs.getBoolean("xmltvEnabled", true)) return;
        // A forced call during a run is remembered; an unforced one is dropped because the timer
        // will call again.
        if (busy) { if (force) refreshQueued = true; return; }
        String scope = account(); long now = System.currentTimeMillis();
        long updated = activity.prefs.getLong("xmltvUpdated:" + scope, 0L);
        long invalidated = activity.prefs.getLong("epgInvalidated", 0L);
        boolean serverGuide = activity.prepared != null && activity.prepared.guideActive();
        // A guide taken from server preparation stays usable only while that server guide is
        // active; a locally imported guide always qualifies.
        boolean usable = !activity.prefs.getString("xmltvOrigin:" + scope, "").equals("server") || serverGuide;
        // With epgHours 24 and an update 3 hours old, 10,800,000 < 86,400,000, so this returns.
        // The now >= updated test keeps a clock set backwards from pinning the guide as fresh.
        if (!force && usable && updated > 0 && updated >= invalidated && now >= updated &&
                now - updated < (long) activity.prefs.getInt("epgHours", 24) * 3_600_000L) return;
        long attempt = activity.prefs.getLong("xmltvAttempt:" + scope, 0L);
        // Unforced runs wait five minutes after the last attempt; now >= attempt stops a backwards
        // clock from blocking retries indefinitely.
        if (!force && now >= attempt && now - attempt < 300_000L) return;
        String url; try { url = sourceAddress(); } catch (Exception invalid) {
            report(scope, "Saved guide address could not be opened"); return;
        }
        if (url.isEmpty()) { report(scope, "Add an XMLTV source for this M3U playlist"); return; }
        busy = true; report(scope, "Updating guide…");
        // The attempt is recorded before the job starts, so failures also respect the retry
        // window. The ticket, user agent and prefs are captured here for the worker.
        activity.prefs.edit().putLong("xmltvAttempt:" + scope, now).apply(); int ticket = revision; String ua = activity.userAgent();
        int pastDays = activity.prefs.getInt("epgPastDays", 7);
        boolean descriptions = activity.prefs.getBoolean("epgDescriptions", true);
        worker.execute(() -> {
            try {
                // Wait up to 30 seconds for the server-prepared guide before falling back to a full download
                if (serverGuide && !force) try {
                    long deadline = SystemClock.elapsedRealtime() + 30_000;
                    // A Preparing exception means not ready: the worker retries every 2 seconds
                    // until the 30-second deadline. Any other exception abandons the server path
                    // and falls through to the download.
                    while (valid(ticket, scope)) try {
                        activity.prepared.guide("", System.currentTimeMillis() - 3_600_000L,
                                System.currentTimeMillis() + 24 * 3_600_000L);
                        // Success records origin "server" without downloading anything.
                        completed(ticket, scope, "Full guide available through library preparation", "server"); return;
                    } catch (PreparedBrowse.Preparing waiting) {
                        report(scope, "Preparing full guide · Current listings remain available");
                        if (SystemClock.elapsedRealtime() >= deadline) break; Thread.sleep(2_000);
                    }
                } catch (Exception ignored) { }
                // Checked again because the wait above can last 30 seconds.
                if (!valid(ticket, scope)) return; report(scope, "Downloading full guide…");
                HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
                huc.setConnectTimeout(15_000); huc.setReadTimeout(30_000);
                // A redirect response is not followed, so it reaches the code != 200 check and
                // fails with its HTTP code.
                huc.setInstanceFollowRedirects(false);
                huc.setRequestProperty("User-Agent", ua); huc.setRequestProperty("Accept-Encoding", "gzip");
                try {
                    int code = huc.getResponseCode(); if (code != 200) throw new GuideFailure("Provider returned HTTP " + code);
                    try (InputStream raw = huc.getInputStream();
                         PushbackInputStream stream = new PushbackInputStream(raw, 2)) {
                        // Detect gzip by its magic bytes, whatever the response headers say
                        int one = stream.read(), two = stream.read();
                        // Unread in reverse order so that byte one is read first again; a pushback
                        // size of 2 fits both bytes.
                        if (two >= 0) stream.unread(two); if (one >= 0) stream.unread(one);
                        // 31 and 139 are the two gzip magic bytes 0x1f 0x8b.
                        InputStream source = one == 31 && two == 139 ? new GZIPInputStream(stream) : stream;
                        int programs = importXml(source, scope, pastDays, descriptions, ticket);
                        int channels = 0;
                        // Counts every stored channel for the scope, including listings kept from
                        // earlier imports.
                        try (Cursor c = db.rawQuery("SELECT COUNT(DISTINCT channel) FROM programs WHERE account=?", new String[]{scope}))
                        { if (c.moveToFirst()) channels = c.getInt(0); }
                        completed(ticket, scope, "Updated · " + channels + " channels · " + programs + " listings", "local");
                    }
                } finally { huc.disconnect(); }
            } catch (Exception failure) {
                if ("0.1.0-hitfire-preview".endsWith("-preview")) Log.i("SidekickGuide", failure instanceof GuideFailure ?
                        failure.getMessage() : failure.getClass().getSimpleName());
                // A job that is no longer valid reports nothing, because whatever cancelled it has
                // already set the status.
                if (valid(ticket, scope)) report(scope, (failure instanceof GuideFailure ?
                        failure.getMessage() : failure instanceof SocketTimeoutException ? "Guide download timed out" :
                        failure instanceof XmlPullParserException ? "Provider guide could not be read" :
                        "Full guide unavailable") + " · Previous listings kept; retrying automatically");
            } finally { busy = false; if (refreshQueued && !closed) { refreshQueued = false; activity.ui(() -> { if (activity.foreground) update(true); }); } }
        });
    }

    static boolean safeDeclaration(String value) {
        // The backreference \1 requires the closing quote to match the opening one.
        return value != null && value.trim().matches("tv(?:\\s+SYSTEM\\s+([\"'])xmltv\\.dtd\\1)?");
    }
    /**
     * Allows only the five predefined entities and numeric character references, and only when the
     * parser produced their text.
     */
    static boolean safeEntity(XmlPullParser xml) {
        String name = xml.getName();
        return xml.getText() != null && name != null &&
               name.matches("amp|lt|gt|apos|quot|#[0-9]+|#x[0-9a-fA-F]+");
    }
    int importXml(InputStream rawSource, String scope, int days, boolean descriptions, int ticket) throws Exception {
        // Caps the number of bytes read from the guide source
        InputStream limited = new FilterInputStream(rawSource) {
            long bytes;
            void check(int amount) throws IOException {
                // Throws once the running total passes 100,000,000 bytes; an end-of-stream return
                // of -1 adds nothing because of the amount > 0 check.
                if (amount > 0 && (bytes += amount) > 100_000_000L) throw new GuideFailure("Guide exceeds import limit");
            }
            public int read() throws IOException { int c = super.read(); check(c < 0 ? 0 : 1); return c; }
            public int read(byte[] data, int offset, int length) throws IOException {
                int c = in.read(data, offset, length); check(c); return c;
            }
        };
        // With doctype processing off, nextToken still reports DOCDECL and ENTITY_REF events, and
        // the loop checks each of them.
        XmlPullParser xml = Xml.newPullParser(); xml.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        xml.setInput(limited, null); String channel = "", title = "", description = ""; long start = 0, stop = 0, cutoff = System.currentTimeMillis() - 86_400_000L * days;
        // Everything runs in one transaction, so a failure or cancel rolls back every insert and
        // keeps the previous listings.
        int imported = 0; boolean root = false, rootClosed = false; db.beginTransaction();
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.nextToken()) {
                // Cancellation is checked on every token, so background, clear or close stop a
                // long import quickly.
                if (ticket != revision || closed || !XtreamOptions.enabled(activity,"TV")) throw new IOException("Canceled");
                if ((event == XmlPullParser.DOCDECL && !safeDeclaration(xml.getText())) || (event == XmlPullParser.ENTITY_REF &&
                        !safeEntity(xml)))
                    throw new GuideFailure(event == XmlPullParser.DOCDECL ?
                            "Unsupported XML guide declaration" : "Unsupported XML guide entity");
                if (event == XmlPullParser.START_TAG) {
                    String tag = xml.getName();
                    if (xml.getDepth() == 1) { if (!"tv".equals(tag)) throw new GuideFailure("Not XMLTV"); root = true; }
                    if ("programme".equals(tag)) {
                        // Title and description are reset so values never carry over from the
                        // previous programme.
                        channel = xml.getAttributeValue(null, "channel"); start = time(xml.getAttributeValue(null, "start"));
                        stop = time(xml.getAttributeValue(null, "stop")); title = ""; description = "";
                    } else if ("title".equals(tag) && channel != null && !channel.isEmpty()) title = xml.nextText();
                    else if ("desc".equals(tag) && channel != null && !channel.isEmpty()) { String value = xml.nextText();
                        if (descriptions) description = value; }
                }
                if (event == XmlPullParser.END_TAG && xml.getDepth() == 1 && "tv".equals(xml.getName())) rootClosed = true;
                if (event == XmlPullParser.END_TAG && "programme".equals(xml.getName())) {
                    // A row is kept only with a channel, a parsed start, a stop after the start,
                    // and a stop after the cutoff.
                    if (channel != null && !channel.isEmpty() && start > 0 && stop > start && stop > cutoff) {
                        if (++imported > 500000) throw new GuideFailure("Too many listings");
                        db.execSQL("INSERT OR REPLACE INTO programs VALUES(?,?,?,?,?,?)",
                                new Object[]{scope, channel, start, stop, title, description});
                    }
                    channel = "";
                }
            }
            // Rejects a document whose tv root never opened or closed, or that kept no rows; the
            // throw rolls the transaction back.
            if (!root || !rootClosed || imported == 0) throw new GuideFailure("No usable listings");
            // Old rows are pruned for this scope only, and only after a successful import in the
            // same transaction.
            db.execSQL("DELETE FROM programs WHERE account=? AND stop<=?", new Object[]{scope, cutoff});
            db.setTransactionSuccessful(); return imported;
        } finally { db.endTransaction(); }
    }
    /**
     * The revision bump cancels a running job. The delete below queues behind that job on the
     * single worker, so it runs after the job's rollback.
     */
    void clear() { refreshQueued = false; revision++; String scope = account(); activity.prefs.edit().remove("xmltvUpdated:" + scope)
        .remove("xmltvAttempt:" + scope).remove("xmltvSummary:" + scope).remove("xmltvOrigin:" + scope).apply();
        report(scope, "Guide cleared");
        worker.execute(() -> db.delete("programs", "account=?", new String[]{scope})); }
    /**
     * db.close is queued behind any job still on the worker; shutdown lets tasks already queued
     * finish but accepts no new ones.
     */
    void close() { timer.removeCallbacks(scheduled); closed = true; revision++; worker.execute(db::close); worker.shutdown(); }
}
