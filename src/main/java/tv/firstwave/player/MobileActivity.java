/*
 * Adapts the shared player activity to phones and tablets. It shows a touch browser with a bottom
 * tab bar on narrow screens, or a side rail from 600dp up, plus a search box, a category spinner
 * and a grid of poster cards or channel rows. loadSection picks rows from favorites, the demo
 * catalog, a cached playlist or the catalog loader. render adds the picker, filterItems builds the
 * visible list in a background job, and MobileAdapter draws it. Selecting a row opens a dialog or
 * an episode list, or starts an ExoPlayer shown inline in the TV hero or full screen. Generation
 * and ticket counters plus mobileAccount make late async results drop out when the state they were
 * requested for has changed.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileActivity extends MainActivity {
    /**
     * ARGB colour constants for the phone browser chrome: page background, navigation bar, panels
     * and buttons, and primary text.
     */
    static final int MOBILE_BG = 0xff0e1719,
            MOBILE_SIDE = 0xff192327,
            MOBILE_PANEL = 0xff1b2529,
            MOBILE_WHITE = 0xffe7eeee;
    /**
     * Tab order is index-aligned with the glyphs array in navigation, so adding a tab means adding
     * a glyph at the same position.
     */
    static final String[] TABS = {"TV", "Movies", "Shows", "Favorites"};

    /**
     * True only after shell has built the browser layout; base resets it. savePosition, the UI
     * step of filterItems, guideRefresh and stopPlayback all check it before touching grid or
     * adapter.
     */
    boolean browsing;
    View mobileBrowser;
    GridView grid;
    LinearLayout mobileBody;
    MobileAdapter adapter;
    /**
     * The channel shown in the wide TV hero; set by a tap on a wide screen or by play, and cleared
     * when the section changes.
     */
    JSONObject selectedChannel;
    TextView selectedTitle, selectedProgram;
    /**
     * Non-null only while the TV hero exists; shell nulls it first, so other sections never put a
     * player into a frame from an earlier layout.
     */
    FrameLayout inlineVideo;
    /**
     * While mobileHome is true, loadSection and render return at once and no tab is drawn as
     * selected.
     */
    boolean mobileFullscreen, expandedMobile, mobileHome;
    JSONObject currentSeries;
    JSONArray seriesEpisodes;
    /**
     * Saved browser state keyed by section name, or by the series key while an episode list is
     * open.
     */
    final Map<String, Position> positions = new HashMap<>();
    ArtworkCache artwork;
    /**
     * Insertion-ordered so the oldest series can be evicted once more than 20 episode lists are
     * held.
     */
    final LinkedHashMap<String, JSONArray> episodeCache = new LinkedHashMap<>();
    /**
     * Now/next text per stream_id, insertion-ordered and capped at 128 entries by evicting the
     * oldest.
     */
    final LinkedHashMap<String, GuideRow> mobileGuide = new LinkedHashMap<>();
    /**
     * Stream ids with a guide request in flight; loadMobileGuide starts no new request while two
     * are pending.
     */
    final Set<String> guidePending = new HashSet<>();
    /**
     * Either "demo" or host plus ":" plus username. It starts empty, so the first loadSection
     * always counts as an account change and clears the per-account caches.
     */
    String mobileAccount = "";
    /**
     * Reposts itself every minute while the activity is alive. It redraws only the visible TV
     * grid, which re-runs channelRow and so refetches guide rows older than two minutes.
     */
    final Runnable guideRefresh = new Runnable() {
        @Override
        public void run() {
            if (alive && foreground && browsing && !mobileHome && section.equals("TV") && adapter != null)
                adapter.notifyDataSetChanged();
            if (alive) touchHandler.postDelayed(this, 60_000);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Clearing the fullscreen flag keeps the system status bar visible on phones.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ADJUST_RESIZE shrinks the window for the keyboard, and the inset padding in
        // setContentView then keeps the search box above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Every content view, including the full-screen player surface, is wrapped in a fresh frame
     * that pads itself by the current system insets.
     */
    @Override public void setContentView(View view) {
        FrameLayout shell = new FrameLayout(this);
        shell.setBackgroundColor(bg);
        shell.addView(view, new FrameLayout.LayoutParams(-1, -1));
        shell.setOnApplyWindowInsetsListener((v, insets) -> {
            // From API 30 the IME inset is included alongside system bars and cutouts, so the
            // padding also grows while the keyboard is open; older releases use the system-window
            // inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets p = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(p.left, p.top, p.right, p.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Returning the insets unconsumed lets child views still see them.
            return insets;
        });
        super.setContentView(shell);
        // Requesting insets on the new shell applies the padding right away, without waiting for
        // the next inset change.
        shell.requestApplyInsets();
    }


    @Override void refreshConfig() {
        hint("Ready to sign in to Hit Fire TV.");
        restoreLogin();
    }

    @Override String userAgent() { return "HitFireTVAndroid/0.1.0"; }

    /**
     * Builds the scrolling single-column layout used by the sign-in screens and clears browsing,
     * so async browser callbacks ignore their results while it is shown.
     */
    @Override void base() {
        browsing = false;
        root = column();
        root.setBackgroundColor(bg);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Rebuilds the screen through base, adds the logo, title and detail lines, and returns an
     * empty column for the caller to fill with fields.
     */
    LinearLayout accessForm(String title, String detail) {
        base();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.hitfire_brand);
        logo.setContentDescription("Hit Fire TV");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(logo, new LinearLayout.LayoutParams(dp(180), dp(100)));
        root.addView(text(title, 25, -1));
        root.addView(text(detail, 15, muted));
        LinearLayout form = column();
        root.addView(form);
        return form;
    }

    void buildLogin() {
        LinearLayout form = accessForm("Welcome to Hit Fire TV",
                "Sign in with your existing Hit Fire TV username and password.");
        user = LoginUi.field(this, form, "Username", false);
        pass = LoginUi.field(this, form, "Password", true);
        // Disabling state saving keeps the typed password out of the saved view state when the
        // activity is recreated.
        pass.setSaveEnabled(false);
        remember = new CheckBox(this);
        remember.setText("Remember this account securely");
        remember.setTextColor(-1); remember.setMinHeight(dp(48)); remember.setChecked(true);
        form.addView(remember);
        signInButton = button("Sign in", this::signIn);
        form.addView(signInButton);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key on the password field hides the keyboard and submits, the same
        // as the Sign in button.
        pass.setOnEditorActionListener((TextView view, int action, KeyEvent event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) { hideKeyboard(); signIn(); return true; }
            return false;
        });
        // The preview-library entry is only added in debug builds.
        if (BuildConfig.DEBUG) form.addView(button("Explore preview library", this::showDemo));
        status = text("", 14, muted);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        form.addView(status);
    }

    /**
     * Enters demo mode with cleared credentials and opens the TV tab; loadSection then serves the
     * built-in demo catalog.
     */
    void showDemo() { demo = true; username = ""; password = ""; section = "TV"; shell(); loadSection(); }

    void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Before the first layout the decor view's width is 0, so the configuration's screenWidthDp is
     * used instead. For example, 1080px at density 2.625 gives 411dp.
     */
    int widthDp() {
        int width = getWindow().getDecorView().getWidth();
        return width > 0 ? Math.round(width / getResources().getDisplayMetrics().density)
                : getResources().getConfiguration().screenWidthDp;
    }
    /**
     * Live rows and episode lists use one column. Otherwise 144dp is reserved for the side rail on
     * wide screens and the rest is split into 160dp columns, clamped to 2..5. Examples: 411 gives
     * 2, 800 gives 656/160 = 4, and 1280 gives 7, which is clamped to 5.
     */
    static int columnCount(int width, boolean live) {
        return live ? 1 : Math.max(2, Math.min(5, (width - (width >= 600 ? 144 : 0)) / 160));
    }

    /**
     * Remembers category, search text and scroll per section, and a series' episode list under the
     * series' key. top is the pixel offset of the first visible child. Outside the browser the
     * grid belongs to an old layout, so nothing is recorded.
     */
    void savePosition() {
        if (!browsing) return;
        Position value = new Position();
        value.category = category;
        value.query = filter;
        if (grid != null) {
            value.first = grid.getFirstVisiblePosition();
            value.top = grid.getChildCount() > 0 ? grid.getChildAt(0).getTop() : 0;
        }
        // currentSeries decides the key, so this must run before currentSeries or section is
        // changed.
        positions.put(currentSeries == null ? section : key(currentSeries), value);
    }

    /**
     * Tapping the current tab does nothing, unless a load is still running or the home view is
     * shown, so tapping again can retry.
     */
    @Override void switchSection(String next) {
        if (next.equals(section) && !loading && !mobileHome) return;
        mobileHome = false;
        // Saving happens while section still names the tab being left, because savePosition keys
        // by it; the player is released so inline live video does not keep playing.
        savePosition(); releaseMobilePlayer(); selectedChannel = null;
        currentSeries = null; seriesEpisodes = null;
        section = next;
        // Restores the new section's category and query. Its scroll offset is applied later by
        // filterItems(true) from render.
        Position saved = positions.getOrDefault(next, new Position());
        category = saved.category; filter = saved.query;
        // Emptying items and categories keeps the previous section's rows from showing under the
        // new heading while loadSection runs.
        items = new JSONArray(); categories = new JSONArray(); shell(); loadSection();
    }

    @Override void loadingShell() { shell(); }

    /**
     * Rebuilds the whole browser view tree on every call, so anything that must survive a rebuild
     * (filter, category, positions, caches) lives in fields, not in views.
     */
    @Override void shell() {
        browsing = true; closeHome(); libraryShell = null; sectionSwitch = false; sectionSnapshot = null;
        // One artwork cache is created lazily and kept across rebuilds until onDestroy closes it.
        if (artwork == null) artwork = new ArtworkCache(this);
        boolean wide = widthDp() >= 600;
        root = column(); root.setBackgroundColor(MOBILE_BG);
        LinearLayout body = new LinearLayout(this);
        // Zero height with weight 1 makes the body fill the space above the bottom tab bar that
        // narrow layouts add last.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        if (wide) body.addView(navigation(true), new LinearLayout.LayoutParams(dp(180), -1));

        LinearLayout library = column();
        mobileBody = library;
        library.setPadding(dp(wide ? 20 : 14), dp(12), dp(wide ? 20 : 14), 0);
        body.addView(library, new LinearLayout.LayoutParams(0, -1, 1));

        if (!wide) {
            LinearLayout topbar = new LinearLayout(this);
            topbar.setGravity(Gravity.CENTER_VERTICAL);
            topbar.addView(label("Hit Fire TV", 23, MOBILE_WHITE, true),
                    new LinearLayout.LayoutParams(0, dp(48), 1));
            topbar.addView(mobileButton("Settings", this::settings), new LinearLayout.LayoutParams(dp(90), dp(44)));
            library.addView(topbar);
        }

        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(currentSeries != null ? currentSeries.optString("name")
                : section.equals("TV") ? "Live TV" : section.equals("Favorites") ? "My list" : section,
                wide ? 28 : 24, MOBILE_WHITE, true);
        title.setMaxLines(2);
        heading.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Inside a series the button returns to the section list. At top level it drops the cached
        // catalog and guide so loadSection fetches fresh data.
        heading.addView(mobileButton(currentSeries != null ? "Back" : "↻", () -> {
            if (currentSeries != null) {
                currentSeries = null; seriesEpisodes = null; shell();
            } else { catalogLoader.invalidate(section); mobileGuide.clear(); }
            loadSection();
        }), new LinearLayout.LayoutParams(dp(68), dp(44)));
        library.addView(heading);

        search = new EditText(this);
        search.setSingleLine();
        search.setTextColor(MOBILE_WHITE);
        search.setHintTextColor(muted);
        search.setHint(section.equals("TV") ? "Search TV"
                : currentSeries == null ? "Search your library" : "Search episodes");
        search.setContentDescription("Search your library");
        search.setText(filter);
        search.setTextSize(14);
        search.setPadding(dp(12), 0, dp(12), 0);
        search.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 6));
        LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(-1, dp(44));
        searchLayout.topMargin = dp(8); searchLayout.bottomMargin = dp(10);
        library.addView(search, searchLayout);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable value) {}
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Each keystroke cancels the pending filter run and schedules a new one 180ms later,
            // so fast typing filters once.
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                filter = value.toString();
                touchHandler.removeCallbacks(searchWork); touchHandler.postDelayed(searchWork, 180);
            }
        });

        // Reset before the optional hero is built, so sections without one leave inlineVideo null
        // and play falls back to full screen.
        inlineVideo = null;
        if (section.equals("TV")) buildLiveHero(wide);

        status = label("Loading…", 11, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        library.addView(status);
        grid = new GridView(this);
        grid.setId(View.generateViewId());
        // TV rows and episode lists ask for a single column; other sections get the width-based
        // count.
        grid.setNumColumns(columnCount(widthDp(), section.equals("TV") || currentSeries != null));
        grid.setHorizontalSpacing(dp(10)); grid.setVerticalSpacing(dp(section.equals("TV") ? 3 : 10));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false); grid.setPadding(0, dp(4), 0, dp(8));
        adapter = new MobileAdapter(); grid.setAdapter(adapter);
        library.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // On wide TV layouts a tap only selects the channel into the hero panel, where Watch
        // starts playback; elsewhere a tap opens or plays the item.
        grid.setOnItemClickListener((parent, view, index, id) -> {
            hideKeyboard();
            // typed returns a copy carrying _kind, so the row in visible is never modified.
            JSONObject value = typed(visible.get(index));
            if (kind(value).equals("live") && widthDp() >= 600) { selectedChannel = value; updateSelected(); }
            else selectMobile(value);
        });
        // A long press opens the save/remove dialog; returning true stops a normal click from
        // following.
        grid.setOnItemLongClickListener((parent, view, index, id) -> {
            favoriteChoice(visible.get(index)); return true;
        });

        // Narrow screens get the tab bar as a fixed 60dp strip at the bottom of root.
        if (!wide) root.addView(navigation(false), new LinearLayout.LayoutParams(-1, dp(60)));
        // Kept so returnFromFullscreen can put the same browser back without rebuilding it.
        mobileBrowser = root;
        setContentView(root);
        // Removing before posting keeps a single pending guideRefresh no matter how often shell
        // runs.
        touchHandler.removeCallbacks(guideRefresh);
        touchHandler.postDelayed(guideRefresh, 60_000);
    }

    Button mobileButton(String value, Runnable action) {
        Button result = button(value, action);
        result.setTextColor(MOBILE_WHITE);
        result.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 6));
        result.setTextSize(13);
        return result;
    }

    /**
     * The video frame with play/pause, stop and full-screen buttons stacks above the grid on
     * phones. On wide screens it sits beside an info panel whose Watch and Save buttons act on
     * selectedChannel.
     */
    void buildLiveHero(boolean wide) {
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout preview = column();
        inlineVideo = new FrameLayout(this);
        inlineVideo.setBackgroundColor(0xff000000);
        TextView empty = label("▷\nChoose something to watch", 13, muted, true);
        empty.setGravity(Gravity.CENTER);
        inlineVideo.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        preview.addView(inlineVideo, new LinearLayout.LayoutParams(-1, dp(wide ? 156 : 112)));
        LinearLayout controls = new LinearLayout(this);
        controls.setBackgroundColor(MOBILE_PANEL);
        controls.addView(mobileButton("▶ / Ⅱ", () -> {
            // With no player yet the button does nothing; otherwise it toggles between play and
            // pause.
            if (player != null) { if (player.isPlaying()) player.pause(); else player.play(); }
        }), new LinearLayout.LayoutParams(dp(72), dp(40)));
        controls.addView(mobileButton("□", this::stopPlayback),
                new LinearLayout.LayoutParams(dp(48), dp(40)));
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        controls.addView(mobileButton("⛶", () -> { if (player != null) showMobileFullscreen(); }),
                new LinearLayout.LayoutParams(dp(48), dp(40)));
        preview.addView(controls);
        hero.addView(preview, new LinearLayout.LayoutParams(wide ? dp(320) : -1, -2));
        if (wide) {
            LinearLayout info = column(); info.setPadding(dp(20), 0, 0, 0);
            selectedTitle = label("Live TV", 25, MOBILE_WHITE, true); selectedTitle.setMaxLines(2);
            info.addView(selectedTitle);
            selectedProgram = label("Select a channel to see its program information.", 14, muted, false);
            selectedProgram.setMaxLines(3);
            info.addView(selectedProgram);
            LinearLayout buttons = new LinearLayout(this);
            buttons.addView(mobileButton("Watch", () -> { if (selectedChannel != null) play(selectedChannel, false); }),
                    new LinearLayout.LayoutParams(dp(96), dp(44)));
            buttons.addView(mobileButton("♡ Save", () -> { if (selectedChannel != null) favoriteChoice(selectedChannel); }),
                    new LinearLayout.LayoutParams(dp(100), dp(44)));
            info.addView(buttons); hero.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            // Fills the new info panel right away if a channel was already selected before the
            // rebuild.
            updateSelected();
        }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        // shell calls this before adding status and grid, so the hero lands directly under the
        // search box.
        layout.bottomMargin = dp(8); mobileBody.addView(hero, layout);
    }

    /**
     * Shows whatever guide row is cached, then asks for a fresh one. When loadMobileGuide's result
     * arrives it calls back here, and this second call fetches nothing because the entry is then
     * under two minutes old.
     */
    void updateSelected() {
        if (selectedTitle == null || selectedChannel == null) return;
        selectedTitle.setText(selectedChannel.optString("name"));
        GuideRow guide = mobileGuide.get(selectedChannel.optString("stream_id"));
        selectedProgram.setText(guide == null ? "Program information unavailable" : guide.now + "\nNext: " + guide.next);
        loadMobileGuide(selectedChannel);
    }

    /**
     * Builds the side rail (vertical, with logo, search and a bottom settings button) or the
     * horizontal bottom tab bar; both call switchSection for tabs.
     */
    LinearLayout navigation(boolean side) {
        LinearLayout bar = column(); bar.setOrientation(side ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(MOBILE_SIDE); bar.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (side) {
            ImageView brand = new ImageView(this);
            brand.setImageResource(R.drawable.hitfire_brand);
            brand.setContentDescription("Hit Fire TV");
            brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bar.addView(brand, new LinearLayout.LayoutParams(-1, dp(96)));
            // From the home view the search button first rebuilds the browser, because the search
            // field only exists in the shell layout; it then focuses it and asks for the soft
            // keyboard.
            bar.addView(mobileButton("⌕   Search", () -> { if (mobileHome) { mobileHome = false; shell(); loadSection(); }
                search.requestFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search,
                        InputMethodManager.SHOW_IMPLICIT); }),
                    new LinearLayout.LayoutParams(-1, dp(48)));
        }
        String[] glyphs = {"▣", "▤", "▦", "♡"};
        for (int index = 0; index < TABS.length; index++) {
            // The current tab is drawn with inverted colours; while the home view is shown no tab
            // is highlighted.
            String tab = TABS[index]; boolean selected = !mobileHome && tab.equals(section);
            Button item = button(glyphs[index] + (side ? "   " : "\n") + (tab.equals("Favorites") ? "My list" : tab), () -> switchSection(tab));
            item.setTextSize(side ? 14 : 11); item.setGravity(side ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
            item.setPadding(dp(side ? 12 : 2), 0, dp(2), 0);
            item.setBackground(panelSurface(selected ? MOBILE_WHITE : MOBILE_PANEL, selected ? MOBILE_WHITE : MOBILE_PANEL, 6));
            item.setTextColor(selected ? MOBILE_BG : MOBILE_WHITE);
            LinearLayout.LayoutParams layout = side ? new LinearLayout.LayoutParams(-1, dp(48))
                    : new LinearLayout.LayoutParams(0, -1, 1);
            if (side) layout.topMargin = dp(8); else layout.setMargins(dp(2), 0, dp(2), 0);
            bar.addView(item, layout);
        }
        if (side) {
            // A weighted empty view pushes the settings button to the bottom of the rail.
            bar.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
            bar.addView(mobileButton("⚙   Settings", this::settings), new LinearLayout.LayoutParams(-1, dp(48)));
        }
        return bar;
    }

    /**
     * Rounded rectangle with a 1dp border; radius is given in dp and converted here.
     */
    GradientDrawable panelSurface(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill);
        shape.setCornerRadius(dp(radius)); shape.setStroke(dp(1), stroke); return shape;
    }

    /**
     * Font padding is turned off and a fixed 4dp top and bottom padding is added, so text of
     * different sizes lines up evenly.
     */
    TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false); view.setPadding(0, dp(4), 0, dp(4)); return view;
    }

    /**
     * The URL is stored as the view's tag, and the async callback only sets the bitmap if the tag
     * still matches. A view that was reused or given another URL therefore ignores late results.
     * Logos decode at 160x160 and posters at 256x384.
     */
    void artwork(ImageView view, String url, boolean logo) {
        view.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        view.setTag(url);
        int width = logo ? 160 : 256, height = logo ? 160 : 384;
        Bitmap cached = artwork.get(url, width, height);
        if (cached != null) view.setImageBitmap(cached);
        else artwork.request(url, width, height, () -> {
            if (url.equals(view.getTag())) view.setImageBitmap(artwork.get(url, width, height));
        });
    }

    /**
     * Sources are tried in order: series episodes already loaded, saved favorites, demo catalog,
     * in-memory playlist, then the catalog loader.
     */
    @Override void loadSection() {
        if (mobileHome) return;
        // When app access is not granted yet, ensure is asked to rebuild and reload once it
        // completes.
        if (!demo && appAccess != null && !appAccess.allowed()) {
            appAccess.ensure(() -> { shell(); loadSection(); }); return;
        }
        if (!XtreamOptions.enabled(this, section)) {
            loading = false; hint("This content is disabled in your provider settings."); return;
        }
        String account = demo ? "demo" : host + ":" + username;
        // Any change of account, for example from "demo" to "host:user", drops saved positions,
        // episode lists and guide data from the previous account.
        if (!account.equals(mobileAccount)) {
            mobileAccount = account; positions.clear(); episodeCache.clear(); mobileGuide.clear(); guidePending.clear();
        }
        // Reopening a series view, for example after leaving full-screen playback, reuses the
        // episode list without a request.
        if (currentSeries != null && seriesEpisodes != null) {
            items = seriesEpisodes; categories = new JSONArray(); render(); return;
        }
        // Only favorites whose key starts with the current account's prefix are listed. Each one
        // is parsed from the JSON saved under "favorite_item:" plus its key, and unreadable
        // entries are skipped.
        if (section.equals("Favorites")) {
            items = new JSONArray(); categories = new JSONArray();
            String prefix = (demo ? "demo" : host + ":" + username) + ":";
            for (String key : favorites) if (key.startsWith(prefix)) {
                try { items.put(new JSONObject(prefs.getString("favorite_item:" + key, "{}"))); }
                catch (Exception ignored) {}
            }
            render(); return;
        }
        // Demo catalogs are built once per section and kept in catalogs.
        if (demo) {
            JSONArray[] cached = catalogs.computeIfAbsent(section, MainActivity::demoCatalog);
            categories = cached[0]; items = cached[1];
            render(); hint("Preview entries · no provider content included"); return;
        }
        // Playlist channels exist only in memory; if they are gone, nothing can be fetched here
        // and the user is asked to reconnect.
        if (isM3u()) {
            JSONArray[] cached = catalogs.get(section);
            if (cached != null) { categories = cached[0]; items = cached[1]; render(); }
            else { loading = false; hint("Reconnect your playlist to reload its channels."); }
            return;
        }
        // Each load bumps generation. The callbacks drop their result if another load or an
        // episode request started since, or if the user moved to another section.
        final String requested = section; final int generation = ++this.generation;
        loading = true; hint("Loading " + section + "…");
        catalogLoader.load(section, new CatalogLoader.Callback() {
            public void ready(JSONArray[] result) {
                if (generation != MobileActivity.this.generation || !requested.equals(section)) return;
                categories = result[0]; items = result[1]; render();
            }
            public void failed() {
                if (generation != MobileActivity.this.generation || !requested.equals(section)) return;
                loading = false;
                // A failed refresh that still has items keeps showing them with a softer message.
                hint(items.length() > 0 ? "Showing saved library. Refresh could not finish." : "Could not load library. Check your connection and tap Refresh.");
            }
        });
    }

    /**
     * Rebuilds the browser if a sign-in or other screen replaced it, adds the category picker for
     * top-level non-favorite lists, then filters with the saved scroll position restored.
     */
    @Override void render() {
        if (mobileHome) return;
        loading = false;
        if (!browsing) shell();
        if (currentSeries == null && !section.equals("Favorites")) categoryPicker();
        filterItems(true);
    }

    /**
     * Any previous picker is found by its tag and removed, so repeated renders do not stack
     * spinners. Entry 0 maps to an empty category id meaning all categories, and the saved
     * category picks the initial selection.
     */
    void categoryPicker() {
        View old = mobileBody.findViewWithTag("mobile-categories");
        if (old != null) mobileBody.removeView(old);
        LinearLayout picker = new LinearLayout(this);
        picker.setTag("mobile-categories");
        picker.setGravity(Gravity.CENTER_VERTICAL);
        TextView kicker = label(section.equals("TV") ? "CHANNEL GUIDE" : "LIBRARY", 11, accent, true);
        picker.addView(kicker, new LinearLayout.LayoutParams(0, -2, 1));
        Spinner spinner = new Spinner(this);
        spinner.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 6));
        ArrayList<String> labels = new ArrayList<>(), ids = new ArrayList<>();
        labels.add(section.equals("TV") ? "All channels" : "All categories"); ids.add("");
        int selected = 0;
        for (int index = 0; index < categories.length(); index++) {
            JSONObject value = categories.optJSONObject(index);
            if (value == null) continue;
            labels.add(value.optString("category_name")); ids.add(value.optString("category_id"));
            if (category.equals(value.optString("category_id"))) selected = ids.size() - 1;
        }
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)); spinner.setSelection(selected);
        picker.addView(spinner, new LinearLayout.LayoutParams(dp(widthDp() >= 600 ? 220 : 170), dp(42)));
        if (widthDp() >= 600 && section.equals("TV")) {
            TextView guide = label("  Now / Next", 12, muted, false);
            picker.addView(guide);
        }
        // Inserted at the grid's index, so the picker sits directly above the grid even though it
        // is built after it.
        mobileBody.addView(picker, mobileBody.indexOfChild(grid),
                new LinearLayout.LayoutParams(-1, dp(46)));
        // Spinner reports its initial selection on layout; the equality check turns that report
        // into a no-op, and only real changes refilter and scroll to the top.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                String next = ids.get(index);
                if (!category.equals(next)) { category = next; filterItems(false); }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Main-thread handler shared by search debounce, guide refresh and the tasks onDestroy clears.
     */
    final Handler touchHandler = new Handler(Looper.getMainLooper());
    final Runnable searchWork = () -> filterItems(false);
    /**
     * Counts filter runs; only the newest run may publish its result.
     */
    int filterTicket;
    /**
     * The adapter's backing list; click handlers index into it, so it is only replaced on the UI
     * step.
     */
    final ArrayList<JSONObject> visible = new ArrayList<>();
    /**
     * Every input is copied into final locals first, so later edits to items, category, filter or
     * section cannot change a run already started.
     */
    void filterItems(boolean restorePosition) {
        final int ticket = ++filterTicket;
        final JSONArray source = items;
        final String selectedCategory = category;
        final String query = filter.trim().toLowerCase(Locale.ROOT);
        final String owner = section; final boolean episodes = currentSeries != null;
        final String place = episodes ? key(currentSeries) : section;
        io.execute(() -> {
            ArrayList<JSONObject> next = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject value = source.optJSONObject(index);
                if (value == null) continue;
                // Category filtering is skipped inside an episode list, whose rows carry no
                // category.
                if (!episodes && !selectedCategory.isEmpty() && !selectedCategory.equals(value.optString("category_id"))) continue;
                // Matching is a case-insensitive substring test on the name, so a blank query
                // keeps every row.
                if (!value.optString("name").toLowerCase(Locale.ROOT).contains(query)) continue;
                // The kind passed to allowed comes from context: episodes and Shows are "series"
                // and TV is "live". Other sections use each row's own _kind, defaulting to "vod",
                // because My list mixes kinds.
                String check = episodes ? "series"
                        : owner.equals("TV") ? "live" : owner.equals("Shows") ? "series" : value.optString("_kind", "vod");
                if (!allowed(check, value)) continue;
                next.add(value);
            }
            ui(() -> {
                // A newer filter run, leaving the browser or switching section makes this result
                // stale, so it is dropped.
                if (ticket != filterTicket || !browsing || !owner.equals(section)) return;
                visible.clear(); visible.addAll(next); adapter.notifyDataSetChanged();
                hint(next.isEmpty() ? "No matching titles" : next.size() + " " + (episodes ? "episodes"
                        : "items") + " · Press and hold to save");
                if (restorePosition) {
                    Position value = positions.get(place);
                    // The saved index is clamped to the new list. For example, first 40 with 12
                    // rows scrolls to row 11, and an empty list uses 0.
                    if (value != null) grid.setSelectionFromTop(Math.min(value.first, Math.max(0, next.size() - 1)), value.top);
                } else grid.setSelection(0);
            });
        });
    }

    @Override void renderItems() { filterItems(false); }

    /**
     * Copies the row through its JSON text and adds _kind from the current section if missing. If
     * copying fails, the original row is returned unchanged.
     */
    JSONObject typed(JSONObject value) {
        try {
            JSONObject copy = new JSONObject(value.toString());
            if (!copy.has("_kind")) copy.put("_kind", section.equals("TV") ? "live"
                    : section.equals("Shows") ? "series" : "vod");
            return copy;
        } catch (Exception error) { return value; }
    }

    void selectMobile(JSONObject item) {
        item = typed(item);
        // A series row that is not itself an episode opens its episode list instead of the details
        // dialog.
        if (kind(item).equals("series") && !item.has("_episode")) { episodes(item); return; }
        details(item);
    }

    /**
     * Offers save or remove plus Open. Removal writes a new copy of the favorites set to
     * preferences; saving goes through favorite. In My list the section reloads so a removed row
     * disappears.
     */
    void favoriteChoice(JSONObject row) {
        JSONObject item = typed(row); String identity = key(item); boolean saved = favorites.contains(identity);
        new AlertDialog.Builder(this).setTitle(item.optString("name"))
                .setItems(new String[]{saved ? "Remove from My list" : "Save to My list", "Open"}, (dialog, index) -> {
                    if (index == 1) selectMobile(item);
                    else {
                        if (saved) { favorites.remove(identity); prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply(); }
                        else favorite(item);
                        if (section.equals("Favorites")) loadSection(); else adapter.notifyDataSetChanged();
                    }
                }).show();
    }

    /**
     * Episodes are checked first because episode rows also carry _kind "series" and would
     * otherwise reopen the episode list.
     */
    @Override void details(JSONObject item) {
        if (item.has("_episode")) { play(item, true); return; }
        if (kind(item).equals("series")) { episodes(item); return; }
        if (kind(item).equals("live")) { play(item, false); return; }
        new AlertDialog.Builder(this).setTitle(item.optString("name"))
                .setMessage(item.optString("plot", demo ? "Preview entry. Playback uses a synthetic sample video."
                        : "Play using your own provider account."))
                .setPositiveButton("Play", (dialog, button) -> play(item, true))
                .setNeutralButton(favorites.contains(key(item)) ? "Saved" : "Save", (dialog, button) -> {
                    favorite(item); adapter.notifyDataSetChanged();
                })
                .setNegativeButton("Close", null).show();
    }

    /**
     * Saves the list position before leaving it. The generation bump happens before the cache
     * lookup, so even a cache hit cancels pending catalog callbacks.
     */
    @Override void episodes(JSONObject series) {
        if (!allowed("series", series)) return;
        // series_id is preferred, with stream_id as the fallback; scope records the account so a
        // reply for a signed-out account is ignored.
        savePosition(); String id = series.optString("series_id", series.optString("stream_id")); String scope = mobileAccount;
        int generation = ++this.generation;
        JSONArray cached = episodeCache.get(id);
        if (cached != null) { showEpisodes(series, cached); return; }
        hint("Loading episodes…");
        async(() -> {
            // Demo mode uses a fixed one-episode sample instead of calling the provider.
            JSONObject data = demo ? new JSONObject("{\"episodes\":{\"1\":[{\"id\":1,\"title\":\"Preview episode\",\"episode_num\":1,\"container_extension\":\"mp4\"}]}}")
                    : new JSONObject(get(api("get_series_info") + "&series_id=" + enc(id)));
            JSONArray result = parseEpisodes(data, key(series));
            ui(() -> {
                // Results are dropped if another load started or the account changed while the
                // request ran.
                if (generation != MobileActivity.this.generation || !scope.equals(mobileAccount)) return;
                episodeCache.put(id, result);
                // Past 20 cached lists the oldest inserted one is removed.
                if (episodeCache.size() > 20) episodeCache.remove(episodeCache.keySet().iterator().next());
                showEpisodes(series, result);
            });
        });
    }

    /**
     * Flattens the season map into one list. Rows without an id are skipped, and each row gets a
     * display name, an episode marker, its season and the series key. For example season "2",
     * episode_num 5 and title "Pilot" give "S2 · E5  Pilot"; a missing episode_num uses its
     * position plus one.
     */
    static JSONArray parseEpisodes(JSONObject data, String seriesKey) throws JSONException {
        ArrayList<JSONObject> rows = new ArrayList<>();
        JSONObject all = data.optJSONObject("episodes"); if (all == null) return new JSONArray();
        Iterator<String> seasons = all.keys();
        while (seasons.hasNext()) { String season = seasons.next();
            JSONArray array = all.optJSONArray(season); if (array == null) continue;
            for (int index = 0; index < array.length(); index++) {
                JSONObject episode = array.optJSONObject(index); if (episode == null || episode.optString("id").isEmpty()) continue;
                JSONObject value = new JSONObject(episode.toString());
                value.put("stream_id", episode.optString("id"))
                        .put("name", "S" + season + " · E" + episode.optInt("episode_num", index + 1) + "  "
                                + episode.optString("title", "Episode"))
                        .put("_kind", "series").put("_episode", true)
                        .put("_season", season).put("_seriesKey", seriesKey); rows.add(value);
            }
        }
        // Sorts by season then episode_num as integers, so season "10" follows season "9";
        // List.sort is stable, so ties keep their parsed order.
        rows.sort((left, right) -> { int season = Integer.compare(left.optInt("_season"), right.optInt("_season"));
            return season != 0 ? season : Integer.compare(left.optInt("episode_num"), right.optInt("episode_num")); });
        return new JSONArray(rows);
    }

    void showEpisodes(JSONObject series, JSONArray result) {
        // Opens an episode list with cleared category and search, and shell shows the series name
        // and a Back button.
        currentSeries = series; seriesEpisodes = result; items = result; category = ""; filter = ""; shell(); render();
    }

    /**
     * Playback gate order matters: the per-item check runs first, then the access gate, which
     * resumes this same call once granted.
     */
    @Override void play(JSONObject item, boolean vod) {
        if (!allowPlayback(item)) return;
        if (!demo && appAccess != null && !appAccess.allowed()) {
            appAccess.ensure(() -> play(item, vod)); return;
        }
        selectedChannel = item; savePosition(); hideKeyboard();
        // The previous player's progress is saved before it is released, so only one player exists
        // at a time.
        if (player != null) { savePlaybackProgress(); player.release(); }
        playingItem = item; playing = true; playingVod = vod; playingKey = key(item); playbackReady = false;
        // HTTP requests send this activity's user agent and may follow redirects between http and
        // https.
        player = new ExoPlayer.Builder(this, new VodRenderersFactory(this))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory()
                                .setUserAgent(userAgent()).setAllowCrossProtocolRedirects(true))))
                .build();
        // Passing true lets the player manage audio focus for media playback; headphone unplugging
        // pauses it.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setTrackSelectionParameters(PlaybackLanguages.apply(prefs,
                player.getTrackSelectionParameters()));
        playerView = new PlayerView(this); playerView.setPlayer(player); playerView.setKeepScreenOn(true);
        playerView.setShowSubtitleButton(true); playerView.setControllerShowTimeoutMs(4000);
        playerView.setContentDescription("Video player");
        // Live channels started from the TV tab play in the hero frame; anything else, or a layout
        // without a hero, goes full screen.
        if (!vod && inlineVideo != null && section.equals("TV")) {
            inlineVideo.removeAllViews(); inlineVideo.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            mobileFullscreen = false; updateSelected();
        } else {
            showMobileFullscreen();
        }
        // Captured so listeners from a replaced player ignore their own events once a newer player
        // is active.
        ExoPlayer active = player;
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (player != active) return;
                if (state == Player.STATE_READY) playbackReady = true;
                if (state == Player.STATE_ENDED) savePlaybackProgress();
            }
            @Override public void onPlayerError(PlaybackException error) {
                // Errors raised while the activity is in the background show no dialog.
                if (player != active || !foreground) return;
                new AlertDialog.Builder(MobileActivity.this).setTitle("Playback unavailable")
                        .setMessage("The source could not be played. Check your provider connection or try another title.")
                        .setPositiveButton("Retry", (dialog, button) -> { if (player == active) { player.prepare(); player.play(); } })
                        .setNegativeButton("Back to library", (dialog, button) -> stopPlayback()).show();
            }
        });
        // Demo playback uses a bundled asset; otherwise the stream address is built from the item
        // and the vod flag.
        String address = demo ? "asset:///mobile-preview.mp4" : VodActions.address(this, item, vod);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(address)));
        // VOD resumes from the position stored under "resume:" plus its key, or from 0 when none
        // was saved.
        if (vod) player.seekTo(prefs.getLong("resume:" + playingKey, 0));
        player.prepare(); player.play();
        // Any earlier progress timer is cancelled, and the first tick is scheduled 10 seconds
        // after start.
        progressHandler.removeCallbacks(progressTick); progressHandler.postDelayed(progressTick, 10_000);
    }

    @Override void openLiveChannel(JSONObject item) { play(item, false); }

    /**
     * A view can have only one parent, so it is removed from its current one before being added
     * elsewhere.
     */
    void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
    /**
     * Replaces the content with a black surface holding the player and a back button.
     * mobileBrowser keeps the browser tree, so it can be restored without a rebuild.
     */
    void showMobileFullscreen() {
        if (playerView == null) return;
        mobileFullscreen = true; detach(playerView);
        FrameLayout surface = new FrameLayout(this); surface.setBackgroundColor(0xff000000);
        surface.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        Button close = mobileButton("‹ Library", this::returnFromFullscreen);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(dp(112), dp(48), Gravity.TOP | Gravity.START);
        layout.setMargins(dp(8), dp(8), 0, 0); surface.addView(close, layout); setContentView(surface);
    }
    /**
     * Live TV playback moves the player view back into the hero frame and reattaches the saved
     * browser. mobileBrowser is detached first because setContentView wraps it in a new shell.
     * Anything else stops playback.
     */
    void returnFromFullscreen() {
        if (!playingVod && inlineVideo != null && section.equals("TV")) {
            detach(playerView); inlineVideo.removeAllViews();
            inlineVideo.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            mobileFullscreen = false; detach(mobileBrowser); setContentView(mobileBrowser);
        } else stopPlayback();
    }
    /**
     * Progress is saved before release while the player can still report its position; the view is
     * unbound first so it stops keeping the screen on.
     */
    void releaseMobilePlayer() {
        progressHandler.removeCallbacks(progressTick);
        if (player != null) { savePlaybackProgress();
            if (playerView != null) { playerView.setKeepScreenOn(false); playerView.setPlayer(null); }
            player.release(); player = null; }
        playerView = null; playing = false; mobileFullscreen = false;
    }
    /**
     * The browser is rebuilt because full-screen playback replaced it, and an inline player frame
     * must be emptied.
     */
    @Override void stopPlayback() { releaseMobilePlayer(); if (alive && browsing) { shell(); render(); } }

    /**
     * Refresh drops the current section's cached catalog before reloading. Sign out stops playback
     * first so no player outlives the account.
     */
    @Override void settings() {
        new AlertDialog.Builder(this).setTitle("Hit Fire TV settings")
                .setItems(new String[]{"Refresh library", "About", "Sign out"}, (dialog, index) -> {
                    if (index == 0) { catalogLoader.invalidate(section); loadSection(); }
                    else if (index == 1) new AlertDialog.Builder(this).setTitle("Hit Fire TV 0.1.0-hitfire-preview")
                            .setMessage("Phone and tablet preview. Sign in with your existing Hit Fire TV account. One video at a time.")
                            .setPositiveButton("Close", null).show();
                    else new AlertDialog.Builder(this).setTitle("Sign out?").setMessage("Remove this account from the device?")
                            .setNegativeButton("Cancel", null).setPositiveButton("Sign out", (x, y) -> { stopPlayback(); signOut(); }).show();
                }).show();
    }

    /**
     * Rebuild is posted so it runs after the decor view has its new size, which widthDp reads to
     * choose columns and layout. During playback the layout is left alone.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (browsing && !playing) { savePosition(); getWindow().getDecorView().post(() -> {
            if (alive && browsing && !playing) { shell(); render(); } }); }
    }
    /**
     * Back stops or leaves full screen first, then closes an open episode list restoring the
     * section's saved category and query, and only then leaves the activity.
     */
    @Override public void onBackPressed() {
        if (playing) { if (mobileFullscreen) returnFromFullscreen(); else stopPlayback(); return; }
        if (currentSeries != null) { currentSeries = null; seriesEpisodes = null;
            Position value = positions.getOrDefault(section, new Position()); category = value.category; filter = value.query;
            shell(); loadSection(); return; }
        super.onBackPressed();
    }
    /**
     * Clearing the handler drops pending search, guide refresh and other posted tasks, so none of
     * them runs after destruction.
     */
    @Override protected void onDestroy() {
        touchHandler.removeCallbacksAndMessages(null);
        if (artwork != null) artwork.close();
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    /**
     * Times are Unix seconds. Entries with a missing start, or an end not after the start, are
     * skipped. Example with now 1000: [900,1100) "A", [1100,1200) "B" and [1300,1400) "C" give
     * current "A" and next "B", the earliest start after now.
     */
    static GuideRow parseMobileGuide(JSONArray listings, long now) {
        String current = "No program information", next = "—"; long nextStart = Long.MAX_VALUE;
        if (listings != null) for (int index = 0; index < listings.length(); index++) {
            JSONObject entry = listings.optJSONObject(index); if (entry == null) continue;
            long start = entry.optLong("start_timestamp", 0), end = entry.optLong("stop_timestamp", 0);
            if (start <= 0 || end <= start) continue;
            // Titles are usually Base64 encoded; plain titles are kept as they are.
            String title = entry.optString("title"); try { title = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(Base64.decode(title, Base64.DEFAULT))).toString(); } catch (Exception ignored) {}
            // If several entries cover now, the last one in the array wins.
            if (start <= now && end > now) current = title;
            else if (start > now && start < nextStart) { nextStart = start; next = title; }
        }
        return new GuideRow(current, next);
    }
    /**
     * Demo channels get fixed sample text. Playlists get no guide. At most two requests run at
     * once, and an entry younger than two minutes is not refetched.
     */
    void loadMobileGuide(JSONObject item) {
        String id = item.optString("stream_id"); if (demo) { mobileGuide.put(id,
            new GuideRow("Sample program", "Next sample program")); return; }
        if (isM3u() || guidePending.size() >= 2) return; GuideRow existing = mobileGuide.get(id);
        if (id.isEmpty() || guidePending.contains(id) || existing != null && System.currentTimeMillis() - existing.loaded < 120_000) return;
        // scope records the account so a reply after an account switch is discarded; loadSection
        // clears guidePending on that switch.
        guidePending.add(id); String scope = mobileAccount, address = api("get_short_epg") + "&stream_id=" + enc(id) + "&limit=8";
        io.execute(() -> {
            // Any request or parse failure is stored as a "Guide unavailable" row, so the channel
            // is not retried until that row is two minutes old.
            GuideRow value; try { value = parseMobileGuide(new JSONObject(get(address)).optJSONArray("epg_listings"),
                    System.currentTimeMillis() / 1000); } catch (Exception ignored) { value =
                    new GuideRow("Guide unavailable", "—"); }
            GuideRow result = value;
            ui(() -> { if (!scope.equals(mobileAccount)) return; guidePending.remove(id); mobileGuide.put(id, result);
                // Past 128 entries the oldest inserted guide row is removed.
                if (mobileGuide.size() > 128) mobileGuide.remove(mobileGuide.keySet().iterator().next());
                // The redraw calls channelRow and then loadMobileGuide again, which returns early
                // because this entry is now fresh.
                if (browsing && section.equals("TV") && adapter != null) { adapter.notifyDataSetChanged(); updateSelected(); } });
        });
    }
    /**
     * Builds a new row on every call, with no view reuse. Wide layouts add a channel number and
     * separate now and next columns; narrow ones stack now and next under the name.
     */
    View channelRow(JSONObject item, int index) {
        boolean wide = widthDp() >= 600;
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(10), dp(8)); row.setBackgroundColor(MOBILE_PANEL); row.setMinimumHeight(dp(wide ? 48 : 80));
        if (wide) { TextView number = label(String.valueOf(index + 1), 10, muted, false);
            row.addView(number, new LinearLayout.LayoutParams(dp(24), -2)); }
        // The glyph stays visible behind the logo image until artwork loads, and remains if there
        // is no icon.
        FrameLayout logo = new FrameLayout(this); TextView glyph = label("▣", 20, accent, false);
        glyph.setGravity(Gravity.CENTER); logo.addView(glyph, new FrameLayout.LayoutParams(-1, -1));
        String url = item.optString("stream_icon", item.optString("cover"));
        if (!url.isEmpty()) { ImageView image = new ImageView(this); logo.addView(image, new FrameLayout.LayoutParams(-1, -1));
            artwork(image, url, true); }
        row.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(32)));
        // Requesting guide data while rows are drawn means visible channels fill in over time,
        // throttled by the two-request limit.
        loadMobileGuide(item); GuideRow value = mobileGuide.get(item.optString("stream_id"));
        String current = value == null ? "Program information unavailable" : value.now, next = value == null ? "—" : value.next;
        LinearLayout names = column(); names.setPadding(dp(10), 0, dp(8), 0);
        TextView title = label(item.optString("name"), 14, MOBILE_WHITE, true); title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END); names.addView(title);
        if (!wide) { TextView nowText = label("Now: " + current, 12, muted, false); nowText.setMaxLines(1); names.addView(nowText);
            TextView nextText = label("Next: " + next, 11, muted, false); nextText.setMaxLines(1); names.addView(nextText); }
        row.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        if (wide) for (String program : new String[]{current, next}) { TextView guide = label(program, 12, MOBILE_WHITE, false);
            guide.setMaxLines(2); guide.setPadding(dp(12), 0, dp(8), 0); row.addView(guide,
                new LinearLayout.LayoutParams(0, -2, 1.2f)); }
        row.setContentDescription(item.optString("name") + ", Now: " + current + ", Next: " + next); return row;
    }

    /**
     * Draws the entries of visible: TV channel rows, or cards for other sections and episode
     * lists.
     */
    class MobileAdapter extends BaseAdapter {
        public int getCount() { return visible.size(); }
        public Object getItem(int position) { return visible.get(position); }
        public long getItemId(int position) { return position; }

        public View getView(int index, View view, ViewGroup parent) {
            // TV rows are always built fresh by channelRow, ignoring the recycled view.
            if (section.equals("TV")) return channelRow(visible.get(index), index);
            boolean live = section.equals("TV"), episode = currentSeries != null, logoCard = live || episode;
            // A recycled card is reused but emptied, since its children depend on the item.
            LinearLayout card = view instanceof LinearLayout ? (LinearLayout) view : column();
            card.removeAllViews(); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 16));
            card.setPadding(dp(logoCard ? 16 : 8), dp(logoCard ? 14 : 8), dp(logoCard ? 16 : 8), dp(logoCard ? 14 : 8));
            JSONObject value = visible.get(index); String title = value.optString("name");
            if (logoCard) {
                LinearLayout top = new LinearLayout(MobileActivity.this); top.setGravity(Gravity.CENTER_VERTICAL);
                FrameLayout logo = new FrameLayout(MobileActivity.this);
                logo.setBackground(panelSurface(MOBILE_SIDE, MOBILE_SIDE, 12));
                // Episodes show a play glyph. Otherwise the first two letters of the name are used
                // after dropping a leading "prefix:" part; for example "UK: News" gives "NE".
                TextView initials = label(episode ? "▶" : title.replaceFirst("^[^:]+: *", "")
                        .substring(0, Math.min(2, title.replaceFirst("^[^:]+: *", "").length())).toUpperCase(Locale.ROOT),
                        episode ? 20 : 18, accent, true);
                initials.setGravity(Gravity.CENTER); logo.addView(initials, new FrameLayout.LayoutParams(-1, -1));
                // stream_icon is preferred, falling back to cover; the image covers the initials
                // once it loads.
                String url = value.optString("stream_icon", value.optString("cover"));
                if (!url.isEmpty()) { ImageView poster = new ImageView(MobileActivity.this);
                    poster.setBackground(panelSurface(MOBILE_SIDE, MOBILE_SIDE, 12));
                    poster.setPadding(dp(6), dp(6), dp(6), dp(6));
                    logo.addView(poster, new FrameLayout.LayoutParams(-1, -1)); artwork(poster, url, true); }
                top.addView(logo, new LinearLayout.LayoutParams(dp(52), dp(52)));
                LinearLayout text = column(); text.setPadding(dp(12), 0, 0, 0);
                // Episode cards show their episode number, falling back to position plus one.
                TextView kicker = label(episode ? "EPISODE " + value.optInt("episode_num", index + 1) : "LIVE CHANNEL", 10, accent, true);
                kicker.setLetterSpacing(0.1f); text.addView(kicker);
                TextView titleText = label(title, 15, 0xfff2f7f3, true); titleText.setMaxLines(2);
                titleText.setEllipsize(TextUtils.TruncateAt.END); text.addView(titleText);
                top.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(top);
                if (live) {
                    View rule = new View(MobileActivity.this); rule.setBackgroundColor(0xff294436);
                    LinearLayout.LayoutParams lineLayout = new LinearLayout.LayoutParams(-1, dp(1));
                    lineLayout.topMargin = dp(14); lineLayout.bottomMargin = dp(10); card.addView(rule, lineLayout);
                    GuideRow guide = mobileGuide.get(value.optString("stream_id"));
                    TextView nowText = label(demo ? "Your channel, ready to watch"
                            : guide != null ? guide.now + "\nNext: " + guide.next
                            : isM3u() ? "Tap to watch" : "Loading programme information…", 13, 0xffb8cdc0, false);
                    nowText.setMaxLines(2); nowText.setMinHeight(dp(40)); card.addView(nowText);
                    loadMobileGuide(value);
                } else {
                    TextView hint = label("Tap to play   •   Hold to save", 11, 0xff93b39e, false);
                    hint.setPadding(dp(64), dp(10), 0, 0); card.addView(hint);
                }
            } else {
                // Poster card: a gradient tile with a play glyph, overlaid by poster art loaded at
                // 256x384.
                FrameLayout poster = new FrameLayout(MobileActivity.this);
                GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{MOBILE_PANEL, MOBILE_BG});
                shape.setCornerRadius(dp(12)); poster.setBackground(shape); poster.setClipToOutline(true);
                TextView initials = label("▶", 36, accent, true); initials.setGravity(Gravity.CENTER);
                poster.addView(initials, new FrameLayout.LayoutParams(-1, -1));
                ImageView image = new ImageView(MobileActivity.this);
                poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
                card.addView(poster, new LinearLayout.LayoutParams(-1, dp(widthDp() >= 600 ? 204 : 190)));
                artwork(image, value.optString("stream_icon", value.optString("cover")), false);
                TextView titleText = label(title, 15, -1, true); titleText.setMaxLines(2);
                titleText.setMinHeight(dp(48)); titleText.setEllipsize(TextUtils.TruncateAt.END);
                titleText.setPadding(dp(4), dp(10), dp(4), 0); card.addView(titleText);
                TextView meta = label(section.equals("Shows") ? "EXPLORE SERIES" : "WATCH ON SIDEKICK", 9, 0xff8fbba0, true);
                meta.setLetterSpacing(0.06f); meta.setPadding(dp(4), dp(4), 0, dp(6)); card.addView(meta);
            }
            card.setContentDescription(title); return card;
        }
    }

    /**
     * loaded records creation time; loadMobileGuide refetches once it is two minutes old.
     */
    static final class GuideRow { String now, next; long loaded = System.currentTimeMillis();
        GuideRow(String now, String next) { this.now = now; this.next = next; } }
    /**
     * Defaults give the first row, no offset, all categories and an empty search for a section
     * never saved.
     */
    static class Position { int first, top; String category = "", query = ""; }
}
