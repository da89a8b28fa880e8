/*
 * Draws a D-pad driven movie or show library on a 1280×720 virtual canvas and handles its keys,
 * with three screens: browsing, a title's detail actions, and a season and episode picker. Titles
 * come from one of two sources. When a prepared catalog matches the section, pages are fetched on
 * a two-thread pool and applied on the main thread only if they are still current. Otherwise the
 * activity's loaded items are filtered in memory. A selection change starts a 280 ms delayed
 * details fetch into a per-account map that feeds posters, metadata, seasons and episodes.
 * dispose() must run when the view is dropped, because it saves the position and stops the
 * background work.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodLibrary extends View {
    /**
     * Page offsets are rounded down to multiples of this size: a target of 300 asks for offset
     * 280. Because 140 divides by both 5 and 7, a page-relative index has the same column as its
     * absolute position.
     */
    static final int PAGE_SIZE = 140;
    final MainActivity activity;
    /**
     * Fixed for the view's lifetime. It picks the id field, preference keys, API calls and labels
     * for shows or movies.
     */
    final boolean series;
    /**
     * True only when the activity holds a prepared catalog built for this same section. It decides
     * whether paging or in-memory filtering supplies the titles.
     */
    final boolean prepared;
    final ArtworkCache art;
    /**
     * Shared through the activity and keyed by account and section, so details fetched earlier
     * survive a rebuilt view. Insertion order lets loadSelected evict the oldest entry first.
     */
    final LinkedHashMap<String, JSONObject> details;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final TextPaint font = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Rect artworkCrop = new Rect();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Page loads and details fetches share these two threads. Their results are always posted back
     * through handler before they touch view state.
     */
    final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * Posted 280 ms after each selection change and removed again on the next one. Details are
     * fetched only where scrolling stops.
     */
    final Runnable delayed = this::loadSelected;
    /**
     * The 505, 340 and 28 match the left edges that left() uses for the sidebar, category and grid
     * zones when no animation is running.
     */
    final NavigationMotion motion = new NavigationMotion(this, 505f, 340f, 28f);
    final ArrayList<JSONObject> entries = new ArrayList<>();
    /**
     * Parallel to categoryIds: position n in both lists names the same category.
     */
    final ArrayList<String> categories = new ArrayList<>();
    final ArrayList<String> categoryIds = new ArrayList<>();
    /**
     * Ids whose details request is still running. loadSelected starts no new request once four are
     * outstanding.
     */
    final Set<String> pending = new HashSet<>();
    /**
     * Title id to open as soon as a loaded page reports it through an anchor index. It is cleared
     * once it has opened.
     */
    String openTarget = "";
    boolean returnToMyList;
    /**
     * zone: 0 sidebar, 1 category list, 2 poster grid, 3 search and sort toolbar. mode: 0 browse,
     * 1 detail actions, 2 seasons and episodes. index is relative to entries, and first is the
     * first index of the visible grid row.
     */
    int navIndex, zone = 1, categoryIndex = 1, index = 0, first = 0, button = 0, mode = 0;
    /**
     * pageOffset is the absolute position of entries[0] and pageTotal the catalog size.
     * pageRequest is a ticket counter that marks older page replies as stale. openMode is the mode
     * entered when openTarget arrives: 1 for a movie, 2 for a show.
     */
    int pageOffset, pageTotal, pageRequest, openMode;
    boolean pageLoading;
    /**
     * toolbar 0 is the search button and 1 the sort button.
     */
    int toolbar, seasonIndex = 0, episodeIndex = 0;
    /**
     * Key of the show whose seasons are loaded. Emptying it makes the next loadSeasons treat the
     * show as new and apply its stored season.
     */
    String loadedSeriesKey = "";
    /**
     * Top season row of the two-row scroll window in the episode view. drawEpisodes clamps it.
     */
    int firstSeason = 0;
    String query = "", notice = "";
    LinearGradient sideGradient, detailGradient, shortGradient;
    final RectF artworkBounds = new RectF();
    final RectF cardBounds = new RectF();
    final Path posterClip = new Path();
    /**
     * Defaults only. applyAppearance overwrites all three from the activity theme in the
     * constructor.
     */
    int BG = 0xff10171b, PANEL = 0xff1f292e, BLUE;
    final int WHITE = 0xffe8eded, MUTED = 0xffa9b3b2;
    boolean disposed;
    JSONObject selectedDetail = new JSONObject();
    final ArrayList<String> seasons = new ArrayList<>();
    final ArrayList<JSONObject> episodeList = new ArrayList<>();
    NextEpisodePrompt nextEpisodePrompt;
    /**
     * One gradient per hue bucket 0–359, defined on a unit square and stretched by
     * placeholderMatrix at draw time, so one object serves every card size. BG is built into each
     * gradient, so applyAppearance empties this cache.
     */
    final SparseArray<LinearGradient> placeholderGradients = new SparseArray<>();
    final Matrix placeholderMatrix = new Matrix();
    /**
     * Hue is overwritten before each new gradient. Saturation .25 and value .35 stay fixed.
     */
    final float[] placeholderHsv = {0f, .25f, .35f};
    final String[] navigation = SidebarLayout.LABELS;

    /**
     * Reads and then resets the activity's My list flag, so only this view acts on it. The order
     * matters: the category lists and openTarget must exist before restorePosition, which picks a
     * category and starts the first load.
     */
    VodLibrary(MainActivity a) {
        super(a);
        activity = a;
        returnToMyList = activity.openingMyListItem;
        activity.openingMyListItem = false;
        activity.refreshSidebarBranding();
        BLUE = activity.accent;
        series = activity.section.equals("Shows");
        // The details map key joins account and section. For example, host "h" and user "u" on
        // Shows give "h:u:Shows"; demo mode gives "demo:Movies".
        prepared = activity.prepared != null && activity.preparedSection.equals(activity.section); art = new ArtworkCache(activity); details = activity.retainedDetails.computeIfAbsent((activity.demo ? "demo" : activity.host + ":" + activity.username) + (series ? ":Shows" : ":Movies"), key -> new LinkedHashMap<>()); navIndex = series ? SidebarLayout.SHOWS : SidebarLayout.MOVIES; setFocusable(true); setFocusableInTouchMode(true); applyAppearance();
        categories.add("My list"); categoryIds.add("@favorites"); categories.add(series ? "All shows" : "All movies"); categoryIds.add(""); categories.add("Continue watching"); categoryIds.add("@resume");
        // Server categories follow the three pseudo entries. Null rows and groups the active
        // profile does not allow are skipped, so categoryIds indexes stay aligned with categories.
        for (int i = 0; i < activity.categories.length(); i++) {
            JSONObject c = activity.categories.optJSONObject(i);
            if (c == null || !activity.profiles.groupAllowed(series ? "series" : "vod", c.optString("category_id"))) continue;
            categories.add(c.optString("category_name")); categoryIds.add(c.optString("category_id"));
        }
        // A pending open is honoured only with the prepared source, because it relies on the page
        // reply's anchor index.
        if (prepared) { openTarget = series ? activity.pendingSeriesId : activity.pendingMovieId; openMode = series ? 2 : 1; }
        // Focus is requested so D-pad events reach onKeyDown at once.
        restorePosition(); requestFocus();
    }

    /**
     * Fills a title's cover area with a gradient when it has no poster. The hue is chosen from the
     * title key.
     */
    void placeholder(Canvas canvas, String key, float x, float y, float width, float height) {
        // The remainder lies in -359..359, so its absolute value is a hue from 0 to 359. For
        // example, a remainder of -45 gives hue 45, so a title keeps the same colour on every
        // draw.
        int hash = Math.abs(key.hashCode() % 360);
        LinearGradient gradient = placeholderGradients.get(hash);
        if (gradient == null) {
            placeholderHsv[0] = hash;
            gradient = new LinearGradient(0, 0, 1, 1, Color.HSVToColor(placeholderHsv), BG, Shader.TileMode.CLAMP);
            placeholderGradients.put(hash, gradient);
        }
        // Scaling the unit gradient by width and height, then moving it to x,y, runs it from the
        // card's top-left corner to its bottom-right corner.
        placeholderMatrix.setScale(width, height); placeholderMatrix.postTranslate(x, y);
        gradient.setLocalMatrix(placeholderMatrix); paint.setShader(gradient);
        // paint is shared by every drawing helper, so its shader is cleared to keep later fills
        // untinted.
        canvas.drawRect(x, y, x + width, y + height, paint); paint.setShader(null);
    }
    /**
     * Returns null while a page is loading or when nothing matches. The index is clamped to the
     * last entry in case the list has shrunk.
     */
    JSONObject selected() { return pageLoading || entries.isEmpty() ? null : entries.get(Math.min(index, entries.size() - 1)); }
    String id(JSONObject o) { return o.optString(series ? "series_id" : "stream_id"); }
    /**
     * The list row's stream_icon, then its cover, are preferred. The fetched details' movie_image
     * or cover is used only when the row gives no image.
     */
    String poster(JSONObject o) { String poster = o.optString("stream_icon", o.optString("cover", "")); JSONObject data = details.get(id(o)), info = data == null ? null : data.optJSONObject("info"); return poster.isEmpty() && info != null ? info.optString("movie_image", info.optString("cover", "")) : poster; }
    /**
     * Uses the fetched details' info object when present, else the list row itself. With no
     * selection it returns an empty object, so callers never get null.
     */
    JSONObject info() { JSONObject o = selected(); if (o == null) return new JSONObject(); JSONObject data = details.get(id(o)); return data != null && data.optJSONObject("info") != null ? data.optJSONObject("info") : o; }
    /**
     * backdrop_path can be an array, which yields its first URL, or a plain string. Any other type
     * yields "".
     */
    String backdrop() { Object value = info().opt("backdrop_path"); if (value instanceof JSONArray) return ((JSONArray) value).optString(0, ""); if (value instanceof String) return (String) value; return ""; }
    /**
     * For shows the result is only 1 or 0, from the seriesActive flag. For movies it is the stored
     * resume position, which drawDetails divides by 60000 to show minutes.
     */
    long resume(JSONObject o) { return series ? activity.prefs.getBoolean("seriesActive:" + activity.key(o), false) ? 1 : 0 : activity.prefs.getLong("resume:" + activity.key(o), 0); }
    void filter() { filter(true); }
    /**
     * With the prepared source this only reloads from offset 0. Otherwise it rebuilds entries from
     * the activity's items, keeping rows that pass the allowed check, the pseudo-category rules,
     * the category id and a case-insensitive name search.
     */
    void filter(boolean load) {
        if (prepared) { loadPage(0, load); return; }
        entries.clear(); String cat = categoryIds.get(categoryIndex), needle = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < activity.items.length(); i++) { JSONObject o = activity.items.optJSONObject(i); if (o == null || !activity.allowed(series ? "series" : "vod", o) || cat.equals("@favorites") && !activity.favorites.contains(activity.key(o)) || cat.equals("@resume") && resume(o) <= 0 || (!cat.isEmpty() && !cat.startsWith("@") && !cat.equals(o.optString("category_id"))) || (!needle.isEmpty() && !o.optString("name").toLowerCase(Locale.ROOT).contains(needle))) continue; entries.add(o); }
        // The chosen sort comes first. The resume sort and the grouping sort follow, and List.sort
        // is stable, so each later sort keeps the earlier order among ties.
        ShowOrder.apply(entries, showOrder());
        // Most recently played first: y is compared before x, so larger lastPlayed times come
        // earlier.
        if (cat.equals("@resume")) entries.sort((x, y) -> Long.compare(activity.prefs.getLong("lastPlayed:" + activity.key(y), 0), activity.prefs.getLong("lastPlayed:" + activity.key(x), 0)));
        // Grouping applies only in the all-titles category. Titles are ordered by their category's
        // position in the sidebar list, and ids missing from that list get -1 and sort first.
        if (activity.prefs.getBoolean(series ? "groupShows" : "groupMovies", false) && cat.isEmpty()) entries.sort(Comparator.comparingInt(o -> categoryIds.indexOf(o.optString("category_id"))));
        // load is false only from restorePosition, which looks for the saved item and then calls
        // selectionChanged itself.
        index = 0; first = 0; if (load) selectionChanged();
    }
    /**
     * target is an absolute catalog position. If it lies in the loaded page, only index moves.
     * Otherwise the page holding it is fetched. For example, with pageOffset 140 and 140 entries,
     * target 285 loads offset 280.
     */
    void movePrepared(int target) { if (pageLoading || target < 0 || target >= pageTotal) return; if (target >= pageOffset && target < pageOffset + entries.size()) { index = target - pageOffset; first = index / columns() * columns(); selectionChanged(); } else loadPage(target, true); }
    JSONObject pageQuery(int offset) throws Exception { String cat = categoryIds.get(categoryIndex); JSONObject query = new JSONObject().put("offset", offset).put("limit", PAGE_SIZE).put("sort", showOrder()).put("query", this.query); if (cat.startsWith("@")) { query.put("ids", activity.prepared.personalIds(series ? "Shows" : "Movies", cat)); if (cat.equals("@resume")) query.put("idOrder", true); } else if (!cat.isEmpty()) query.put("category", cat); else query.put("group", activity.prefs.getBoolean(series ? "groupShows" : "groupMovies", false)); if (!openTarget.isEmpty()) query.put("anchor", openTarget); return query; }
    void loadPage(int target, boolean load) {
        // The ticket, generation and active profile are captured so a reply is dropped if another
        // load, a section reload or a profile switch happens first. The details timer is cancelled
        // because selected() is null while loading. If building the query fails, the view falls
        // back at once.
        int offset = target / PAGE_SIZE * PAGE_SIZE, ticket = ++pageRequest, session = activity.generation; String profileAtRequest = activity.profiles.active; pageLoading = true; notice = "Loading titles…"; handler.removeCallbacks(delayed); invalidate(); JSONObject query; try { query = pageQuery(offset); } catch (Exception e) { fallback(); return; }
        network.execute(() -> {
            try {
                JSONObject page = activity.prepared.libraryPage(series ? "Shows" : "Movies", query); JSONArray rows = page.getJSONArray("items"); int total = page.getInt("total");
                // An empty page past offset 0 while total is still positive restarts at 0. The
                // index comes from the anchor, or else from target minus pageOffset, clamped to
                // the page: target 300 with offset 280 gives index 20 and, with 7 columns, first
                // 14. When the anchored title has arrived, the view opens it in details or
                // episodes and clears the activity's pending id.
                handler.post(() -> { if (disposed || ticket != pageRequest || session != activity.generation || !profileAtRequest.equals(activity.profiles.active)) return; if (rows.length() == 0 && offset > 0 && total > 0) { loadPage(0, load); return; } entries.clear(); for (int i=0;i<rows.length();i++){ JSONObject o=rows.optJSONObject(i); if(o!=null&&activity.allowed(series?"series":"vod",o)) entries.add(o);} pageLoading=false; pageOffset=page.optInt("offset",offset); pageTotal=total; int anchorIndex=page.optInt("anchorIndex",-1); index=Math.max(0,Math.min((anchorIndex>=0?anchorIndex:target)-pageOffset,entries.size()-1)); first=index/columns()*columns(); if(!openTarget.isEmpty()&&anchorIndex>=0){mode=openMode; zone=2; if(series){activity.pendingSeriesId="";loadSeasons();} else activity.pendingMovieId=""; openTarget="";} selectionChanged(); });
            } catch (Exception e) { handler.post(() -> { if (!disposed && ticket == pageRequest && session == activity.generation && profileAtRequest.equals(activity.profiles.active)) fallback(); }); }
        });
    }
    /**
     * Stops using the prepared catalog: the position is saved first, the catalog is marked failed
     * and its section cleared, and the activity reloads the section.
     */
    void fallback() { if (disposed) return; savePosition(); activity.prepared.failed(); activity.preparedSection=""; activity.shell(); activity.loadSection(); }
    /**
     * Every selection change restarts the 280 ms details timer and refreshes artwork. It also
     * updates the spoken description with the section, category and title.
     */
    void selectionChanged() { notice = ""; handler.removeCallbacks(delayed); handler.postDelayed(delayed, 280); requestArtwork(); invalidate(); JSONObject selected = selected(); setContentDescription((series ? "Shows" : "Movies") + ". " + categories.get(categoryIndex) + ". " + (selected == null ? "No titles" : selected.optString("name"))); }
    /**
     * In browse mode it requests posters for the ten entries starting at the first visible one,
     * enough for a seven-column row. The backdrop is requested in every mode.
     */
    void requestArtwork() { if (mode == 0) for (int i = first; i < Math.min(entries.size(), first + 10); i++) art.request(poster(entries.get(i)), this::artworkReady); art.request(backdrop(), 1280, 720, this::artworkReady); }
    /**
     * Each arrival redraws and re-requests for the current window, which may have moved since the
     * first request.
     */
    void artworkReady() { if (disposed) return; invalidate(); requestArtwork(); }
    void loadSelected() {
        // Does nothing in demo mode, after dispose, when the details are already cached or in
        // flight, or when four requests are outstanding.
        JSONObject o = selected(); if (o == null || activity.demo || disposed) return; String key = id(o); if (details.containsKey(key) || pending.contains(key) || pending.size() >= 4) return; pending.add(key); String url = activity.api(series ? "get_series_info" : "get_vod_info") + (series ? "&series_id=" : "&vod_id=") + activity.enc(key);
        // A failed fetch stores an empty object, so it is not retried until Refresh details
        // removes it. Past 64 entries the oldest insertion is evicted. If the selection has moved
        // on, the call chains to the current title, whose own timed call may have been skipped by
        // the four-request cap.
        network.execute(() -> { JSONObject data; try { data = new JSONObject(activity.get(url)); } catch (Exception e) { data = new JSONObject(); } JSONObject result = data; handler.post(() -> { if (disposed) return; pending.remove(key); details.put(key, result); if (details.size() > 64) details.remove(details.keySet().iterator().next()); if (selected() != null && id(selected()).equals(key)) { if (series && mode != 0) loadSeasons(); if (result.length() == 0) notice = "Details unavailable · Use Menu to retry"; requestArtwork(); invalidate(); } else loadSelected(); }); });
    }
    /**
     * Removal writes a copy of the set to preferences. Adding is left to the activity.
     */
    void toggleFavorite() { JSONObject o = selected(); if (o == null) return; String key = activity.key(o); if (activity.favorites.contains(key)) { activity.favorites.remove(key); activity.prefs.edit().putStringSet("favorites", new HashSet<>(activity.favorites)).apply(); } else activity.favorite(o); invalidate(); }
    /**
     * Opening a show also rebuilds its seasons from whatever details are already cached, before
     * the fetch returns.
     */
    void openDetails() { if (selected() == null) return; mode = 1; button = 0; if (series) loadSeasons(); loadSelected(); invalidate(); }
    /**
     * The row is copied through its JSON text, so adding the restart flag and trailer does not
     * change the entry shown in the grid. Errors are dropped silently.
     */
    void watch(boolean restart) { JSONObject o = selected(); if (o == null)return; try { activity.play(new JSONObject(o.toString()).put("_restart", restart).put("youtube_trailer", VodActions.trailerValue(o, info())), true); } catch(Exception ignored){} }

    void loadSeasons() {
        // True only when seasons are already loaded for the show that is still selected. The
        // season being viewed then survives the rebuild.
        boolean sameSeries = !seasons.isEmpty() && selected() != null && loadedSeriesKey.equals(activity.key(selected()));
        String selectedSeason = sameSeries ? seasons.get(Math.min(seasonIndex, seasons.size() - 1)) : null;
        seasons.clear(); JSONObject o = selected(); String nextKey = o == null ? "" : activity.key(o);
        if (!loadedSeriesKey.equals(nextKey)) firstSeason = 0;
        loadedSeriesKey = nextKey;
        // Season keys sort numerically when both parse as integers, else as strings. For example,
        // "10" sorts after "2".
        JSONObject source = o == null ? null : details.get(id(o)), episodes = source == null ? null : source.optJSONObject("episodes"); if (episodes != null) { Iterator<String> keys = episodes.keys(); while (keys.hasNext()) seasons.add(keys.next()); seasons.sort((a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception ignored){return a.compareTo(b);}}); }
        // The continue-watching season takes precedence over the last browsed season.
        String storedSeason = activity.prefs.getString("continueSeason:" + nextKey, activity.prefs.getString("season:" + nextKey, ""));
        // For a new show, the stored season is used only while the show is marked as in progress.
        if (selectedSeason == null && activity.prefs.getBoolean("seriesActive:" + nextKey, false) && !storedSeason.isEmpty()) selectedSeason = storedSeason;
        // A stored season that no longer exists makes indexOf return -1, so the first season is
        // chosen.
        seasonIndex = selectedSeason != null && seasons.contains(selectedSeason) ? seasons.indexOf(selectedSeason) : Math.max(0, seasons.indexOf(storedSeason));
        loadEpisodes();
    }
    /**
     * Rebuilds the episode list for seasonIndex. It restores the stored episode when that id is in
     * this season, else it stays on the first episode.
     */
    void loadEpisodes() {
        episodeList.clear();
        episodeIndex = 0;
        if (seasons.isEmpty() || selected() == null) return;
        // Refresh details removes the details entry while its seasons stay shown, so the episodes
        // stay empty until the details return.
        episodeList.addAll(seasonEpisodes(seasonIndex));
        String storedEpisode = activity.prefs.getString("continueEpisode:" + activity.key(selected()), activity.prefs.getString("episode:" + activity.key(selected()), ""));
        for (int i = 0; i < episodeList.size(); i++) if (episodeList.get(i).optString("id").equals(storedEpisode)) { episodeIndex = i; break; }
    }
    void saveEpisodeSelection() {
        // Skipped unless the loaded seasons belong to the selected show. Without this check, one
        // show's season could be saved under another show's key.
        if (!series || selected() == null || !loadedSeriesKey.equals(activity.key(selected())) || seasons.isEmpty() || episodeList.isEmpty()) return;
        activity.prefs.edit().putString("season:" + activity.key(selected()), seasons.get(seasonIndex))
                .putString("episode:" + activity.key(selected()), episodeList.get(episodeIndex).optString("id")).apply();
    }
    /**
     * Builds a playable item from an episode row, using the selected show for its name prefix,
     * category, adult flag and series key. _seriesKey and _season let episodeEnded find the show
     * and season again. selected() must not be null here.
     */
    JSONObject episodeItem(JSONObject source) throws Exception {
        JSONObject item = new JSONObject(source.toString()).put("stream_id", source.optString("id"));
        item.put("name", selected().optString("name") + " · " + source.optString("title", "Episode"));
        item.put("_kind", "series").put("category_id", selected().optString("category_id")).put("is_adult", selected().opt("is_adult"));
        item.put("_seriesKey", activity.key(selected())).put("_season", seasons.isEmpty() ? "" : seasons.get(seasonIndex));
        return item;
    }
    void playEpisode() {
        if (episodeList.isEmpty()) return;
        try {
            JSONObject e = episodeItem(episodeList.get(episodeIndex));
            // Choice 1, "Start over", passes true as the restart flag. Without a stored resume
            // position the episode starts at once.
            if (activity.prefs.getLong("resume:" + activity.key(e), 0) > 0) new AlertDialog.Builder(activity).setTitle(e.optString("name")).setItems(new String[]{"Resume episode", "Start over"}, (d, w) -> startEpisode(w == 1)).setNegativeButton("Cancel", null).show();
            else startEpisode(false);
        } catch (Exception e) { notice = "This episode could not be opened"; invalidate(); }
    }
    /**
     * The selection is saved before playback, so returning from the player finds the same episode.
     */
    void startEpisode(boolean restart) { try { JSONObject e = episodeItem(episodeList.get(episodeIndex)); saveEpisodeSelection(); e.put("_restart", restart); activity.play(e, true); } catch (Exception e) { notice = "This episode could not be opened"; invalidate(); } }
    /**
     * Moves to the next episode, or else to the first episode of the next season that has any. For
     * example, from the last episode of season index 1, with index 2 empty and index 3 filled, it
     * lands on index 3, episode 0. When nothing follows, the original season and episode are
     * restored and it returns false.
     */
    boolean advanceEpisode() {
        if (episodeIndex + 1 < episodeList.size()) { episodeIndex++; return true; }
        int originalSeason = seasonIndex, originalEpisode = episodeIndex;
        while (seasonIndex + 1 < seasons.size()) {
            seasonIndex++; loadEpisodes(); if (!episodeList.isEmpty()) { episodeIndex = 0; return true; }
        }
        seasonIndex = originalSeason; loadEpisodes(); episodeIndex = originalEpisode; return false;
    }
    void episodeEnded(JSONObject episode) {
        // Ignores episodes of any show other than the one selected now.
        if (!series || disposed || selected() == null || !episode.optString("_seriesKey").equals(activity.key(selected()))) return;
        // The player's episode row may show another season, so the next episode follows the one
        // that ended.
        int ended = seasons.indexOf(episode.optString("_season")); if (ended >= 0 && ended != seasonIndex) { seasonIndex = ended; loadEpisodes(); }
        // Finds the ended episode by its id. If it is not found, advancing starts from wherever
        // loadEpisodes left the index.
        for (int i = 0; i < episodeList.size(); i++) if (episodeList.get(i).optString("id").equals(episode.optString("stream_id"))) { episodeIndex = i; break; }
        // At the end of the show it is no longer marked in progress. Inside Continue watching the
        // list is filtered again and the view returns to browsing.
        if (!advanceEpisode()) {
            activity.prefs.edit().putBoolean("seriesActive:" + activity.key(selected()), false).apply();
            notice = "You have finished the available episodes.";
            if (categoryIds.get(categoryIndex).equals("@resume")) { filter(); mode = 0; }
            invalidate(); return;
        }
        // Records the next episode as the continue point and marks the show as in progress.
        saveEpisodeSelection(); activity.prefs.edit().putBoolean("seriesActive:" + activity.key(selected()), true)
                .putString("continueSeason:" + activity.key(selected()), seasons.get(seasonIndex))
                .putString("continueEpisode:" + activity.key(selected()), episodeList.get(episodeIndex).optString("id")).apply();
        // Any earlier prompt is cancelled first. The check lambda allows the next episode to start
        // only while the app is in the foreground, this view is the current library, it is not
        // disposed and nothing is playing. The next episode always starts from the beginning.
        cancelNextEpisode(); nextEpisodePrompt = new NextEpisodePrompt(activity, episodeList.get(episodeIndex).optString("title", "Next episode"), activity.prefs.getBoolean("autoNextEpisode", false),
                () -> activity.foreground && !disposed && activity.library == this && !activity.playing, () -> startEpisode(true)); nextEpisodePrompt.show();
    }
    void search() { new GlobalSearch(activity).show(); }
    /**
     * Clamped to the five orders 0–4. Shows default to order 0 and movies to order 2.
     */
    int showOrder() { return Math.max(0, Math.min(4, activity.prefs.getInt(series ? "showsSort" : "moviesSort", series ? 0 : 2))); }
    /**
     * Keeps the previously selected title selected after re-sorting. onDraw recomputes first from
     * index on every frame anyway.
     */
    void chooseShowOrder(int value) { String previous = selected() == null ? "" : id(selected()); activity.prefs.edit().putInt(series ? "showsSort" : "moviesSort", value).apply(); filter(); for (int i=0;i<entries.size();i++) if (id(entries.get(i)).equals(previous)) { index=i; first=i/5*5; break; } selectionChanged(); }
    /**
     * Gradients are built in canvas units and bake in the current colours, so a theme change must
     * rebuild them and clear the placeholder cache.
     */
    void applyAppearance() { BLUE = activity.accent; BG = activity.bg; PANEL = activity.surface; sideGradient = new LinearGradient(420, 0, 1280, 0, BG, activity.theme.background(0x11171f1d), Shader.TileMode.CLAMP); detailGradient = new LinearGradient(0, 370, 0, 720, activity.theme.background(0x171f1d), BG, Shader.TileMode.CLAMP); shortGradient = new LinearGradient(0, 180, 0, 385, activity.theme.background(0x171f1d), BG, Shader.TileMode.CLAMP); placeholderGradients.clear(); setBackgroundColor(BG); invalidate(); }

    void sortMenu() {
        Dialog dialog=new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout panel=activity.column(); panel.setPadding(activity.dp(18),activity.dp(20),activity.dp(18),activity.dp(20)); panel.setBackgroundColor(PANEL); panel.addView(activity.text("Sorting",27,WHITE));
        // Display order of the sort options. Order 0 is offered only for shows.
        int[]orders={2,1,3,4,0};
        for(int order:orders){if(order==0&&!series)continue;int chosen=order;panel.addView(activity.button((showOrder()==order?"◉  ":"○  ")+ShowOrder.LABELS[order],()->{chooseShowOrder(chosen);dialog.dismiss();}));}
        // Toggling grouping saves the preference and filters again at once, while the dialog stays
        // open.
        Switch group=new Switch(activity); group.setText(activity.getString(series?R.string.ui_group_shows:R.string.ui_group_movies)); group.setTextColor(WHITE); String key=series?"groupShows":"groupMovies"; group.setChecked(activity.prefs.getBoolean(key,false)); group.setPadding(12,24,12,24); group.setOnCheckedChangeListener((v,value)->{activity.prefs.edit().putBoolean(key,value).apply();filter();}); panel.addView(group);
        // Child 0 is the title text, so child 1, the first sort option, receives focus.
        dialog.setContentView(panel); dialog.show(); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().setLayout(activity.dp(390),ViewGroup.LayoutParams.MATCH_PARENT); dialog.getWindow().setGravity(Gravity.RIGHT); panel.getChildAt(1).requestFocus();
    }

    /**
     * One saved position per account and section.
     */
    String positionKey(){return "browse:"+(activity.demo?"demo":activity.host+":"+activity.username)+":"+(series?"shows":"movies");}
    /**
     * The zone is capped at 2, so a restore never lands on the toolbar. The position is absolute,
     * combining pageOffset and index.
     */
    void savePosition(){saveEpisodeSelection();try{JSONObject j=new JSONObject().put("category",categoryIds.get(categoryIndex)).put("item",selected()==null?"":id(selected())).put("zone",Math.min(zone,2)).put("position",pageOffset+index);activity.prefs.edit().putString(positionKey(),j.toString()).apply();}catch(Exception ignored){}}
    /**
     * An unknown saved category falls back to index 1, all titles, and so does a pending open
     * target. The prepared source loads the page around the saved position. The in-memory source
     * filters and then re-selects the saved title by id.
     */
    void restorePosition(){JSONObject j;try{j=new JSONObject(activity.prefs.getString(positionKey(),"{}"));}catch(Exception e){j=new JSONObject();}int c=categoryIds.indexOf(j.optString("category",""));categoryIndex=c<0?1:c;query="";if(prepared&&!openTarget.isEmpty())categoryIndex=1;if(prepared)loadPage(Math.max(0,j.optInt("position",0)),false);else filter(false);String item=j.optString("item");for(int i=0;i<entries.size();i++)if(id(entries.get(i)).equals(item)){index=i;first=i/5*5;break;}zone=Math.max(0,Math.min(2,j.optInt("zone",1)));selectionChanged();}
    /**
     * With nothing selected, only sorting is offered. Refresh details drops the cached entry
     * before fetching again. Refresh playlist invalidates the catalog for this section and reloads
     * it.
     */
    void menu() { if(selected()==null){sortMenu();return;} new AlertDialog.Builder(activity).setTitle(selected().optString("name")).setItems(new String[]{"Details", activity.favorites.contains(activity.key(selected()))?"Remove from My list":"Add to My list","Refresh details","Search","Sorting","Refresh playlist"},(d,w)->{if(w==0)openDetails();if(w==1)toggleFavorite();if(w==2){details.remove(id(selected()));loadSelected();}if(w==3)search();if(w==4)sortMenu();if(w==5){activity.catalogLoader.invalidate(activity.section);activity.shell();activity.loadSection();}}).show(); }

    void leave(String destination){if(destination.equals("Recordings"))activity.recordings();else if(destination.equals("Settings"))activity.settings();else activity.switchSection(destination);}
    void cancelNextEpisode(){if(nextEpisodePrompt!=null){nextEpisodePrompt.cancel();nextEpisodePrompt=null;}}
    /**
     * The position is saved before disposed is set, then timers, background threads and the
     * artwork cache are stopped. Replies already posted see disposed and do nothing.
     */
    void dispose() {cancelNextEpisode();savePosition();disposed=true;handler.removeCallbacksAndMessages(null);network.shutdownNow();art.close();}

    void clearSearch(){if(!query.isEmpty()){query="";filter();}}
    /**
     * Steps back one level at a time: toolbar to grid, episodes to actions, actions to browse (or
     * straight to Favorites when opened from My list), then one zone left, clearing any search. It
     * returns false only at the sidebar, so the caller handles that back press.
     */
    boolean back(){if(zone==3&&mode==0){zone=2;invalidate();return true;}if(mode==2){mode=1;invalidate();return true;}if(mode==1){if(returnToMyList){activity.switchSection("Favorites");return true;}mode=0;invalidate();return true;}if(zone>0){clearSearch();zone--;invalidate();return true;}return false;}
    /**
     * After playback, movies in Continue watching are filtered again so finished titles drop out.
     */
    void returned(){button=0;if(!series&&categoryIds.get(categoryIndex).equals("@resume")){filter();mode=0;}requestFocus();invalidate();}
    enum DetailAction{PLAY,EXTERNAL,RESTART,FAVORITE,TRAILER}
    /**
     * Shows get three actions. Movies get four, plus Start from beginning when a resume position
     * exists.
     */
    DetailAction[]detailActions(){return series?new DetailAction[]{DetailAction.PLAY,DetailAction.EXTERNAL,DetailAction.FAVORITE}:selected()!=null&&resume(selected())>0?new DetailAction[]{DetailAction.PLAY,DetailAction.EXTERNAL,DetailAction.RESTART,DetailAction.FAVORITE,DetailAction.TRAILER}:new DetailAction[]{DetailAction.PLAY,DetailAction.EXTERNAL,DetailAction.FAVORITE,DetailAction.TRAILER};}
    /**
     * Show labels read Continue, Episodes, or the episode to play. For example, seasons ["1","2"]
     * with seasonIndex 1 and an episode_num of 4 read "Play S2 E4".
     */
    String[] actions(){JSONObject o=selected();DetailAction[] actions=detailActions();String[] labels=new String[actions.length];for(int index=0;index<actions.length;index++)labels[index]=switch(actions[index]){case PLAY->series?(o!=null&&resume(o)>0?"Continue":(seasons.isEmpty()||episodeList.isEmpty()?"Episodes":"Play S"+seasons.get(seasonIndex)+" E"+episodeList.get(episodeIndex).optInt("episode_num",episodeIndex+1))):(o!=null&&resume(o)>0?"Resume":"Play");case EXTERNAL->"Open in external player";case RESTART->"Start from beginning";case FAVORITE->o!=null&&activity.favorites.contains(activity.key(o))?"Remove from My list":"Add to My list";case TRAILER->VodActions.trailerLabel(o,info());};return labels;}
    /**
     * For shows, seasons are loaded first if needed. With no episodes yet, it opens the episode
     * view and fetches the details instead of launching anything.
     */
    void external(){if(selected()==null)return;if(series){if(!loadedSeriesKey.equals(activity.key(selected())))loadSeasons();if(episodeList.isEmpty()){mode=2;loadSelected();notice="Choose an available episode to open in an external player";invalidate();return;}try{saveEpisodeSelection();ExternalPlayback.choose(activity,episodeItem(episodeList.get(episodeIndex)),true);}catch(Exception e){notice="This episode could not be opened";invalidate();}}else ExternalPlayback.choose(activity,selected(),true);}
    /**
     * Clearing loadedSeriesKey makes loadSeasons treat the show as new, so Play starts from the
     * stored continue season.
     */
    void activateAction(){DetailAction[]actions=detailActions();button=Math.max(0,Math.min(button,actions.length-1));switch(actions[button]){case PLAY->{if(series){loadedSeriesKey="";loadSeasons();if(episodeList.isEmpty()){mode=2;loadSelected();}else playEpisode();}else watch(false);}case EXTERNAL->external();case RESTART->watch(true);case FAVORITE->toggleFavorite();case TRAILER->VodActions.trailer(activity,selected(),info());}}


    /**
     * Button widths in canvas units. Both detail layouts place the buttons left to right with a
     * small gap.
     */
    float actionWidth(int index){return switch(detailActions()[index]){case EXTERNAL->285;case RESTART->235;case FAVORITE->230;case TRAILER->180;default->series?190:150;};}

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        // BACK is passed on unchanged; this method does not handle it.
        if (key == KeyEvent.KEYCODE_BACK) return super.onKeyDown(key, event);
        if (key == KeyEvent.KEYCODE_MENU) { menu(); return true; }
        boolean ok = key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER; int y = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0; int x = key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
        // Toolbar zone: left and right pick search or sort, down returns to the grid and OK opens
        // the chosen tool.
        if (mode==0&&zone==3) { if(x!=0)toolbar=Math.max(0,Math.min(1,toolbar+x)); if(y>0)zone=2; if(ok){if(toolbar==0)search();else sortMenu();} invalidate(); return true; }
        // Up enters the toolbar only from the first row of the whole catalog. With 7 columns that
        // is absolute positions 0–6.
        if (mode==0&&zone==2&&y<0&&pageOffset+index<columns()) { zone=3; toolbar=0; invalidate(); return true; }
        // Up on the first season returns to the action buttons. Other vertical moves change the
        // season and reload its episodes, horizontal moves change the episode, and each move is
        // saved.
        if (mode == 2) { if (y < 0 && seasonIndex == 0) { mode = 1; button = 0; } else if (y != 0 && !seasons.isEmpty()) { seasonIndex = Math.max(0, Math.min(seasons.size() - 1, seasonIndex + y)); loadEpisodes(); } if (x != 0) episodeIndex = Math.max(0, Math.min(episodeList.size() - 1, episodeIndex + x)); if (x != 0 || y != 0) saveEpisodeSelection(); if (ok) playEpisode(); invalidate(); return true; }
        // For shows, down opens the episode view. Otherwise left and right move between the action
        // buttons.
        if (mode == 1) { if (series && y > 0) { mode = 2; loadSeasons(); } else { if (x != 0) button = Math.max(0, Math.min(actions().length - 1, button + x)); if (ok) activateAction(); } invalidate(); return true; }
        // Vertical keys move the sidebar item, or the category (clearing the search and filtering
        // again), or the grid by one row. The prepared source works in absolute positions, so it
        // can cross pages.
        if (y != 0) { if (zone == 0) navIndex = Math.max(0, Math.min(navigation.length - 1, navIndex + y)); else if (zone == 1) { query = ""; categoryIndex = Math.max(0, Math.min(categories.size() - 1, categoryIndex + y)); filter(); } else if (prepared) movePrepared(pageOffset + index + columns() * y); else { int next = index + columns() * y; if (next >= 0 && next < entries.size()) { index = next; first = index / columns() * columns(); selectionChanged(); } } invalidate(); return true; }
        // Right moves from sidebar to categories to grid. Left from the first grid column returns
        // to categories, and within the grid left and right step one title.
        if (x != 0) { if (zone < 2) { clearSearch(); zone = Math.max(0, zone + x); } else if (x < 0 && index % columns() == 0) { clearSearch(); zone = 1; } else if (prepared) movePrepared(pageOffset + index + x); else { index = Math.max(0, Math.min(entries.size() - 1, index + x)); first = index / columns() * columns(); selectionChanged(); } invalidate(); return true; }
        // OK on the current section's sidebar item jumps to its categories, and on another item
        // leaves for that section. On a category it enters the grid, and on a title it opens
        // details.
        if (ok) { if(zone==0) { if(navIndex==SidebarLayout.SEARCH) search(); else if(navigation[navIndex].equals(activity.section)) { clearSearch(); zone=1; } else leave(SidebarLayout.section(navIndex)); } else if(zone==1) zone=2; else openDetails(); invalidate(); return true; }
        return super.onKeyDown(key, event);
    }
    /**
     * The grid shows 7 columns once the sidebar collapses in zones 2 and 3, and 5 otherwise.
     */
    int columns(){return zone >= 2 ? 7 : 5;}
    /**
     * A negative motion target means no transition is running, so fixed per-zone values are used.
     * Otherwise the animated values are.
     */
    float left() { return motion.target < 0 ? (zone >= 2 ? 28 : zone == 0 ? 505 : 340) : motion.left; }
    float rail() { return motion.target < 0 ? (zone >= 2 ? 0 : zone == 0 ? 220 : 72) : motion.rail; }

    void rect(Canvas canvas, float x, float y, float w, float h, int color, float radius) { paint.setShader(null); paint.setColor(color); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(x, y, x + w, y + h, radius, radius, paint); }
    /**
     * Draws one line of text, ellipsized to width and clipped to its box, so long titles never
     * spill into nearby cards.
     */
    void label(Canvas canvas, String text, float x, float y, float size, int color, float width, boolean bold) {
        font.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); font.setTextSize(size); font.setColor(color);
        canvas.save(); canvas.clipRect(x, y - size - 5, x + Math.max(1, width), y + 8);
        canvas.drawText(TextUtils.ellipsize(text, font, Math.max(1, width), TextUtils.TruncateAt.END).toString(), x, y, font);
        canvas.restore();
    }
    void paragraph(Canvas canvas, String text, float x, float y, float width, int lines) {
        font.setTextSize(20); font.setColor(MUTED); font.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), font, (int) width).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(2, 1).build();
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore();
    }
    /**
     * Crops the image to fill bounds without stretching it. For example, a 1000×500 image in
     * 960×510 gives scale max(0.96, 1.02) = 1.02, so the source crop is about 941×500 and x runs
     * from 29 to 970.
     */
    void bitmap(Canvas canvas, Bitmap bitmap, RectF bounds) {
        if (bitmap == null) return;
        float scale = Math.max(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
        float width = bounds.width() / scale, height = bounds.height() / scale;
        artworkCrop.set((int) ((bitmap.getWidth() - width) / 2), (int) ((bitmap.getHeight() - height) / 2), (int) ((bitmap.getWidth() + width) / 2), (int) ((bitmap.getHeight() + height) / 2));
        canvas.drawBitmap(bitmap, artworkCrop, bounds, paint);
    }
    void icon(Canvas canvas, int index, float x, float y, int color) { paint.setShader(null); SidebarLayout.icon(canvas, index, x, y, color, paint); }
    /**
     * A horizontal fade from the side, then a vertical fade over either the full height for
     * details or the top 385 units.
     */
    void gradients(Canvas canvas, boolean detail) {
        float height = detail ? 720 : 385;
        paint.setShader(sideGradient); canvas.drawRect(0, 0, 1280, height, paint);
        paint.setShader(detail ? detailGradient : shortGradient); canvas.drawRect(0, 0, 1280, height, paint); paint.setShader(null);
    }
    /**
     * A rating is skipped when it is empty, "0" or "null". The year is the first four characters
     * of year or a release date. Parts are joined with dots.
     */
    String metadata(){JSONObject i=info();ArrayList<String>parts=new ArrayList<>();String rating=i.optString("rating","");if(!rating.isEmpty()&&!rating.equals("0")&&!rating.equals("null"))parts.add(rating+" rating");String year=i.optString("year",i.optString("releasedate",i.optString("releaseDate","")));if(year.length()>=4)parts.add(year.substring(0,4));String duration=i.optString("duration","");if(!duration.isEmpty())parts.add(duration);String genre=i.optString("genre","");if(!genre.isEmpty())parts.add(genre);return TextUtils.join("  ·  ",parts);}
    @Override protected void onDraw(Canvas screen) {
        // All drawing uses a 1280×720 space scaled to the view's real size. motion.update advances
        // the zone transition for this frame.
        super.onDraw(screen); motion.update(zone); screen.save(); screen.scale(getWidth() / 1280f, getHeight() / 720f); screen.drawColor(BG); JSONObject o = selected(); JSONObject i = info();
        Bitmap hero = art.get(backdrop(), 1280, 720);
        // Browse mode crops the backdrop to the top right, above the grid. Detail modes fill the
        // right side down to the bottom.
        if (mode == 0) { if (hero != null) { artworkBounds.set(320, 0, 1280, 510); bitmap(screen, hero, artworkBounds); } browseGradients(screen); }
        else { if (hero != null) { artworkBounds.set(420, 0, 1280, 720); bitmap(screen, hero, artworkBounds); } gradients(screen, true); }
        // Detail modes draw their own screen and must restore the canvas before returning.
        if(mode!=0){drawDetails(screen,o,i);screen.restore();return;}
        // The sidebar is drawn only while the rail is wider than 1, with labels once it is wider
        // than 140. Nine categories are shown, starting four above the current one.
        float left=left();if(rail()>1){rect(screen,0,0,rail(),720,PANEL,0);activity.sidebarBranding.draw(screen,rail());for(int n=0;n<navigation.length;n++){float y=SidebarLayout.centerY(n);boolean selected=zone==0&&navIndex==n;if(selected)rect(screen,9,y-26,rail()-18,48,WHITE,7);icon(screen,n,35,y,selected?BG:(n==(series?SidebarLayout.SHOWS:SidebarLayout.MOVIES)?BLUE:0xff84918f));if(rail()>140)label(screen,navigation[n],65,y+7,21,selected?BG:WHITE,143,false);}int start=Math.max(0,categoryIndex-4);float cx=rail()+17;for(int n=start;n<Math.min(start+9,categories.size());n++){float y=(n-start)*48+257;boolean current=categoryIndex==n;if(current)rect(screen,cx-2,y-31,left-cx-17,46,zone==1?WHITE:PANEL,7);label(screen,categories.get(n),cx+10,y,20,current&&zone==1?BG:WHITE,left-cx-35,false);}}
        // In grid zones, search and sort buttons appear at the top right. The sort button is drawn
        // as three bars.
        if(zone>=2)for(int n=0;n<2;n++){float cx=1160+n*70;rect(screen,cx-26,23,52,52,0xd910171b,26);if(zone==3&&toolbar==n)rect(screen,cx-26,23,52,52,WHITE,26);int color=zone==3&&toolbar==n?BG:WHITE;if(n==0)icon(screen,SidebarLayout.SEARCH,cx,49,color);else{rect(screen,cx-12,39,24,2,color,0);rect(screen,cx-12,47,24,2,color,0);rect(screen,cx-12,55,24,2,color,0);}}
        // The title wraps to two lines, and its measured height positions the metadata, cast,
        // director and plot below it. In grouped all-titles view, the header names the selected
        // title's own category. The counter shows the absolute position.
        String titleText=o==null?(series?"Shows":"Movies"):o.optString("name");label(screen,series?"SHOWS":"MOVIES",left,34,14,BLUE,300,true);float titleBottom=heroTitle(screen,titleText,left,55,Math.min(760,(zone>=2?1100:1245)-left));float metadataY=titleBottom+55+27;label(screen,metadata(),left,metadataY,18,MUTED,Math.min(760,1245-left),false);float infoY=metadataY+28;String cast=i.optString("cast",""),director=i.optString("director","");if(!cast.isEmpty()&&!cast.equals("null")){label(screen,"Cast  "+cast,left,infoY,17,MUTED,Math.min(680,1245-left),false);infoY+=25;}if(!director.isEmpty()&&!director.equals("null")){label(screen,"Director  "+director,left,infoY,17,MUTED,Math.min(680,1245-left),false);infoY+=25;}String plot=i.optString("plot",i.optString("description",""));paragraph(screen,plot.isEmpty()?(o==null?"No titles match this selection.":(activity.demo?"Demo library. Choose a title to explore the detail screen.":"Select a title to see its description.")):plot,left,infoY+3,Math.min(660,1245-left),3);String category=query.isEmpty()?(activity.prefs.getBoolean(series?"groupShows":"groupMovies",false)&&categoryIndex==1&&o!=null?categories.get(Math.max(1,categoryIds.indexOf(o.optString("category_id")))):categories.get(categoryIndex)):"Search: "+query;label(screen,category,left,390,23,WHITE,Math.max(120,850-left),true);label(screen,ShowOrder.LABELS[showOrder()],Math.max(left+220,920),390,14,MUTED,220,false);label(screen,pageLoading?"Loading…":entries.isEmpty()?"0 titles":(pageOffset+index+1)+" / "+(prepared?pageTotal:entries.size()),1150,390,15,MUTED,110,false);if(o==null)label(screen,"Try another category or clear your search.",left,460,20,MUTED,1100-left,false);
        // Recomputed every frame, so first always starts the row that holds index.
        first = index / columns() * columns();
        // Cards share the width from left to 1252 with 14-unit gaps, and covers are 1.5 times as
        // tall as wide, up to 246. For example, left 28 with 7 columns gives (1252 − 28 − 84) / 7
        // ≈ 162.9 wide and ≈ 244.3 tall.
        float gap = 14, cardWidth = Math.max(30, (1252 - left - gap * (columns() - 1)) / columns()), coverHeight = Math.min(246, cardWidth * 1.5f), cardTop = 410;
        for (int n = first; n < Math.min(first + columns(), entries.size()); n++) {
            JSONObject item = entries.get(n); float cardLeft = left + (n - first) * (cardWidth + gap), coverTop = cardTop, coverBottom = coverTop + coverHeight; boolean current = zone == 2 && n == index; if (current) rect(screen, cardLeft - 3, coverTop - 3, cardWidth + 6, coverHeight + 38, WHITE, 10);
            rect(screen, cardLeft, cardTop, cardWidth, coverHeight + 32, PANEL, 7);
            // Each card is clipped to a rounded rectangle. Without a poster, it draws the hue
            // placeholder with the name wrapped across it.
            screen.save(); posterClip.rewind(); cardBounds.set(cardLeft, cardTop, cardLeft + cardWidth, coverBottom + 32); posterClip.addRoundRect(cardBounds, 7, 7, Path.Direction.CW); screen.clipPath(posterClip); Bitmap poster = art.get(poster(item)); if (poster != null) { artworkBounds.set(cardLeft, coverTop, cardLeft + cardWidth, coverBottom); bitmap(screen, poster, artworkBounds); } else { placeholder(screen, item.optString("name"), cardLeft, coverTop, cardWidth, coverBottom - coverTop); paragraph(screen, item.optString("name"), cardLeft + 10, coverTop + 60, Math.max(10, cardWidth - 20), 4); } rect(screen, cardLeft, coverBottom, cardWidth, 32, current ? WHITE : PANEL, 0); label(screen, item.optString("name"), cardLeft + 8, coverBottom + 23, 16, current ? BG : WHITE, cardWidth - 16, false);
            // Uses rating, else rating_5based doubled. A badge is drawn only for values above 0
            // and up to 10.
            double rating = item.optDouble("rating", 0); if (rating <= 0) rating = item.optDouble("rating_5based", 0) * 2; if (rating > 0 && rating <= 10) { rect(screen, cardLeft + 7, coverBottom - 33, 40, 25, BLUE, 4); label(screen, String.format(Locale.ROOT, "%.1f", rating), cardLeft + 13, coverBottom - 15, 15, BG, 32, true); }
            if (activity.favorites.contains(activity.key(item))) { rect(screen, cardLeft + cardWidth - 32, coverTop + 7, 25, 25, 0xcc10171b, 5); label(screen, "★", cardLeft + cardWidth - 29, coverTop + 26, 18, BLUE, 24, false); }
            long watched = resume(item);
            if (watched > 0) { rect(screen, cardLeft + 7, coverTop + 7, 80, 25, 0xe610171b, 4); label(screen, "Continue", cardLeft + 13, coverTop + 25, 13, BLUE, 68, true); }
            // Movie progress is resume position over stored duration, capped at 1. No bar fill is
            // drawn when the duration is unknown.
            if (!series && watched > 0) { long duration = activity.prefs.getLong("duration:" + activity.key(item), 0); float progress = duration > 0 ? Math.min(1, watched / (float) duration) : 0; rect(screen, cardLeft, coverBottom - 3, cardWidth, 3, 0xff48534f, 0); if (progress > 0) rect(screen, cardLeft, coverBottom - 3, cardWidth * progress, 3, BLUE, 0); }
            screen.restore();
        }
        if(!notice.isEmpty())label(screen,notice,left,713,13,MUTED,1230-left,false);screen.restore();
    }

    /**
     * Returns the laid-out height, so the caller can place text under a one-line or two-line
     * title.
     */
    float heroTitle(Canvas canvas,String title,float x,float y,float width){font.setTypeface(Typeface.create("serif",Typeface.NORMAL));font.setTextSize(42);font.setColor(WHITE);StaticLayout layout=StaticLayout.Builder.obtain(title,0,title.length(),font,(int)Math.max(1,width)).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();canvas.save();canvas.translate(x,y);layout.draw(canvas);canvas.restore();return layout.getHeight();}
    /**
     * A horizontal fade from opaque BG at x 250 to nearly clear at 1050, and a vertical fade into
     * BG by y 510, where the grid begins.
     */
    void browseGradients(Canvas canvas){paint.setShader(new LinearGradient(250,0,1050,0,new int[]{BG,Appearance.alpha(BG,0xe0),Appearance.alpha(BG,16)},new float[]{0f,.45f,1f},Shader.TileMode.CLAMP));canvas.drawRect(0,0,1280,510,paint);paint.setShader(new LinearGradient(0,250,0,510,new int[]{Appearance.alpha(BG,0),BG},null,Shader.TileMode.CLAMP));canvas.drawRect(0,0,1280,510,paint);paint.setShader(null);}

    /**
     * The movie detail screen: name, metadata, cast, director and up to seven plot lines, then the
     * action buttons. A resume hint is shown for started movies. Shows are drawn by drawSeries
     * instead.
     */
    void drawDetails(Canvas canvas,JSONObject o,JSONObject i){if(series){drawSeries(canvas,o,i);return;}float x=38;label(canvas,o==null?"Details":o.optString("name"),x,67,38,WHITE,1120,true);label(canvas,metadata(),x,110,20,MUTED,1150,false);String cast=i.optString("cast",""),director=i.optString("director","");if(!cast.isEmpty())label(canvas,"Cast:  "+cast,x,152,19,MUTED,780,false);if(!director.isEmpty())label(canvas,"Director:  "+director,x,182,19,MUTED,780,false);String plot=i.optString("plot",i.optString("description",activity.demo?"This is a sample title in the demonstration library.":"No description supplied for this title."));paragraph(canvas,plot,x,211,mode==2?700:760,7);if(mode==2){drawEpisodes(canvas);return;}String[] labels=actions();float tx=x;for(int n=0;n<labels.length;n++){float w=actionWidth(n);rect(canvas,tx,568,w,54,PlayerDesign.liveFill(activity,n==button),7);label(canvas,labels[n],tx+18,602,20,n==button?BG:WHITE,w-30,false);tx+=w+14;}if(o!=null&&!series&&resume(o)>0)label(canvas,"Continue from "+(resume(o)/60000)+" min",x,539,17,BLUE,900,false);label(canvas,notice.isEmpty()?"← →  Choose action     •     OK  Select     •     ↶  Library":notice,x,687,16,MUTED,1170,false);}

    /**
     * Image fallback chain: the episode's info movie_image or cover_big, then its own cover or
     * stream_icon, then the show poster. Values of "null" count as empty.
     */
    String episodeArtwork(JSONObject episode){JSONObject info=episode.optJSONObject("info");String image=info==null?"":info.optString("movie_image",info.optString("cover_big",""));if(image.isEmpty()||image.equals("null"))image=episode.optString("cover",episode.optString("stream_icon",""));if(image.isEmpty()||image.equals("null"))image=selected()!=null?poster(selected()):"";return image;}

    /**
     * Returns an empty list for an out-of-range season or missing details. Episodes are sorted by
     * episode_num, with a missing number counted as 0.
     */
    ArrayList<JSONObject>seasonEpisodes(int season){ArrayList<JSONObject>values=new ArrayList<>();if(selected()==null||season<0||season>=seasons.size())return values;JSONObject data=details.get(id(selected())),episodes=data==null?null:data.optJSONObject("episodes");JSONArray source=episodes==null?null:episodes.optJSONArray(seasons.get(season));if(source!=null)for(int i=0;i<source.length();i++)if(source.optJSONObject(i)!=null)values.add(source.optJSONObject(i));values.sort(Comparator.comparingInt(e->e.optInt("episode_num",0)));return values;}

    /**
     * The plot is cut to three lines in the episode view and five in the action view, which leaves
     * room for the rows below.
     */
    void drawSeries(Canvas canvas,JSONObject o,JSONObject i){label(canvas,o==null?"Show":o.optString("name"),38,65,36,WHITE,1150,true);label(canvas,metadata()+(seasons.isEmpty()?"":"  ·  "+seasons.size()+" seasons"),38,104,18,MUTED,1160,false);paragraph(canvas,i.optString("plot",i.optString("description","No description supplied for this show.")),38,130,650,mode==2?3:5);
        if(mode==1){String[]labels=actions();float x=38;for(int n=0;n<labels.length;n++){float w=actionWidth(n);rect(canvas,x,350,w,48,PlayerDesign.liveFill(activity,n==button),6);label(canvas,labels[n],x+14,381,18,n==button?BG:WHITE,w-28,false);x+=w+12;}}
        drawEpisodes(canvas);
    }

    /**
     * Draws season rows of up to five episode cards. The action view shows only the current season
     * below the buttons.
     */
    void drawEpisodes(Canvas canvas){
        // Shows "Loading episodes…" only while this show's details request is outstanding.
        if(seasons.isEmpty()){label(canvas,selected()!=null&&pending.contains(id(selected()))?"Loading episodes…":"No episodes supplied",38,mode==1?452:260,22,MUTED,1000,false);return;}
        // The scroll window always tracks two season rows, even while the action view shows only one.
        final int visibleSeasons=mode==1?1:2;int selectedSeason=seasonIndex;firstSeason=Math.max(0,Math.min(firstSeason,Math.max(0,seasons.size()-2)));if(selectedSeason<firstSeason)firstSeason=selectedSeason;else if(selectedSeason>=firstSeason+2)firstSeason=selectedSeason-1;int start=mode==1?selectedSeason:firstSeason;float base=mode==1?452:260;if(mode==2&&seasons.size()>visibleSeasons)label(canvas,"Seasons "+(start+1)+"–"+Math.min(start+visibleSeasons,seasons.size())+" of "+seasons.size(),980,225,16,MUTED,262,false);canvas.save();canvas.clipRect(28,mode==1?422:232,1252,674);for(int s=start;s<Math.min(seasons.size(),start+visibleSeasons);s++){float rowY=base+(s-start)*212;ArrayList<JSONObject>episodes=seasonEpisodes(s);boolean activeSeason=s==selectedSeason;label(canvas,"Season "+seasons.get(s),38,rowY,22,activeSeason?WHITE:MUTED,1000,true);if(activeSeason)label(canvas,(episodes.isEmpty()?0:episodeIndex+1)+" / "+episodes.size(),1130,rowY,18,MUTED,110,false);if(episodes.isEmpty()){label(canvas,"No episodes supplied",38,rowY+55,20,MUTED,900,false);continue;}
        // Keeps the selected episode in the fourth slot where possible. For example, episodeIndex
        // 6 of 10 gives min(3, 5) = 3, so episodes 3–7 are shown.
        int firstEpisode=activeSeason?Math.min(Math.max(0,episodeIndex-3),Math.max(0,episodes.size()-5)):0;
        for(int e=firstEpisode;e<Math.min(firstEpisode+5,episodes.size());e++){JSONObject episode=episodes.get(e);float x=38+((e-firstEpisode)*243.6f),cardY=rowY+16;boolean current=activeSeason&&e==episodeIndex&&mode==2;
        // Missing artwork is requested, and its callback redraws unless the view has been
        // disposed.
        rect(canvas,x-3,cardY-3,235.6f,170,current?WHITE:PANEL,8);String image=episodeArtwork(episode);Bitmap art=this.art.get(image);if(art!=null){canvas.save();Path clip=new Path();clip.addRoundRect(new RectF(x,cardY,x+229.6f,cardY+130),5,5,Path.Direction.CW);canvas.clipPath(clip);bitmap(canvas,art,new RectF(x,cardY,x+229.6f,cardY+130));canvas.restore();}else{rect(canvas,x,cardY,229.6f,130,PANEL,5);label(canvas,"Episode "+episode.optInt("episode_num",e+1),x+14,cardY+72,23,MUTED,201.6f,true);this.art.request(image,()->{if(!disposed)invalidate();});}
        rect(canvas,x,cardY+130,229.6f,34,current?WHITE:PANEL,0);label(canvas,"E"+episode.optInt("episode_num",e+1)+" · "+episode.optString("title","Episode"),x+8,cardY+153,17,current?BG:WHITE,213.6f,false);
        // Status comes from the episode item's own key. Continue shows the saved minutes;
        // otherwise the badge shows a watched mark or nothing.
        try { String key=activity.key(episodeItem(episode)); long resume=activity.prefs.getLong("resume:"+key,0); String status=resume>0?"Continue · "+(resume/60000)+" min":(activity.prefs.getBoolean("watched:"+key,false)?"✓ Watched":""); if(!status.isEmpty()){rect(canvas,x+7,cardY+130-31,160,24,BG,4);label(canvas,status,x+13,cardY+130-13,14,BLUE,147,false);} } catch(Exception ignored){}
        // Cards are dimmed in the action view and in seasons other than the selected one.
        if(mode==1||!activeSeason)rect(canvas,x,cardY,229.6f,164,0x45000000,6);}}
        // The key hint changes with the mode, and any notice replaces it.
        canvas.restore();label(canvas,notice.isEmpty()?(mode==1?"↓ Seasons and episodes   •   OK Select   •   ↶ Library":"← → Episodes   •   ↑ ↓ Seasons   •   OK Play   •   ↶ Actions"):notice,38,703,16,MUTED,1200,false);}
}
