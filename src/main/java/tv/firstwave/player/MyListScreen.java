/*
 * Shows the "My list" screen for a TV player, with four lists: saved TV programs, program
 * reminders, favorite movies and favorite shows. The screen has a sidebar, a tab column and a
 * content area, and keys move focus between them through `zone` 0, 1 and 2. Each change of
 * selection rebuilds or refreshes `entries` and, after a short debounce, fetches movie or show
 * details into a per-account cache held on the activity. That fetch also triggers artwork loads.
 * The chosen tab, zone and per-tab row are saved to preferences under an account-scoped key, so
 * the screen reopens where the user left it.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MyListScreen extends LibraryShell {
    /**
     * The index of each label is the value of `tab`: 0 programs, 1 reminders, 2 movies, 3 shows.
     * Much of the code branches on `tab < 2` versus `tab >= 2`.
     */
    static final String[] TABS = {"My TV programs", "My reminders", "My movies", "My shows"};
    static final int MUTED = 0xffa9b3b2;
    static final int WHITE = 0xffe8eded;
    /**
     * These are fallback colors only; the constructor calls `applyAppearance`, which replaces them
     * with the activity's colors.
     */
    int tab, BG = 0xff10171b, PANEL = 0xff1f292e;
    /**
     * Set once by `dispose`; the clock, the detail fetch callbacks and `requestArt` check it so
     * nothing runs or redraws afterwards.
     */
    boolean disposed;
    /**
     * Either "demo" or host:username; it scopes the saved-position key, the favorites prefix and
     * the detail cache name.
     */
    final String account;
    final SharedPreferences personal;
    final ArtworkCache art;
    final MainActivity a = activity; final Paint p = paint;
    final List<JSONObject> entries = new ArrayList<>();
    /**
     * The last row for each of the four tabs, so switching tabs returns to the earlier selection.
     */
    final int[] positions = new int[4];
    final TextPaint font = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keys of detail fetches in flight, shaped tab:id; `loadDetail` allows at most three at once.
     */
    final Set<String> pending = new HashSet<>();
    String notice = "";
    final Runnable detailTask = this::loadDetail;
    /**
     * Reschedules itself every 30 seconds and stops for good once `disposed` is set.
     */
    final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (!disposed) { invalidate(); handler.postDelayed(this, 30_000); }
        }
    };

    MyListScreen(MainActivity activity) {
        super(activity); applyAppearance();
        saved = true; nav = SidebarLayout.MY_LIST; zone = 1;
        account = activity.demo ? "demo" : activity.host + ":" + activity.username;
        personal = activity.prefs;
        art = new ArtworkCache(activity.retainedArtwork);
        // Position is restored before `reload`, so the clamp in `reload` applies to the restored
        // tab and row.
        restorePosition();
        reload();
        // Redraw every 30 seconds so program progress and times stay current.
        handler.postDelayed(clockTick, 30_000);
    }

    void applyAppearance() {
        BG = a.bg; PANEL = a.surface; invalidate();
    }

    @Override String positionKey() { return "browse:" + account + ":mylist"; }
    @Override void savePosition() {
        // The current row is copied into the active tab's slot before writing, so the saved array
        // is never one move behind.
        positions[tab] = row;
        try {
            JSONObject s = new JSONObject().put("tab", tab).put("zone", zone)
                .put("positions", new JSONArray(positions));
            personal.edit().putString(positionKey(), s.toString()).apply();
        } catch (Exception ignored) {}
    }
    @Override void restorePosition() {
        try {
            JSONObject s = new JSONObject(personal.getString(positionKey(), "{}"));
            // Stored values are clamped: tab to 0..3 and zone to 1..2. A saved zone 0 (sidebar)
            // therefore reopens on the tab column.
            tab = Math.max(0, Math.min(3, s.optInt("tab")));
            zone = Math.max(1, Math.min(2, s.optInt("zone", 1)));
            JSONArray values = s.optJSONArray("positions");
            // A missing array gives 0 for every tab, and negative rows become 0; the upper bound
            // is applied later by `reload`.
            for (int i = 0; i < 4; i++) positions[i] = values == null ? 0 : Math.max(0, values.optInt(i));
            row = positions[tab];
        } catch (Exception ignored) {}
    }
    @Override void dispose() {
        // Repeat calls return early, so the position is saved and the handler and artwork cache
        // are released only once.
        if (disposed) return;
        savePosition();
        disposed = true; handler.removeCallbacksAndMessages(null); art.close();
    }

    void reload() {
        entries.clear();
        if (tab == 0) entries.addAll(SavedPrograms.read(a));
        else if (tab == 1) entries.addAll(ProgramReminders.list(a));
        else {
            String kind = tab == 2 ? "vod" : "series";
            // For example, account "demo" on the movies tab matches favorites that start with
            // "demo:vod:".
            String prefix = account + ":" + kind + ":";
            for (String favorite : a.favorites) {
                if (!favorite.startsWith(prefix)) continue;
                try {
                    // Each favorite's item JSON is stored separately under "favorite_item:" plus
                    // the favorite key. An unreadable entry is skipped rather than failing the
                    // whole list.
                    JSONObject item = new JSONObject(personal.getString("favorite_item:" + favorite, "{}"));
                    if (a.allowed(kind, item) && !item.optString("name").isEmpty()) entries.add(item);
                } catch (Exception ignored) {}
            }
            // Names are sorted case-insensitively with the root locale, so ordering does not
            // change with the device language.
            entries.sort(Comparator.comparing(item -> item.optString("name").toLowerCase(Locale.ROOT)));
        }
        // Programs and reminders are sorted by start time; movies and shows by name.
        if (tab < 2) entries.sort(Comparator.comparingLong(item -> item.optLong("start")));
        // Keeps row inside the list; with an empty list, min gives -1 and max raises it to 0,
        // which `selected` then treats as no item.
        row = Math.max(0, Math.min(row, entries.size() - 1)); selectedChanged();
    }
    /**
     * Returns null for an empty list; otherwise the extra min guards against a row past the end.
     */
    JSONObject selected() { return entries.isEmpty() ? null : entries.get(Math.min(row, entries.size() - 1)); }
    void chooseTab(int next) {
        // Clamping means pressing up on the first tab or down on the last simply reloads the same
        // tab.
        positions[tab] = row; tab = Math.max(0, Math.min(3, next)); row = positions[tab];
        reload(); savePosition();
    }
    void selectedChanged() {
        // The detail fetch is debounced by 220 ms: each selection change cancels the pending one,
        // so scrolling quickly fetches only where the user stops.
        handler.removeCallbacks(detailTask); handler.postDelayed(detailTask, 220); requestArt();
        setContentDescription("My list. " + TABS[tab] + ". " + (selected() == null ? "No saved items" : selected().optString("name")));
        invalidate();
    }

    String id(JSONObject item) { return item.optString(tab == 3 ? "series_id" : "stream_id"); }
    LinkedHashMap<String, JSONObject> detailCache() {
        // Movies and shows use separate caches per account, stored in a map on the activity, so
        // cached details outlive this screen instance.
        return a.retainedDetails.computeIfAbsent(account + (tab == 3 ? ":Shows" : ":Movies"), ignored -> new LinkedHashMap<>());
    }
    JSONObject info() {
        JSONObject item = selected(); if (item == null) return new JSONObject();
        if (tab < 2) return item;
        JSONObject detail = detailCache().get(id(item));
        // Programs and reminders carry their own data. For movies and shows, the fetched "info"
        // object is used when present; otherwise the list item itself is used.
        return detail != null && detail.optJSONObject("info") != null ? detail.optJSONObject("info") : item;
    }
    void loadDetail() {
        JSONObject item = selected(); if (disposed || item == null || tab < 2 || a.demo) return;
        String itemId = id(item);
        LinkedHashMap<String, JSONObject> cache = detailCache();
        String cacheKey = tab + ":" + itemId;
        // Nothing is fetched if the item is cached, already in flight, or three fetches are
        // running; a skipped item is tried again at the next selection change.
        if (cache.containsKey(itemId) || pending.contains(cacheKey) || pending.size() >= 3) return;
        pending.add(cacheKey);
        String url = a.api(tab == 3 ? "get_series_info" : "get_vod_info") + (tab == 3 ? "&series_id=" : "&vod_id=") + a.enc(itemId);
        a.async(() -> {
            // A failed request or bad JSON becomes an empty object. It is still cached, so it is
            // not refetched, and `info` falls back to the list item.
            JSONObject loaded; try { loaded = new JSONObject(a.get(url)); } catch (Exception e) { loaded = new JSONObject(); }
            JSONObject result = loaded;
            a.ui(() -> {
                pending.remove(cacheKey);
                // The result is dropped if the screen was disposed or the activity's preferences
                // or account changed while the request ran.
                if (disposed || personal != a.prefs || !account.equals(a.demo ? "demo" : a.host + ":" + a.username)) return;
                cache.put(itemId, result);
                while (cache.size() > 64) cache.remove(cache.keySet().iterator().next());
                requestArt(); invalidate();
            });
        });
    }
    String poster(JSONObject item) {
        // "stream_icon" is preferred, then "cover".
        String value = item.optString("stream_icon", item.optString("cover", ""));
        if (value.isEmpty() && tab < 2) {
            // Programs without an icon borrow the channel icon by matching stream_id in the second
            // array of the TV catalog.
            JSONArray[] channels = a.catalogs.get("TV");
            if (channels != null) for (int i = 0; i < channels[1].length(); i++) {
                JSONObject channel = channels[1].optJSONObject(i);
                if (channel != null && channel.optString("stream_id").equals(item.optString("stream_id")))
                    return channel.optString("stream_icon");
            }
        }
        return value;
    }
    String backdrop() {
        Object value = info().opt("backdrop_path");
        // Providers may send `backdrop_path` as an array, whose first element is used, or as a
        // plain string.
        return value instanceof JSONArray ? ((JSONArray) value).optString(0) : value instanceof String ? (String) value : "";
    }
    void requestArt() {
        if (disposed) return;
        // The same six-item window that `drawPosters` shows: for row 5, items 2 through 7 are
        // requested.
        int first = Math.max(0, row - 3);
        for (int i = first; i < Math.min(entries.size(), first + 6); i++) art.request(poster(entries.get(i)), this::invalidate);
        if (tab >= 2) art.request(backdrop(), 1280, 720, this::invalidate);
    }

    void label(Canvas c, String text, float x, float y, float size, int color, float width, boolean heavy) {
        font.setTextSize(size); font.setColor(color); font.setTypeface(Typeface.create(heavy ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Draws one line with its baseline at y, cut off with an ellipsis to fit the width (at
        // least 1).
        c.drawText(TextUtils.ellipsize(text, font, Math.max(1, width), TextUtils.TruncateAt.END).toString(), x, y, font);
    }
    float paragraph(Canvas c, String text, float x, float y, float width, int lines, float size, int color, boolean strong) {
        font.setTextSize(size); font.setColor(color); font.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), font, (int) width).setMaxLines(lines)
            .setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
        // Here y is the top of the text block; the returned height lets callers stack blocks.
        c.save(); c.translate(x, y); layout.draw(c); c.restore(); return layout.getHeight();
    }
    void image(Canvas c, String url, float x, float y, float w, float h, boolean crop) {
        // The panel box is drawn first as a placeholder, so missing or still-loading art leaves a
        // plain tile.
        Bitmap image = art.get(url); box(c, x, y, w, h, PANEL);
        if (image == null) return;
        // Crop scales to cover the box and fit scales to fit inside it. For example, a 200×300
        // image in 163×226 with crop uses max(0.815, 0.753) = 0.815, giving 163×244.5, centered,
        // with the overflow clipped by the rounded mask.
        float scale = crop ? Math.max(w / image.getWidth(), h / image.getHeight()) : Math.min(w / image.getWidth(), h / image.getHeight());
        float drawWidth = image.getWidth() * scale, drawHeight = image.getHeight() * scale;
        c.save(); Path mask = new Path(); mask.addRoundRect(new RectF(x, y, x+w, y+h), 8, 8, Path.Direction.CW); c.clipPath(mask);
        c.drawBitmap(image, null, new RectF(x+(w-drawWidth)/2, y+(h-drawHeight)/2, x+(w+drawWidth)/2, y+(h+drawHeight)/2), p); c.restore();
    }

    @Override protected void onDraw(Canvas c) {
        // Everything below is laid out in a fixed 1280×720 space and scaled to the real view size.
        c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f); c.drawColor(BG);
        // The sidebar widens from 72 to 220 when it has focus, which pushes the tab column and the
        // content area right.
        float nw = zone == 0 ? 220 : 72, sub = nw + 24, content = (zone == 0 ? 555 : 412);
        if (tab >= 2) { Bitmap image = art.get(backdrop(), 1280, 720); if (image != null) {
            c.drawBitmap(image, null, new RectF(340, 0, 1280, 500), p);
            // One horizontal gradient fades the backdrop into the background on its left, and a
            // vertical one fades its bottom edge.
            p.setShader(new LinearGradient(360, 0, 1280, 0, new int[]{BG, Appearance.alpha(BG,192), Appearance.alpha(BG,40)}, null, Shader.TileMode.CLAMP)); c.drawRect(340,0,1280,500,p);
            p.setShader(new LinearGradient(0, 100, 0, 500, Appearance.alpha(BG,0), BG, Shader.TileMode.CLAMP)); c.drawRect(340,0,1280,500,p); p.setShader(null);
        } }
        box(c, 0, 0, nw, 720, PANEL); a.sidebarBranding.draw(c, nw);
        for (int i = 0; i < labels.length; i++) { float y = SidebarLayout.centerY(i);
            if (i == nav) box(c, 8, y-24, nw-16, 48, zone == 0 ? WHITE : a.theme.row(0xff304943));
            icon(c, i, 35, y, zone == 0 && i == nav ? BG : i == SidebarLayout.MY_LIST ? a.accent : MUTED);
            if (zone == 0) label(c, labels[i], 65, y+7, 21, i == nav ? BG : WHITE, 145, false); }
        label(c, "MY LIST", sub+8, 128, 15, a.accent, 280, true);
        // Tabs sit 57 units apart; the selected tab uses the accent color only while the tab
        // column has focus.
        for (int i = 0; i < 4; i++) { float y = 241 + i * 57; if (i == tab) box(c, sub, y-33, 280, 50, zone == 1 ? a.accent : a.theme.row(0xff243d38));
            label(c, TABS[i], sub+16, y, 22, i == tab && zone == 1 ? BG : WHITE, 250, i == tab); }
        paragraph(c, "Favorite channels are in TV → Favorites.", sub+8, 543, 265, 2, 17, MUTED, false);
        JSONObject item = selected();
        if (item == null) {
            label(c, TABS[tab], content+12, 70, 32, WHITE, 1238-content, true);
            label(c, "Nothing saved yet", content+12, 316, 28, WHITE, 1238-content, true);
            // The empty-state hint depends on the tab, naming the action that adds items to that
            // list.
            String guidance = tab == 0 ? "Open a TV program’s options and choose Add to My List." : tab == 1 ? "Choose a future TV program, then Set reminder." : "Save a title from " + (tab == 2 ? "Movies" : "Shows") + " to see it here.";
            paragraph(c, guidance, content+12, 344, 1190-content, 3, 21, MUTED, false);
        } else {
            drawDetails(c, content, item); if (tab >= 2) drawPosters(c, content); else drawPrograms(c, content);
        }
        // The key hints match the zone-specific handling in `onKeyDown`.
        label(c, zone == 0 ? "↑↓ Choose section   ·   OK Open" : zone == 1 ? "↑↓ Choose list   ·   → Browse   ·   Back Main menu" : "OK Details   ·   Menu Remove   ·   Back Lists", nw+24, 701, 16, MUTED, 1200-nw, false);
        c.restore();
    }

    void drawDetails(Canvas c, float x, JSONObject item) {
        float w = 1238-x; float y = 36;
        JSONObject summary = info();
        // The title takes up to two lines, and y moves by its real height.
        y += paragraph(c, item.optString("name"), x+12, y, w-13, 2, 34, WHITE, true) + 23;
        if (tab < 2) {
            label(c, item.optString("channel"), x+12, y, 21, a.accent, w-38, true); y += 28;
            label(c, SavedPrograms.when(item), x+12, y, 18, MUTED, w-38, false); y += 18;
            paragraph(c, item.optString("description", "No description supplied."), x+12, y, w-38, 3, 20, MUTED, false);
            return;
        }
        List<String> facts = new ArrayList<>();
        for (String key : new String[]{"rating","year","duration","genre"}) {
            String value = summary.optString(key);
            // If the year is missing, it comes from the first four characters of a release date in
            // either key spelling.
            if (value.isEmpty() && key.equals("year")) { String date = summary.optString("releasedate", summary.optString("releaseDate")); if (date.length() >= 4) value = date.substring(0,4); }
            // Literal "null" strings from the provider are skipped, just like empty values.
            if (!value.isEmpty() && !value.equals("null")) facts.add(value);
        }
        // The season count comes from a "seasons" array or, failing that, from the number of keys
        // in "episodes"; a count of zero adds nothing.
        if (tab == 3) { JSONObject d=detailCache().get(id(item)); int seasons=d==null?0:(d.optJSONArray("seasons")!=null?d.optJSONArray("seasons").length():d.optJSONObject("episodes")==null?0:d.optJSONObject("episodes").length()); if(seasons>0) facts.add(seasons+(seasons==1?" season":" seasons")); }
        label(c, String.join("  ·  ", facts), x+12, y, 20, a.accent, w-13, false); y += 30;
        if (!summary.optString("cast").isEmpty()) { label(c, "Cast: " + summary.optString("cast"), x+12, y, 18, MUTED, w-13, false); y += 27; }
        if (!summary.optString("director").isEmpty()) { label(c, "Director: " + summary.optString("director"), x+12, y, 18, MUTED, w-13, false); y += 27; }
        // The plot takes as many 24-unit lines as fit above y = 325, with at least two: at y = 200
        // that is 5 lines.
        paragraph(c, summary.optString("plot", summary.optString("description", "Details will appear when supplied by your provider.")), x+12, y, w-38, Math.max(2, (int)((325-y)/24)), 20, WHITE, false);
    }

    void drawPosters(Canvas c, float x) {
        label(c, TABS[tab] + " · " + entries.size(), x+12, 377, 21, WHITE, 1200-x, true); int first = Math.max(0, row - 3);
        c.save(); c.clipRect(x, 386, 1280, 680);
        // Posters are 163 wide on a 178-unit step, starting at the same window as `requestArt`.
        for (int i = first; i < Math.min(entries.size(), first + 6); i++) { JSONObject e=entries.get(i); float px=x+12+(i-first)*178, py=398; boolean sel=i==row;
            // When there is no artwork URL, the name is printed on the tile instead.
            image(c, poster(e), px, py, 163, 226, true); if (poster(e).isEmpty()) paragraph(c, e.optString("name"), px+14, py+72, 135, 4, 23, MUTED, true);
            box(c, px, py+226, 163, 37, sel&&zone==2?a.accent:PANEL); label(c, e.optString("name"), px+9, py+251, 18, sel&&zone==2?BG:WHITE, 145, false);
            // The selected poster always gets an outline, thicker and accent-colored when the list
            // has focus.
            String rating=e.optString("rating"); if(!rating.isEmpty()){box(c,px+7,py+194,46,25,0xff154b43); label(c,rating,px+12,py+213,16,a.accent,38,true);} if(sel){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(zone==2?3:1);p.setColor(zone==2?a.accent:MUTED);c.drawRoundRect(px-2,py-2,px+165,py+265,9,9,p);p.setStyle(Paint.Style.FILL);} }
        c.restore();
    }
    void drawPrograms(Canvas c, float x) {
        label(c, TABS[tab] + " · " + entries.size(), x+12, 312, 21, WHITE, 1200-x, true); int first=Math.max(0,row-3); long now=System.currentTimeMillis();
        // Shows at most four rows, 84 units apart, scrolling once the row passes the fourth item.
        for (int i=first; i<Math.min(entries.size(),first+4); i++) { JSONObject e=entries.get(i); float y=331+(i-first)*84; boolean sel=i==row; box(c,x+6,y,1245-x,77,sel&&zone==2?a.theme.row(0xff264c43):sel?PANEL:BG);
            // Minutes left round up: with 61,000 ms remaining, (61,000 + 59,999) / 60,000 = 2, so
            // "2 min left", and never less than 1.
            label(c,e.optString("name"),x+20,y+28,22,sel?a.accent:WHITE,855-x,true); label(c,SavedPrograms.when(e),x+20,y+52,16,MUTED,855-x,false); long start=e.optLong("start"),end=e.optLong("end"); String status=now<start?"Upcoming":now>=end?"Ended":Math.max(1,(end-now+59_999)/60_000)+" min left"; label(c,status,900,y+53,15,MUTED,130,false);
            // The bar is drawn only while the program is airing, which also ensures that end is
            // greater than start in the division.
            if(now>=start&&now<end){float prog=Math.max(0,Math.min(1,(float)(now-start)/(end-start))); box(c,900,y+19,98,5,0xff405650); box(c,900,y+19,98*prog,5,a.accent);} image(c,poster(e),1012,y+13,45,43,false); paragraph(c,e.optString("channel"),1070,y+16,164,2,17,WHITE,false); }
    }

    void open() {
        JSONObject item = selected(); if (item == null) return;
        // Position is saved before leaving. Programs open their own view, while movies and shows
        // go through the home-item path with the activity flag set.
        savePosition(); if (tab < 2) SavedPrograms.show(a, item);
        else { a.openingMyListItem = true; a.openHomeItem(item, false); }
    }
    void remove() {
        JSONObject item = selected(); if (item == null) return;
        new AlertDialog.Builder(a).setTitle(item.optString("name"))
            .setItems(new String[]{tab == 1 ? "Remove reminder" : "Remove from My List"}, (d, which) -> {
                // Each tab removes from its own store: saved programs by programId, reminders by
                // id, and favorites by key.
                if (tab==0) SavedPrograms.remove(a, item.optString("programId")); else if (tab==1) new ProgramReminders(a).remove(a,item.optString("id"));
                else { a.favorites.remove(a.key(item)); personal.edit().putStringSet("favorites",new HashSet<>(a.favorites)).apply(); }
                reload();
            }).setNegativeButton("Cancel", null).show();
    }
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Back moves focus one zone left; only from the sidebar is it passed to the parent.
        if (code == KeyEvent.KEYCODE_BACK) { if (zone > 0) { zone--; savePosition(); invalidate(); return true; } return super.onKeyDown(code, event); }
        // Each key sets at most one of dy or dx, to -1, 0 or 1.
        int dy=code==KeyEvent.KEYCODE_DPAD_DOWN?1:code==KeyEvent.KEYCODE_DPAD_UP?-1:0, dx=code==KeyEvent.KEYCODE_DPAD_RIGHT?1:code==KeyEvent.KEYCODE_DPAD_LEFT?-1:0;
        if (zone == 0) {
            if (dy != 0) nav = Math.max(0, Math.min(labels.length - 1, nav + dy));
            else if (dx > 0) { zone = 1; nav = SidebarLayout.MY_LIST; }
            else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                // Entering My list itself only moves focus to the tabs; other sidebar items open
                // search, settings or recordings, or switch section.
                if (nav == SidebarLayout.MY_LIST) zone = 1; else if (nav == SidebarLayout.SEARCH) { new GlobalSearch(a).show(); } else if (nav == SidebarLayout.SETTINGS) a.settings(); else if (nav == SidebarLayout.RECORDINGS) a.recordings(); else a.switchSection(SidebarLayout.section(nav));
            } else if (dx == 0) return super.onKeyDown(code, event);
        } else if (zone == 1) {
            // Focus moves into the list only when the list has entries, so zone 2 always has a
            // selection.
            if (dy != 0) chooseTab(tab + dy); else if (dx < 0) zone = 0; else if (dx > 0 || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (!entries.isEmpty()) zone = 2; } else return super.onKeyDown(code, event);
        } else {
            // Held-key repeats are ignored, so one press opens the item only once.
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (event.getRepeatCount()==0) open(); return true; }
            if (code == KeyEvent.KEYCODE_MENU) { remove(); return true; }
            // Programs scroll vertically; posters scroll horizontally, and up, or left on the
            // first poster, returns to the tabs.
            if (tab < 2) { if (dx < 0) zone = 1; else if (dy != 0) row = Math.max(0, Math.min(entries.size()-1, row + dy)); }
            else {
                if ((dx < 0 && row == 0) || dy < 0) zone = 1; else if (dx != 0) row = Math.max(0, Math.min(entries.size()-1, row + dx));
            }
            selectedChanged();
        }
        // Every handled key saves the position, so a crash or exit resumes at the last focus.
        savePosition(); invalidate(); return true;
    }
}
