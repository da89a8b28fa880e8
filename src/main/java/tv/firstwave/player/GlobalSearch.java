/*
 * Runs a full-screen search dialog over the app's movie, show and live TV catalogs, plus guide
 * programs. Typing schedules a delayed search and pressing search submits one at once. Both go
 * through performSearch, which uses the prepared source when it is active and otherwise loads
 * catalogs on a background thread and filters them on the UI thread. The counter request, the
 * closed flag, the activity generation and the account string let stale background work drop its
 * results. Results live in three parallel lists that open() reads by index to switch the main
 * screen or show a program.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GlobalSearch {
    final MainActivity activity;
    final String[] sections = {"Movies", "Shows", "TV"};
    /**
     * Section name mapped to its {categories, items} pair from the last catalog-path search;
     * open() reads it to load the chosen section's catalog into the activity.
     */
    final Map<String, JSONArray[]> data = new HashMap<>();
    /**
     * results, resultSections and programs are parallel lists sharing one index; programs holds
     * null for catalog hits and the guide entry for program hits.
     */
    final List<JSONObject> results = new ArrayList<>();
    final List<String> resultSections = new ArrayList<>();
    final ArtworkCache art;
    /**
     * Incremented on every keystroke, empty query, new search and dismiss; background work keeps
     * the value it started with and discards its output once the two differ.
     */
    volatile int request = 0;
    /**
     * Set on dismiss so late voice results, searches and background callbacks do nothing.
     */
    volatile boolean closed = false;
    final List<JSONObject> programs = new ArrayList<>();
    EditText input;
    SearchResultsView list;
    TextView status;
    LinearLayout screen;
    Dialog dialog;
    /**
     * True from the Back press that moves focus from the list to the field until that press's
     * release, so the release does not also close the dialog.
     */
    boolean backToInput;
    boolean preparedResults;
    final Handler typing = new Handler(Looper.getMainLooper());
    final Runnable delayedSearch = () -> performSearch(false);
    /**
     * The artwork cache is created with the search and closed when the dialog is dismissed.
     */
    GlobalSearch(MainActivity a) { activity = a; art = new ArtworkCache(activity); }

    void show() {
        // When the access check fails, the whole show() is retried through ensure once access is
        // granted, so no UI is built before that.
        if (activity.appAccess != null && !activity.appAccess.allowed()) { activity.appAccess.ensure(this::show); return; }
        activity.activeSearch = this;
        screen = activity.column(); screen.setBackgroundColor(activity.bg);
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(0, activity.dp(12), 0, activity.dp(8));
        SearchIcon mic = new SearchIcon(false); mic.setContentDescription("Voice search"); mic.setOnClickListener(v -> voice());
        top.addView(mic, new LinearLayout.LayoutParams(0, activity.dp(56), .14f));
        View gap = new View(activity); top.addView(gap, new LinearLayout.LayoutParams(0, 1, .04f));
        input = new EditText(activity); input.setSingleLine(true); input.setTextSize(18); input.setTextColor(Color.WHITE); input.setHintTextColor(activity.muted); input.setHint("Search movies, shows, channels and programs"); input.setPadding(activity.dp(18), 0, activity.dp(18), 0); input.setBackground(activity.shape(activity.theme.row(0xff414949)));
        top.addView(input, new LinearLayout.LayoutParams(0, activity.dp(52), .64f));
        View gap2 = new View(activity); top.addView(gap2, new LinearLayout.LayoutParams(0, 1, .11f));
        SearchIcon settings = new SearchIcon(true); settings.setContentDescription("Search settings"); settings.setOnClickListener(v -> searchSettings());
        top.addView(settings, new LinearLayout.LayoutParams(0, activity.dp(52), .07f));
        screen.addView(top, new LinearLayout.LayoutParams(-1, activity.dp(80))); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, a, e) -> { if (a == EditorInfo.IME_ACTION_SEARCH) { search(); return true; } return false; });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int b, int c, int a) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each edit cancels the pending search and bumps request so in-flight work is
                // discarded; the search runs only after 650 ms with no further typing.
                typing.removeCallbacks(delayedSearch); request++; typing.postDelayed(delayedSearch, 650);
            }
            public void afterTextChanged(Editable s) {}
        });
        status = activity.text("", 14, activity.muted); status.setPadding(activity.dp(16), 0, activity.dp(16), 0); status.setVisibility(View.GONE); screen.addView(status);
        list = new SearchResultsView(this); screen.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        list.changed();
        TextView help = activity.text("↓ Browse results   ·   OK Open   ·   Back Search field", 12, activity.muted); screen.addView(help);
        input.setOnKeyListener((v, k, e) -> {
            // Down moves into the list only when it has something to show, either results or the
            // saved history.
            if (k == KeyEvent.KEYCODE_DPAD_DOWN && e.getAction() == KeyEvent.ACTION_DOWN && (!results.isEmpty() || !history().isEmpty())) { list.requestFocus(); return true; }
            return false;
        });
        dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(screen);
        dialog.setOnKeyListener((d, k, e) -> {
            if (k != KeyEvent.KEYCODE_BACK) return false;
            // Swallows the release of the Back press that was handled on its press below, then
            // clears the flag.
            if (backToInput) { if (e.getAction() == KeyEvent.ACTION_UP) backToInput = false; return true; }
            // Back pressed while the list has focus returns to the field instead of closing the
            // dialog.
            if (e.getAction() == KeyEvent.ACTION_DOWN && list.hasFocus()) { backToInput = true; input.requestFocus(); return true; }
            return false;
        });
        dialog.setOnDismissListener(d -> {
            // Cleanup on dismiss: bumping request and setting closed stop all pending callbacks,
            // and the delayed search is removed from the handler.
            closed = true; request++; typing.removeCallbacksAndMessages(null); art.close();
            if (activity.activeSearch == this) activity.activeSearch = null;
        });
        dialog.show(); dialog.getWindow().setLayout(-1, -1); dialog.getWindow().setBackgroundDrawableResource(android.R.color.background_dark); input.requestFocus();
    }

    void voice() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Search movies, shows and TV programs");
        // Request code 92 is the code under which the activity's result handler receives the
        // spoken text; without a recognizer a toast is shown and focus returns to the field.
        try { activity.startActivityForResult(i, 92); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "Voice search is unavailable on this device. Use the search field.", Toast.LENGTH_LONG).show(); input.requestFocus(); }
    }
    /**
     * Spoken text is treated as a submitted search, so it is also saved to history.
     */
    void voiceResult(String words) { if (closed) return; input.setText(words); search(); }

    void searchSettings() {
        // Labels and keys match by index; Live TV channels is stored under the "TV" key, which
        // matches the section name that performSearch checks.
        String[] labels = {"Movies", "Shows", "Programs", "Live TV channels"}, keys = {"Movies", "Shows", "Programs", "TV"};
        boolean[] selected = new boolean[labels.length];
        // Each scope defaults to on when no preference has been saved.
        for (int i = 0; i < keys.length; i++) selected[i] = activity.prefs.getBoolean("search:" + keys[i], true);
        new AlertDialog.Builder(activity).setTitle("Search in").setMultiChoiceItems(labels, selected, (d, i, value) -> selected[i] = value)
            .setPositiveButton("Apply", (d, i) -> { for (int k = 0; k < keys.length; k++) activity.prefs.edit().putBoolean("search:" + keys[k], selected[k]).apply(); search(); })
            .setNeutralButton("Clear search history", (d, i) -> { activity.prefs.edit().remove(historyKey()).apply(); list.changed(); })
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Case-insensitive substring match on each item's name after trimming the query; an empty or
     * blank query returns no items. For example, "news" matches "Evening NEWS".
     */
    static List<JSONObject> matches(JSONArray array, String query) {
        List<JSONObject> found = new ArrayList<>(); String needle = query.trim().toLowerCase(Locale.ROOT); if (needle.isEmpty()) return found;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString("name").toLowerCase(Locale.ROOT).contains(needle)) found.add(item);
        }
        return found;
    }
    /**
     * History is kept separately for demo mode and for each host and user pair.
     */
    String historyKey() { return "search:history:" + (activity.demo ? "demo" : activity.host + ":" + activity.username); }
    List<String> history() {
        List<String> out = new ArrayList<>(); try {
            JSONArray old = new JSONArray(activity.prefs.getString(historyKey(), "[]"));
            // Reads at most the first 10 stored entries and skips blank ones; stored text that
            // cannot be parsed gives an empty history.
            for (int i = 0; i < Math.min(10, old.length()); i++) { String term = old.optString(i).trim(); if (!term.isEmpty()) out.add(term); }
        } catch (Exception ignored) {}
        return out;
    }
    void remember(String term) {
        // Moves the term to the front and drops any earlier copy that differs only in case, then
        // trims the list to 10. For example, with history [a, News, b], remembering "news" gives
        // [news, a, b].
        if (term.isEmpty()) return; List<String> old = history(); old.removeIf(v -> v.equalsIgnoreCase(term)); old.add(0, term);
        while (old.size() > 10) old.remove(old.size() - 1); activity.prefs.edit().putString(historyKey(), new JSONArray(old).toString()).apply();
    }

    /**
     * Submitting cancels the pending delayed search so the same query does not run twice.
     */
    void search() { typing.removeCallbacks(delayedSearch); performSearch(true); }

    void performSearch(boolean submitted) {
        if (closed) return;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (submitted) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        String query = input.getText().toString().trim();
        // An empty query clears every result list and bumps request so any running search cannot
        // fill them again.
        if (query.isEmpty()) { request++; results.clear(); resultSections.clear(); programs.clear(); list.changed(); status.setVisibility(View.GONE); return; }
        if (!activity.prefs.getBoolean("playlistEnabled", true)) { results.clear(); resultSections.clear(); programs.clear(); list.changed(); status.setVisibility(View.VISIBLE); status.setText(R.string.ui_enable_your_playlist_in_settings_to_search); return; }
        // Only submitted queries are saved to history, not ones fired by the typing delay.
        if (submitted) remember(query);
        // The ticket, generation and account are captured now, and the UI callback compares them
        // again before touching any state.
        final int ticket = ++request; final int session = activity.generation; final String account = activity.host + ":" + activity.username;
        status.setVisibility(View.VISIBLE); status.setText(R.string.ui_searching); results.clear(); resultSections.clear(); programs.clear(); list.changed();
        // When the prepared source is active it handles the whole search, and the catalog path
        // below is skipped.
        if (activity.prepared != null && activity.prepared.active()) { searchPrepared(query, submitted, ticket, session, account); return; }
        preparedResults = false;
        // Copies the activity's catalog map so the background thread reads a snapshot. The section
        // on screen is added from its loaded lists unless it is Favorites.
        final String m3u = activity.m3uUrl; final Map<String, JSONArray[]> cached = new HashMap<>(activity.catalogs);
        if (activity.items.length() > 0 && !activity.section.equals("Favorites")) cached.put(activity.section, new JSONArray[]{activity.categories, activity.items});
        final String[] urls = new String[sections.length], cats = new String[sections.length]; for (int i = 0; i < sections.length; i++) {
            // Index 0 uses get_vod_streams and get_vod_categories, index 1 get_series and
            // get_series_categories, and index 2 get_live_streams and get_live_categories.
            String kind = i == 0 ? "vod" : i == 1 ? "series" : "live"; urls[i] = activity.api(i == 1 ? "get_series" : "get_" + kind + "_streams"); cats[i] = activity.api("get_" + kind + "_categories");
        }
        activity.async(() -> {
            Map<String, JSONArray[]> loaded = new HashMap<>(); List<String> failures = new ArrayList<>();
            for (int i = 0; i < sections.length; i++) {
                // Stops once the dialog closes or a newer search starts; disabled sections are
                // neither loaded nor searched.
                if (closed || ticket != request) return; String section = sections[i]; if (!XtreamOptions.enabled(activity, section)) continue;
                try {
                    JSONArray[] pair = cached.get(section); if (pair == null) {
                        // Provider cache entries are accepted up to playlistHours old, converted
                        // to milliseconds; the default of 24 hours gives 86,400,000 ms.
                        JSONObject cachedCatalog = activity.providerCache.read("catalog-" + section, activity.prefs.getInt("playlistHours", 24) * 3600_000L);
                        if (cachedCatalog != null && cachedCatalog.optJSONArray("items") != null && cachedCatalog.optJSONArray("categories") != null) pair = new JSONArray[]{cachedCatalog.getJSONArray("categories"), cachedCatalog.getJSONArray("items")};
                    }
                    // With an M3U playlist only TV gets data, from the playlist download; Movies
                    // and Shows stay empty. Demo mode has no data, and otherwise both lists are
                    // fetched from the API.
                    if (pair == null) { if (!m3u.isEmpty()) { if (section.equals("TV")) { M3uPlaylist playlist = activity.downloadM3u(m3u); pair = new JSONArray[]{playlist.categories, playlist.channels}; } else pair = new JSONArray[]{new JSONArray(), new JSONArray()}; } else pair = activity.demo ? new JSONArray[]{new JSONArray(), new JSONArray()} : new JSONArray[]{activity.getCatalog(cats[i]), activity.getCatalog(urls[i])}; }
                    loaded.put(section, pair);
                } catch (Exception e) { failures.add(section.equals("TV") ? "Live TV" : section); }
            }
            // A failed guide search yields no program results instead of failing the whole search.
            List<JSONObject> programResults; try { programResults = activity.fullEpg.search(query); } catch (Exception e) { programResults = Collections.emptyList(); }
            final List<JSONObject> safePrograms = programResults;
            activity.ui(() -> {
                // Drops the results if the dialog closed, a newer search began, the activity moved
                // to another generation, or the account changed while loading.
                if (closed || ticket != request || session != activity.generation || !account.equals(activity.host + ":" + activity.username)) return;
                data.clear(); data.putAll(loaded);
                for (String section : sections) {
                    // Every loaded catalog is stored back in the activity, even when its search
                    // scope is turned off, so later searches and screens can reuse it.
                    JSONArray[] pair = loaded.get(section); if (pair == null || !XtreamOptions.enabled(activity, section)) continue; activity.catalogs.put(section, pair);
                    if (!activity.prefs.getBoolean("search:" + section, true)) continue;
                    // Catalog hits must pass the activity's access check, and TV channels must
                    // also not be hidden or in a hidden group.
                    for (JSONObject item : matches(pair[1], query)) if (activity.allowed(section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series", item) && (!section.equals("TV") || (!activity.channelControls.hidden(item) && !activity.channelControls.values("hiddenGroups").contains(item.optString("category_id")))))
                    { results.add(item); resultSections.add(section); }
                }
                // Adds one null program entry per catalog hit so programs keeps the same indexes
                // as results before program hits are appended.
                programs.clear(); for (int i = 0; i < results.size(); i++) programs.add(null);
                JSONArray[] live = loaded.get("TV"); if (live != null && XtreamOptions.enabled(activity, "TV") && activity.prefs.getBoolean("search:Programs", true)) {
                    // Maps each visible, allowed channel by its EPG id so guide matches can be
                    // linked to a channel; a program whose channel is not in the map is skipped.
                    Map<String, JSONObject> channels = new HashMap<>(); for (int i = 0; i < live[1].length(); i++) { JSONObject item = live[1].optJSONObject(i); if (item != null && activity.allowed("live", item) && !activity.channelControls.hidden(item) && !activity.channelControls.values("hiddenGroups").contains(item.optString("category_id"))) channels.put(item.optString("epg_channel_id"), item); }
                    for (JSONObject program : safePrograms) { JSONObject channel = channels.get(program.optString("channel")); if (channel != null) { results.add(channel); resultSections.add("Programs"); programs.add(program); } }
                }
                // The status line is hidden only when there are results and no section failed; a
                // submitted search with results moves focus into the list.
                list.changed(); status.setText(activity.getResources().getQuantityString(R.plurals.ui_search_results, results.size(), results.size(), failures.isEmpty() ? "" : activity.getString(R.string.ui_search_failed, String.join(", ", failures)))); status.setVisibility(failures.isEmpty() && !results.isEmpty() ? View.GONE : View.VISIBLE); if (submitted && !results.isEmpty()) list.requestFocus();
            });
        });
    }

    void searchPrepared(String query, boolean submitted, int ticket, int session, String account) {
        // The active profile is captured so results are discarded if the profile changes before
        // they arrive.
        String pinnedProfile = activity.profiles.active;
        activity.async(() -> {
            List<JSONObject> found = new ArrayList<>(), foundPrograms = new ArrayList<>(); List<String> foundSections = new ArrayList<>();
            try {
                for (String section : sections) {
                    if (closed || ticket != request) return;
                    if (!XtreamOptions.enabled(activity, section) || !activity.prefs.getBoolean("search:" + section, true)) continue;
                    // Asks the prepared source for up to 100 name matches per enabled section,
                    // with sort 1.
                    JSONArray items = activity.prepared.catalog(section, new JSONObject().put("query", query).put("limit", 100).put("sort", 1)).getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); String kind = section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series"; if (activity.allowed(kind, item) && (!section.equals("TV") || !hiddenChannel(item))) { found.add(item); foundSections.add(section); foundPrograms.add(null); } }
                }
                // Guide search runs only when TV and the Programs scope are on and the prepared
                // guide is active; if it fails, the catalog hits are kept and the status shows a
                // guide notice.
                boolean guideUnavailable = false; if (XtreamOptions.enabled(activity, "TV") && activity.prefs.getBoolean("search:Programs", true) && activity.prepared.guideActive()) {
                    try { JSONArray programs = activity.prepared.call("guide-search", new JSONObject().put("query", query)).getJSONArray("results");
                        for (int i = 0; i < programs.length(); i++) { JSONObject match = programs.getJSONObject(i); JSONObject item = match.getJSONObject("channel"); if (activity.allowed("live", item) && !hiddenChannel(item)) { found.add(item); foundSections.add("Programs"); foundPrograms.add(match.getJSONObject("program")); } }
                    } catch (Exception guideSearchFailure) { guideUnavailable = true; }
                }
                final boolean missingGuide = guideUnavailable;
                activity.ui(() -> { if (closed || ticket != request || session != activity.generation || !pinnedProfile.equals(activity.profiles.active) || !account.equals(activity.host + ":" + activity.username)) return;
                    preparedResults = true; results.clear(); results.addAll(found); resultSections.clear(); resultSections.addAll(foundSections); programs.clear(); programs.addAll(foundPrograms); list.changed();
                    status.setText(activity.getResources().getQuantityString(R.plurals.ui_search_results, found.size(), found.size(), missingGuide ? activity.getString(R.string.ui_prepared_guide_wait) : "")); status.setVisibility(missingGuide || found.isEmpty() ? View.VISIBLE : View.GONE); if (submitted && !results.isEmpty()) list.requestFocus(); });
            } catch (Exception e) { activity.ui(() -> { if (closed || ticket != request || session != activity.generation || !pinnedProfile.equals(activity.profiles.active)) return; activity.prepared.failed(); performSearch(submitted); }); }
        });
    }

    /**
     * A channel counts as hidden if it is hidden itself or its category_id is in the hiddenGroups
     * set.
     */
    boolean hiddenChannel(JSONObject item) { return activity.channelControls.hidden(item) || activity.channelControls.values("hiddenGroups").contains(item.optString("category_id")); }
    /**
     * Formats a program's start as weekday, month, day and time, and its stop as a time only, with
     * both read from the start and stop fields.
     */
    String time(JSONObject p) { return DateFormat.format("EEE, MMM d, h:mm a", p.optLong("start")) + " – " + DateFormat.format("h:mm a", p.optLong("stop")); }

    /**
     * Relabels a program hit as a TV hit so open() tunes its channel instead of showing the
     * program again.
     */
    void openChannel(int index) { resultSections.set(index, "TV"); open(index); }

    void open(int index) {
        if (index < 0 || index >= results.size()) return; JSONObject item = results.get(index); String section = resultSections.get(index);
        // Program hits depend on the TV section being enabled; nothing opens while the section is
        // off or the item fails the access check.
        if (!XtreamOptions.enabled(activity, section.equals("Programs") ? "TV" : section)) return;
        if (!activity.allowed(section.equals("Movies") ? "vod" : section.equals("Shows") ? "series" : "live", item)) return;
        // A program hit shows the saved-program view built from its guide entry, and that view's
        // callback opens the channel through openChannel.
        if (section.equals("Programs")) { JSONObject program = programs.get(index); try { SavedPrograms.show(activity, SavedPrograms.item(item, new GuideProgram(program.optLong("start"), program.optLong("stop"), program.optString("title"), program.optString("description"))), () -> openChannel(index)); } catch (Exception ignored) {} return; }
        // Prepared hits are opened from a copy marked with _kind, because their catalogs were
        // never loaded into data.
        if (preparedResults) { try { JSONObject opened = new JSONObject(item.toString()).put("_kind", section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series"); dialog.dismiss(); activity.openHomeItem(opened, false); } catch (Exception ignored) {} return; }
        // Bumping generation here makes any search callback still running drop its results.
        JSONArray[] pair = data.get(section); dialog.dismiss(); activity.section = section; activity.shell(); activity.generation++;
        activity.categories = pair[0]; activity.items = pair[1]; activity.render();
        if (section.equals("TV")) {
            // Clears the guide filter, selects category index 1 and finds the channel's row by id.
            // top places it eighth on screen, so row 10 gives top 3 and rows under 7 give top 0.
            LiveGuide guide = activity.guide; guide.query = ""; guide.catIndex = 1; guide.filter();
            for (int i = 0; i < guide.channels.size(); i++) if (guide.id(guide.channels.get(i)).equals(guide.id(item))) { guide.row = i; guide.top = Math.max(0, i - 7); break; }
            // Focus zone 2 is set before refresh and tune so the selected row is shown and played.
            guide.zone = 2; guide.refresh(); guide.tune();
        } else {
            VodLibrary library = activity.library; library.query = ""; library.categoryIndex = 1; library.filter();
            for (int i = 0; i < library.entries.size(); i++) if (library.id(library.entries.get(i)).equals(library.id(item))) { library.index = i; break; }
            // first is the start of the grid row holding the selection; with 5 columns, index 13
            // gives first 10, and then the details of the item open.
            library.zone = 2; library.first = (library.index / library.columns()) * library.columns(); library.selectionChanged(); library.openDetails();
        }
    }

    /**
     * A focusable, clickable view drawing either a microphone or a gear, which is redrawn on every
     * focus change so its colors follow focus.
     */
    final class SearchIcon extends View {
        final boolean gear; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        SearchIcon(boolean settings) { super(activity); gear = settings; setFocusable(true); setClickable(true); setOnFocusChangeListener((v, f) -> invalidate()); }
        /**
         * Drawing uses a 64-unit square centered in the view and scaled by its shorter side, so a
         * 40 by 56 view uses 0.625. The gear gets the filled disc only when focused, while the
         * microphone always has it.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.save(); canvas.translate(getWidth() / 2f, getHeight() / 2f); float s = Math.min(getWidth(), getHeight()) / 64f; canvas.scale(s, s); paint.setStyle(Paint.Style.FILL); paint.setColor(isFocused() ? 0xffe8eded : 0xffc5cecb); if (!gear || isFocused()) canvas.drawCircle(0, 0, 25, paint); paint.setColor(gear && !isFocused() ? 0xffa4afab : 0xff505957); paint.setStrokeWidth(2.5f);
            if (gear) { paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(0, 0, 8, paint); for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45); canvas.drawLine(0, 8, 0, 13, paint); canvas.restore(); } canvas.drawCircle(0, 0, 3, paint); }
            else { paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(-4, -12, 4, 3, 4, 4, paint); canvas.drawArc(-8, -5, 8, 9, 0, 180, false, paint); canvas.drawLine(0, 9, 0, 16, paint); canvas.drawLine(-4, 16, 4, 16, paint); }
            canvas.restore(); }
    }
}
