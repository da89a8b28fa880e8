/*
 * Builds a right-edge, slide-in settings dialog whose pages are rebuilt in place inside one
 * scrolling body. Each page method calls title() to clear the body and record the page name, adds
 * rows through section, setting, action, toggle and note, and then calls focus() to put remote
 * focus on the remembered row or the first focusable one. Rows are keyed by a normalized label
 * (rowKey), so the focus saved per page in focusedRows still matches after a check mark or detail
 * line changes; rowKeys maps each live row view to its key. parentPage holds the Back target, and
 * null means Back closes the dialog. An idle timeout, a once-per-second EPG status refresher and
 * an optional recording screen are started and stopped by show, dismiss, onStop and page changes,
 * while choices are written straight to the activity's shared preferences.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all page state in fields rather than in separate dialogs, so every navigation step goes
 * through title() and must end with focus() or back() to clear restoringFocus.
 */
final class SettingsDrawer extends Dialog {
    final MainActivity activity, a;
    /**
     * Set by dismiss() before the exit animation and cleared by show(); the idle check, the status
     * tick and the gated parameters callback all read it so they do nothing once closing has
     * begun.
     */
    boolean closing;
    boolean parentUnlocked;
    /**
     * True from title() until focus() finishes, so the focus-change events fired while rows are
     * rebuilt and focus is moved do not overwrite the saved row for the page.
     */
    boolean restoringFocus;
    int tint;
    String recordingFocusId = "";
    LinearLayout panel;
    LinearLayout body;
    ScrollView scroll;
    TextView epgStatus;
    /**
     * Only set on recording pages; title() and dismiss() close it so it never outlives its page.
     */
    RecordingScreen recordingScreen;
    /**
     * When true, the dialog opens on recordings, Back from that list closes it, and the idle
     * timeout is never started.
     */
    final boolean recordingsOnly;
    TextView remoteHelp;
    /**
     * Back target for the current page; title() resets it to home, and pages that sit deeper
     * overwrite it after calling title().
     */
    Runnable parentPage;
    /**
     * Return target for the EPG sources page, set by the playlist and EPG pages just before they
     * open it.
     */
    Runnable sourceParent;
    /**
     * Not final because applyAppearance() replaces these two with the current theme's panel and
     * row colors.
     */
    int PANEL = 0xFF1B252C;
    int ROW = 0xFF263139;
    TextView brand;
    static final int WHITE = 0xFFE8EDED;
    static final int MUTED = 0xFFA9B3B2;
    static final int INK = 0xFF10171B;
    static final int MINT = 0xFF66E6CB;
    /**
     * Runs on the main looper, so the status tick may touch views directly.
     */
    final Handler epgStatusTimer = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every second and stops on its own once the dialog is closing or hidden,
     * or once title() has cleared epgStatus.
     */
    final Runnable statusTick = new Runnable() { @Override public void run() {
        if (closing || !isShowing() || epgStatus == null) return;
        epgStatus.setText(activity.getString(R.string.epg_update_status, activity.fullEpg.summary()));
        epgStatusTimer.postDelayed(this, 1000);
    }};
    /**
     * Must come right after the rows it follows, because it adds a note and then takes the body's
     * last child as the live status label; any pending tick is removed first so two chains never
     * run at once.
     */
    void guideStatus() {
        note(activity.getString(R.string.epg_update_status, activity.fullEpg.summary()));
        epgStatus = (TextView) body.getChildAt(body.getChildCount() - 1);
        epgStatusTimer.removeCallbacks(statusTick); epgStatusTimer.postDelayed(statusTick, 1000);
    }
    /**
     * Title of the page on screen, used as the key into focusedRows.
     */
    String page = "";
    /**
     * Maps a page title to the key of the row last focused there, so returning to a page focuses
     * the same row.
     */
    final Map<String,String> focusedRows = new HashMap<>();
    /**
     * Identity-keyed so each row view maps to its key even when two views compare equal; cleared
     * on every rebuild.
     */
    final Map<View,String> rowKeys = new IdentityHashMap<>();
    /**
     * Asks canCloseForIdle before calling closeForIdle; fed by every input event through the
     * dispatch overrides below.
     */
    final MenuIdleTimeout idle = new MenuIdleTimeout(this::canCloseForIdle, this::closeForIdle);
    /**
     * applyAppearance() runs before onCreate, so panel and brand are still null and only the tint
     * and colors are set here.
     */
    SettingsDrawer(MainActivity activity, boolean recordingsOnly) {
        super(activity);
        this.activity = a = activity;
        tint = this.activity.accent;
        this.recordingsOnly = recordingsOnly;
        applyAppearance();
    }
    /**
     * Auto-close is allowed only for the normal settings dialog while it is visible, not already
     * closing, and the activity is in the foreground.
     */
    boolean canCloseForIdle() { return !recordingsOnly && !closing && isShowing() && activity.foreground; }
    /**
     * If the guide shows a single, ready preview that is playing a tuned channel, that channel
     * goes full screen before the dialog closes, so the viewer is left on the picture rather than
     * the guide.
     */
    void closeForIdle() {
        LiveGuide g = activity.guide;
        if (g != null && !g.disposed && g.isShown()
                && g.multiview == null && g.preview != null && g.ready
                && g.preview.getPlayWhenReady() && !g.tuned.isEmpty()) {
            g.enterFullScreen(); g.hideOverlay();
        }
        dismiss();
    }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); idle.windowFocusChanged(focused); }
    @Override protected void onStop() { epgStatusTimer.removeCallbacks(statusTick); idle.stop(); super.onStop(); }
    /**
     * Each key, touch and generic motion event restarts the idle countdown before normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { idle.interacted(); return super.dispatchKeyEvent(event); }
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent event) { idle.interacted(); return super.dispatchTouchEvent(event); }
    @Override public boolean dispatchGenericMotionEvent(android.view.MotionEvent event) { idle.interacted(); return super.dispatchGenericMotionEvent(event); }
    /**
     * On phones this is plain dp; on TV it scales with screen height against a 720-pixel base, so
     * on a 1080-pixel-tall screen scale(24) = round(1080 × 24 / 720) = 36.
     */
    int scale(float value) {
        if (activity instanceof MobileActivity) return activity.dp(Math.round(value));
        return Math.round(activity.getResources().getDisplayMetrics().heightPixels * value / 720f);
    }
    /**
     * Rounded background used for rows, previews and swatches; the corner radius follows scale()
     * like everything else.
     */
    GradientDrawable tile(int color) {
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(color);
        rounded.setCornerRadius(scale(8));
        return rounded;
    }
    /**
     * Sizes are given in scaled pixels rather than sp, so text grows with display height on TV in
     * step with padding.
     */
    void textStyle(TextView view, int size, int color) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(size));
        view.setTextColor(color);
    }
    SettingsDrawer(MainActivity activity) { this(activity, false); }
    /**
     * The window is transparent, dimmed at 0.35 and pinned to the right with no window animation,
     * because show() and dismiss() slide the panel themselves.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(.35f);
        getWindow().setGravity(Gravity.RIGHT);
        getWindow().setWindowAnimations(0);
        panel = activity.column();
        panel.setBackgroundColor(PANEL);
        panel.setPadding(scale(24), scale(26), scale(24), scale(18));
        brand = new TextView(activity);
        brand.setText(recordingsOnly ? "SIDEKICK PLAYER  /  RECORDINGS" : "SIDEKICK PLAYER  /  SETTINGS");
        textStyle(brand, 13, tint);
        brand.setLetterSpacing(.12f);
        brand.setPadding(scale(8), 0, 0, scale(16));
        panel.addView(brand);
        body = activity.column();
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        scroll.addView(body);
        // Zero height with weight 1 gives the scroll view all the space between the brand line and
        // the footer, so the remote-help footer stays on screen.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        remoteHelp = new TextView(activity);
        textStyle(remoteHelp, 13, MUTED);
        remoteHelp.setPadding(scale(8), scale(14), 0, 0);
        panel.addView(remoteHelp);
        setContentView(panel);
        // home() needs body and scroll, so it can only run after the layout above is built.
        home();
    }

    /**
     * Back returns to the parent page when one is set and closes the dialog only on top-level
     * pages.
     */
    @Override public void onBackPressed() {
        idle.interacted();
        if (parentPage != null) parentPage.run(); else super.onBackPressed();
    }

    /**
     * Cancels the parameters dialog unless this is its own page, saves the outgoing page's focus
     * before its rows are removed, stops status ticks and closes any recording screen. The heading
     * becomes child 0, which focus() skips.
     */
    void title(String value) {
        if (xtreamParameters != null && !value.equals("Xtream Codes parameters")) { xtreamParameters.cancel(); xtreamParameters = null; }
        rememberFocus();
        epgStatusTimer.removeCallbacks(statusTick); epgStatus = null;
        if (recordingScreen != null) { recordingScreen.close(); recordingScreen = null; }
        parentPage = this::home;
        restoringFocus = true;
        page = value;
        // Any running fade is cancelled and alpha reset so the new page never appears half
        // transparent; rowKeys is cleared so removed views cannot match.
        body.animate().cancel(); body.setAlpha(1f); body.removeAllViews(); rowKeys.clear();
        TextView heading = new TextView(activity);
        heading.setText(value);
        textStyle(heading, 30, WHITE);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setPadding(scale(8), scale(2), scale(8), scale(16));
        body.addView(heading);
        scroll.scrollTo(0, 0);
    }
    // Stable row key: drops the check mark, the detail line and any " · " suffix.
    static String rowKey(String text) {
        // Example: "✓  Normal · show the whole picture" loses the three-character check prefix,
        // then everything from " · ", giving "Normal"; "Profiles\nKids" gives "Profiles".
        String value = text.startsWith("✓  ") ? text.substring(3) : text;
        int newline = value.indexOf('\n'); if (newline >= 0) value = value.substring(0, newline);
        int detail = value.indexOf(" · "); return detail < 0 ? value : value.substring(0, detail);
    }
    /**
     * Skipped while a rebuild is still pending, because focus then sits on a view of the old page;
     * a focused view that is not a row has no key and stores nothing.
     */
    void rememberFocus() {
        if (body == null || restoringFocus) return;
        String key = rowKeys.get(body.findFocus());
        if (key != null) focusedRows.put(page, key);
    }
    /**
     * Headings are made non-focusable so focus() and remote navigation pass over them.
     */
    void section(String value) {
        TextView heading = new TextView(activity);
        heading.setText(value);
        textStyle(heading, 14, MUTED);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setPadding(scale(8), scale(14), scale(8), scale(10));
        heading.setFocusable(false);
        body.addView(heading);
    }
    /**
     * Puts the name and current value on two lines; action() shrinks the second line.
     */
    void setting(String name, String value, Runnable action) { action(name + "\n" + value, action); }
    /**
     * Text starting with "Back to " adds no row at all; returning is left to the Back key through
     * parentPage.
     */
    void action(String text, Runnable click) {
        if (text.startsWith("Back to ")) return;
        // The page is captured now so the listeners record focus under the page that built the
        // row, even if they fire after navigation.
        String owner = page, key = rowKey(text);
        Button view = new Button(activity);
        view.setFocusable(true); view.setFocusableInTouchMode(true); view.setStateListAnimator(null); view.setElevation(0f); view.setAllCaps(false); view.setGravity(Gravity.CENTER_VERTICAL); view.setMinHeight(0); view.setMinimumHeight(0);
        view.setMaxLines(3); view.setEllipsize(TextUtils.TruncateAt.END); view.setIncludeFontPadding(false); textStyle(view, 18, WHITE);
        SpannableString span = new SpannableString(text);
        int newline = text.indexOf('\n');
        // Everything after the first newline is drawn at 83% size, for example the value line of a
        // setting.
        if (newline >= 0) span.setSpan(new RelativeSizeSpan(.83f), newline + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span); view.setLineSpacing(scale(3), 1f); view.setPadding(scale(16), scale(13), scale(14), scale(13));
        view.setBackground(tile(ROW)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = scale(6); view.setLayoutParams(params); view.setMinimumHeight(scale(58));
        // The icon shape is chosen from the row key, so "Profiles\nKids" and "Profiles" get the
        // same icon.
        SettingsIcon icon = new SettingsIcon(key); icon.setBounds(0, 0, scale(20), scale(20));
        view.setCompoundDrawables(icon, null, null, null); view.setCompoundDrawablePadding(scale(12));
        rowKeys.put(view, key);
        // Swaps row, text and icon colors on focus; the saved row is updated only outside a
        // rebuild.
        view.setOnFocusChangeListener((focused, gained) -> { view.setBackground(tile(gained ? tint : ROW)); view.setTextColor(gained ? INK : WHITE); icon.color = gained ? INK : MUTED; icon.invalidateSelf(); if (gained && !restoringFocus) focusedRows.put(owner, key); });
        // Focus is requested first so touch clicks also mark the row, and the row is saved before
        // the action runs because the action often rebuilds the page.
        view.setOnClickListener(v -> { view.requestFocus(); focusedRows.put(owner, key); click.run(); });
        body.addView(view);
    }
    /**
     * Writes the preference on every change. Some keys have side effects: playlistEnabled stops
     * playback and reloads the shell and section; liveCaptionsEnabled reapplies live track
     * settings; epgDescriptions triggers a full EPG reset with update; xmltvEnabled forces an
     * update when on, bumps the EPG revision when off, and then invalidates the guide.
     */
    void toggle(String text, String key, boolean defaultValue) {
        Switch item = new Switch(activity); item.setText(text); item.setTextColor(0xffffffff); item.setTextSize(16); item.setPadding(activity.dp(12),activity.dp(16),activity.dp(12),activity.dp(16));
        item.setChecked(activity.prefs.getBoolean(key,defaultValue));
        item.setOnCheckedChangeListener((view,on) -> { activity.prefs.edit().putBoolean(key,on).apply(); if(key.equals("playlistEnabled")){ if(activity.playing) activity.stopPlayback(); activity.shell(); activity.loadSection(); } if(key.equals("liveCaptionsEnabled")) applyLiveLanguages(); if(key.equals("epgDescriptions")) resetEpg(true); if(key.equals("xmltvEnabled")) { FullEpg epg=activity.fullEpg; if(on) epg.update(true); else epg.revision++; if(activity.guide!=null) activity.guide.invalidateEpg(); } });
        styleToggle(item);
        body.addView(item);
    }
    /**
     * Picks one of four layouts: a short phone list; a child-profile list that stays limited until
     * the parent PIN flow sets parentUnlocked and rebuilds; the recordings page; or the full list.
     * parentPage is cleared after title() so Back closes the dialog.
     */
    void home() {
        if (activity instanceof MobileActivity) {
            title("Settings"); parentPage = null;
            action("Provider account", () -> xtream(this::home));
            action("Service connection", this::connection);
            action("App access", () -> activity.appAccess.settings(this));
            action("Close", this::dismiss);
            focus(); return;
        }
        if (activity.profiles.child() && !parentUnlocked && !recordingsOnly) {
            title("Settings"); parentPage = null;
            setting("Profiles", activity.profiles.name(), () -> activity.profiles.screen(this));
            action(activity.getString(R.string.appearance_title), this::appearance);
            action("Fix playback", this::playbackHelp);
            action("Parent settings", () -> activity.profiles.parent(() -> { parentUnlocked = true; home(); }));
            focus(); return;
        }
        if (recordingsOnly) { recordings(); return; }
        title("Settings"); parentPage = null;
        section("Your experience");
        setting("Profiles", activity.profiles.name(), () -> activity.profiles.screen(this));
        action("General", this::general);
        action(activity.getString(R.string.appearance_title), this::appearance);
        action("Playback", this::playback);

        section("Library & guide");
        action("Playlists", this::playlists);
        action("EPG", this::epg);
        action("Channel management", this::channels);
        action("Library preparation", () -> activity.preparation.settings(this));
        action("Viewing history", () -> { title("Viewing history");
            note("Your last 30 successfully played channels appear in Recently watched. History is separate for each profile and account on this device.");
            // Removes the current history key and refilters the guide only when its selected
            // category is the recent-channels one.
            action("Clear recent channels", () -> new AlertDialog.Builder(activity).setTitle("Clear recent channels?").setMessage("This clears the current profile’s channel history for this account.").setNegativeButton("Cancel",null).setPositiveButton("Clear", (d,w) -> { activity.prefs.edit().remove(activity.historyKey()).apply(); if(activity.guide!=null&&activity.guide.catIds.get(activity.guide.catIndex).equals("@recent")) activity.guide.filter(); Toast.makeText(activity,"Recent channels cleared",Toast.LENGTH_SHORT).show(); }).show());
            focus();
        });

        section("Account & family");
        action("Parental controls", this::parental);
        if(activity.appAccess.required()) action("App access", () -> activity.appAccess.settings(this));
        action("Saved login", () -> { title("Saved login");
            note(activity.activePlaylistId.isEmpty() && !activity.credentials.hasSaved()
                ? "To remember your account, select Remember me the next time you sign in."
                : "Your account is remembered securely on this Fire TV.");
            // The recording owner is forgotten before the credential removal is tried, so it
            // happens even when that removal fails; on failure a toast is shown and the page
            // stays, and on success the session stays signed in and the dialog returns to home.
            action("Forget saved login", () -> { new RecordingSchedule(activity).forgetOwner(RecordingStore.owner(activity));
                try {
                    if(activity.activePlaylistId.isEmpty()) activity.credentials.clear(); else activity.playlistManager.store.remove(activity.activePlaylistId);
                } catch(Exception e){ Toast.makeText(activity,"Could not remove saved login",Toast.LENGTH_LONG).show(); return; }
                Toast.makeText(activity,"Saved login removed. This session stays signed in.",Toast.LENGTH_LONG).show(); home(); });
            focus();
        });

        section("Support & device");
        action("Fix playback", this::playbackHelp);
        action("Service connection", this::connection);
        action("App updates", () -> AppUpdates.settings(this));
        action("About", () -> { title("Sidekick Player"); note("0.1.0-acme-preview\n\nBranding and the provider DNS are controlled by your administrator. Provider access follows the current administration settings.\n\nRemembered accounts are encrypted on this device. Sign out removes the saved login."); focus(); });
        action("Sign out", () -> new AlertDialog.Builder(activity)
            .setTitle("Sign out?")
            .setMessage("This removes the remembered login on this Fire TV.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Sign out", (dialog,which)->{ dismiss(); activity.signOut(); })
            .show());
        action("↶  Close", this::dismiss);

        focus();
    }
    /**
     * Null checks cover the call from the constructor, which runs before onCreate builds the panel
     * and brand.
     */
    void applyAppearance() {
        tint = activity.accent; PANEL = activity.theme.panel; ROW = activity.theme.row;
        if (panel != null) panel.setBackgroundColor(PANEL);
        if (brand != null) brand.setTextColor(tint);
    }
    /**
     * Draws a fixed-height sample with the activity's current background and accent, so each
     * rebuild after a choice shows the new look.
     */
    void appearancePreview() {
        LinearLayout sample = activity.column();
        sample.setPadding(scale(18), scale(12), scale(18), scale(12));
        sample.setBackground(tile(activity.bg));
        TextView name = new TextView(activity); name.setText(R.string.appearance_preview); textStyle(name, 22, WHITE); sample.addView(name);
        TextView detail = new TextView(activity); detail.setText(R.string.appearance_preview_detail); textStyle(detail, 14, activity.accent); sample.addView(detail);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, scale(84)); params.bottomMargin = scale(10); body.addView(sample, params);
    }
    void appearance() {
        title(activity.getString(R.string.appearance_title)); parentPage = this::home; appearancePreview();
        note(activity.getString(R.string.appearance_saved));
        action(activity.getString(R.string.appearance_setting, activity.getString(R.string.appearance_background), activity.getString(activity.theme.label)), this::backgrounds);
        action(activity.getString(R.string.appearance_setting, activity.getString(R.string.appearance_highlight), activity.getString(Appearance.highlight(activity.prefs).label)), this::highlights);
        focus();
    }
    /**
     * Must follow the matching action() call, because it decorates the body's last child; the
     * swatch replaces that row's SettingsIcon and the theme id is stored as the tag.
     */
    void colorSwatch(int color, String tag, boolean selected) {
        Button option = (Button) body.getChildAt(body.getChildCount() - 1); option.setTag(tag); option.setSelected(selected);
        GradientDrawable swatch = tile(color); swatch.setStroke(scale(2), MUTED); swatch.setBounds(0, 0, scale(24), scale(24));
        option.setCompoundDrawables(swatch, null, null, null);
    }
    void backgrounds() {
        title(activity.getString(R.string.appearance_background)); parentPage = this::appearance; appearancePreview();
        note(activity.getString(R.string.appearance_note));
        // On pick, the id is saved, the activity and then this dialog reapply colors, the chosen
        // row's selected label is stored as this page's focus, and the page is rebuilt so focus
        // lands on the new choice.
        for (Appearance.Theme option : Appearance.THEMES) { boolean checked = option == activity.theme; String base = activity.getString(option.label); action(checked ? activity.getString(R.string.appearance_selected, base) : base, () -> { activity.prefs.edit().putString("backgroundTheme", option.id).apply(); activity.applyAppearance(); applyAppearance(); focusedRows.put(activity.getString(R.string.appearance_background), activity.getString(R.string.appearance_selected, base)); backgrounds(); }); colorSwatch(option.background, option.id, checked); }
        focus();
    }
    void highlights() {
        title(activity.getString(R.string.appearance_highlight)); parentPage = this::appearance; appearancePreview();
        note(activity.getString(R.string.highlight_note));
        Appearance.Highlight current = Appearance.highlight(activity.prefs);
        // Same flow as backgrounds(), except the first highlight's swatch shows the configured
        // default accent instead of its own color.
        for (Appearance.Highlight option : Appearance.HIGHLIGHTS) { boolean checked = option == current; String base = activity.getString(option.label); action(checked ? activity.getString(R.string.appearance_selected, base) : base, () -> { activity.prefs.edit().putString("highlightColor", option.id).apply(); activity.applyAppearance(); applyAppearance(); focusedRows.put(activity.getString(R.string.appearance_highlight), activity.getString(R.string.appearance_selected, base)); highlights(); }); colorSwatch(option == Appearance.HIGHLIGHTS[0] ? Appearance.defaultAccent(activity.config) : option.color, option.id, checked); }
        focus();
    }
    void xtream() { xtream(this::playlist); }
    /**
     * The gate callback may run after the dialog has closed, hence the check; the reference is
     * kept so title() and dismiss() can cancel the parameters dialog.
     */
    void xtream(Runnable parent) {
        activity.channelControls.gate(() -> {
            if (closing || !isShowing()) return;
            xtreamParameters = new XtreamParameters(this, parent); xtreamParameters.show();
        });
    }
    /**
     * Left with the default Back target from title(), which is home.
     */
    void playback() { title("Playback");
        action("Live TV player", () -> playerSettings(true));
        action("Movies & Shows player", () -> playerSettings(false));
        note("Each player keeps its own picture and language preferences for this profile.");
        focus();
    }
    /**
     * Back returns to playback. Live TV shows an output-format row only for signed-in, non-demo,
     * non-M3U accounts, and that row opens the parameters page that returns here; otherwise it
     * shows a plain MPEG-TS toggle.
     */
    void playerSettings(boolean live) {
        title(live ? "Live TV player" : "Movies & Shows player"); parentPage = this::playback;
        if (live) {
            if (!activity.demo && !activity.isM3u() && !activity.username.isEmpty())
                setting("Output format", XtreamOptions.preferTransportStream(activity) ? "MPEG-TS" : "HLS", () -> xtream(() -> playerSettings(true)));
            else toggle("Prefer MPEG-TS for live TV","liveTs",false);
            toggle("Closed captions", "liveCaptionsEnabled", false);
            note("Channel switching, current/next program information and live channel options. Catch-up is available when supported by your provider.");
        } else {
            toggle("Automatically play next episode", "autoNextEpisode", false);
            note("Resume, rewind, fast-forward, playback speed and episode controls. Captions start off for each movie or episode.");
        }
        action("Preferred languages", () -> playbackLanguages(live));
        // Each player stores its own picture mode, so live TV and movies can differ.
        String mode = live ? "livePictureMode" : "pictureMode";
        String[] modeNames = {"Normal · show the whole picture", "Stretch · fill the screen", "Zoom · crop to fill"}; int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
        // The stored mode defaults to 0, which equals RESIZE_MODE_FIT, so "Normal" is checked
        // until another mode is chosen; a pick saves the mode, reapplies playback preferences and
        // rebuilds so the check mark moves.
        for(int i=0;i<modes.length;i++){ int selected=modes[i]; action((activity.prefs.getInt(mode,0)==selected?"✓  ":"")+modeNames[i],()->{activity.prefs.edit().putInt(mode,selected).apply(); activity.applyPlaybackPreferences(); playerSettings(live);});}
        focus();
    }
    /**
     * Does nothing unless the guide has a preview player; otherwise it rebuilds that player's
     * track selection from the live language preferences.
     */
    void applyLiveLanguages() {
        if(activity.guide==null||activity.guide.preview==null)return;
        activity.guide.preview.setTrackSelectionParameters(PlaybackLanguages.applyLive(activity.prefs,activity.guide.preview.getTrackSelectionParameters()));
    }
    /**
     * Defaults to the movies and shows languages.
     */
    void playbackLanguages() {
        playbackLanguages(false);
    }
    /**
     * Back returns to the matching player page; the audio and subtitle rows open the chooser for
     * the live or on-demand preference keys.
     */
    void playbackLanguages(boolean live) {
        title(live?"Live TV languages":"Movies & Shows languages"); parentPage=()->playerSettings(live);
        setting("Audio",PlaybackLanguages.label(activity.prefs,live?"preferredLiveAudioLanguage":"preferredAudioLanguage"),()->PlaybackLanguages.choose(this,false,live));
        setting("Subtitles",PlaybackLanguages.label(activity.prefs,live?"preferredLiveSubtitleLanguage":"preferredSubtitleLanguage"),()->PlaybackLanguages.choose(this,true,live));
        note(live
            ? "Used when the channel supplies the selected language. Turn Closed captions on in Live TV player settings to show subtitles."
            : "Used when opening a movie or episode, when that language is provided. Captions still start off; turn them on in the player when wanted.");
        focus();
    }
    /**
     * Shows the activity's last playback problem with its advice when there is one; otherwise
     * general guidance.
     */
    void playbackHelp() { title("Fix playback");
        PlaybackHelp.Problem problem = activity.lastPlaybackProblem;
        if(problem!=null) {
            note(problem.title+"\n\n"+problem.advice);
            if(!"https://support.acme.example/apps".isEmpty()) action("Send playback report", () -> PlaybackHelp.confirmReport(activity,problem,()->{}));
        } else note("Try another channel or title. If every stream fails, check your network connection and provider subscription. A report becomes available after a playback error.");
        // Only starts a remote config retry and shows a toast; the page itself is not rebuilt.
        action("Check for service updates",()->{activity.remoteConfig.retry(); Toast.makeText(activity,"Checking service settings…",Toast.LENGTH_SHORT).show();});
        note("Only reports you choose to send reach your administrator. Provider passwords, stream addresses and viewing titles are excluded.");
        focus();
    }
    /**
     * Back closes the dialog only in recordings-only mode; from full settings it keeps the home
     * target set by title(). focus() runs before the recording screen is shown and given an empty
     * id.
     */
    void recordings() {
        title("Recordings");
        if(recordingsOnly) parentPage=null;
        action("Scheduled recordings", () -> RecordingSchedule.screen(this));
        focus(); recordingScreen=new RecordingScreen(this,""); recordingScreen.show();
    }
    /**
     * Uses the row's name as the title, returns to the recordings list and opens a recording
     * screen for that row's id.
     */
    void recording(JSONObject row) {
        title(row.optString("name")); parentPage=this::recordings;
        recordingScreen=new RecordingScreen(this,row.optString("id")); recordingScreen.show();
    }
    /**
     * Plain TextViews are not focusable by default, so notes are skipped by focus() and by remote
     * navigation.
     */
    void note(String text) {
        TextView note = new TextView(activity);
        note.setText(text);
        textStyle(note, 16, MUTED);
        note.setLineSpacing(scale(3), 1f);
        note.setPadding(scale(8), scale(8), scale(8), scale(14));
        body.addView(note);
    }
    /**
     * Ends a page by restoring focus only; the Back target stays whatever the page set, by default
     * home.
     */
    void back() {
        focus();
    }
    /**
     * Input is trimmed, and a value with a line break or longer than 256 characters is refused
     * with a toast; the dialog closes either way and done only runs after a save, so the calling
     * page rebuilds with the new value.
     */
    void edit(String label, String key, Runnable done) {
        EditText input = new EditText(activity); input.setSingleLine(); input.setText(activity.prefs.getString(key,""));
        new AlertDialog.Builder(activity).setTitle(label).setView(input)
                .setPositiveButton("Save",(d,w)->{ String value=input.getText().toString().trim();
                    if(value.indexOf('\r')>=0||value.indexOf('\n')>=0||value.length()>256){Toast.makeText(activity,"Enter a value under 256 characters",Toast.LENGTH_SHORT).show();return;}
                    activity.prefs.edit().putString(key,value).apply(); done.run(); })
                .setNegativeButton("Cancel",null).show();
    }
    /**
     * The chosen index selects the stored hour count; for example the second item "6 hours" at
     * index 1 stores 6.
     */
    void interval(String label,String key,Runnable done) {
        String[] options={"1 hour","6 hours","12 hours","24 hours"}; int[] values={1,6,12,24};
        new AlertDialog.Builder(activity).setTitle(label).setItems(options,(d,w)->{activity.prefs.edit().putInt(key,values[w]).apply(); done.run();}).show();
    }
    /**
     * Shows a switch, then a note that depends on whether child profiles exist and whether a PIN
     * is set.
     */
    void parental() {
        title("Parental controls"); Switch control=new Switch(activity); control.setText(R.string.ui_parental_controls);
        control.setTextColor(0xffffffff); control.setPadding(12,24,12,24); control.setChecked(activity.channelControls.hasPin());
        // The switch is reset to the real PIN state before the flow starts, so a cancelled flow
        // leaves it unchanged; both flows reopen this page when they finish.
        control.setOnClickListener(view -> {
            control.setChecked(activity.channelControls.hasPin());
            if(activity.channelControls.hasPin()) activity.channelControls.disableParentalControls(this::parental);
            else activity.channelControls.setup(this::parental);
        });
        // styleToggle replaces the raw-pixel padding set above with scaled padding.
        styleToggle(control); body.addView(control);
        note(activity.profiles.hasChildren()
            ? "On · Child profiles use this PIN. Delete child profiles before turning off parental controls."
            : activity.channelControls.hasPin()
                ? "On · Turning off requires your current PIN and removes live-channel locks."
                : "Off · Turn on to create a PIN, then lock channels from the TV menu.");
        back();
    }
    /**
     * The whole page is built only once the channel-controls gate lets it through.
     */
    void channels() { activity.channelControls.gate(() -> {
        title("Channel management");
        // Removing the scoped preference key unhides every channel, or every category in the next
        // row, for that scope at once.
        action("Restore hidden channels",()->{activity.prefs.edit().remove(activity.channelControls.scope("hidden")).apply(); refreshGuide();});
        action("Restore hidden categories",()->{activity.prefs.edit().remove(activity.channelControls.scope("hiddenGroups")).apply(); refreshGuide();});
        note("Arrange favorites or lock a channel using TV → Menu → Manage channel."); back();
    }); }
    /**
     * The guide is re-rendered only if it exists, but the toast always shows.
     */
    void refreshGuide() { if(activity.guide!=null) activity.render(); Toast.makeText(activity,"Channels restored",Toast.LENGTH_SHORT).show(); }
    void connection() {
        title("Service connection");
        // DNS version uses dnsRevision from the config and otherwise falls back to 1 when a server
        // URL is set and 0 when it is not.
        note((activity.managedOnly()?"Managed DNS only · Username/password sign-in":"Managed DNS and own-provider playlists")+"\n\nDNS version "+activity.config.optLong("dnsRevision",activity.config.optString("serverUrl").isEmpty()?0:1)+"\n\nYour provider address is supplied by your administrator. DNS changes apply after playback stops and the new address accepts your saved login.");
        action("Check for service updates",()->{activity.remoteConfig.retry(); Toast.makeText(activity,"Checking service settings…",Toast.LENGTH_SHORT).show();});
        focus();
    }
    /**
     * Picking a start screen also turns off startLastChannel and rebuilds, so the toggle below
     * reads the new stored value.
     */
    void general() { title("General"); String startup=activity.prefs.getBoolean("startOnHome",false)?"Home":"Live TV";
        section("Startup");
        setting("Start screen",startup,() -> new AlertDialog.Builder(activity).setTitle("Open Sidekick to")
            .setSingleChoiceItems(new String[]{"Live TV","Home"},activity.prefs.getBoolean("startOnHome",false)?1:0,(d,w)->{
                activity.prefs.edit().putBoolean("startOnHome",w==1).putBoolean("startLastChannel",false).apply(); d.dismiss(); general();})
            .setNegativeButton("Cancel",null).show());
        toggle("Turn on last channel on app start","startLastChannel",false);
        section("Navigation");
        toggle("Confirm exit by second press Back","confirmExit",true);
        section("Data & connection");
        setting("User-Agent",activity.prefs.getString("userAgent","Default"),()->edit("User-Agent","userAgent",this::general));
        // Restore closes this dialog before the activity's import begins.
        action("Back up data",activity::exportBackup); action("Restore backup",()->{dismiss();activity.importBackup();});
        back(); }
    /**
     * Returns the active saved playlist's name when its id is found in the store; otherwise, or if
     * reading the store throws, the stored name, then the config name, then a fixed default.
     */
    String playlistName() {
        if (!activity.activePlaylistId.isEmpty()) try {
            for(int i=0;i<activity.playlistManager.store.accounts().length();i++){JSONObject row=activity.playlistManager.store.accounts().getJSONObject(i); if(activity.activePlaylistId.equals(row.optString("id")))return row.optString("name");}
        } catch(Exception ignored){}
        return activity.prefs.getString("playlistName",activity.config.optString("name","Sidekick Player"));
    }
    void playlists() {
        // The managed row is checked when no saved playlist is active and demo mode is off;
        // clicking it then opens its settings, otherwise it closes the dialog and switches back to
        // the managed service after the gate.
        title("Playlists"); action((activity.activePlaylistId.isEmpty() && !activity.demo ? "✓  " : "") + "Managed service", () -> { if(activity.activePlaylistId.isEmpty()&&!activity.demo) playlist(); else activity.channelControls.gate(() -> { dismiss(); activity.playlistManager.managed(); }); });
        // In managed-only mode the page stops after the update row, so saved playlists and the add
        // and startup rows never appear.
        if(activity.managedOnly()) {
            note("Only your administrator’s provider DNS is available. DNS version "+activity.config.optLong("dnsRevision",activity.host.isEmpty()?0:1));
            action("Update managed playlist", () -> { dismiss(); activity.refreshPlaylists(); });
            back(); return;
        }
        try {
            JSONArray accounts=activity.playlistManager.store.accounts();
            // Each saved account gets a row opening its detail page; the active one is marked with
            // a check, which rowKey drops so focus still matches.
            for(int i=0;i<accounts.length();i++){JSONObject account=accounts.getJSONObject(i); action((account.optString("id").equals(activity.activePlaylistId)?"✓  ":"")+account.optString("name"),()->savedPlaylist(account));}
        } catch(Exception e){ note("Saved playlists could not be opened."); }
        setting("On app start",activity.playlistManager.startupLabel(),()->activity.channelControls.gate(()->activity.playlistManager.chooseStartup(this::playlists)));
        action("Add playlist",()->activity.channelControls.gate(()->activity.playlistManager.add()));
        note("One playlist is active at a time. Favorites and viewing history stay separate by provider account.");
        action("Update active playlist", () -> { dismiss(); activity.refreshPlaylists(); });
        back();
    }
    void savedPlaylist(JSONObject account) {
        // Managed-only mode never shows a saved playlist's page and falls back to the list.
        if(activity.managedOnly()) { playlists(); return; }
        title(account.optString("name")); parentPage=this::playlists;
        boolean active=account.optString("id").equals(activity.activePlaylistId);
        note(active?"Currently active":"Saved securely on this device");
        if(!active) action("Use this playlist",()->activity.channelControls.gate(()->activity.playlistManager.connect(account,null)));
        else {
            action("Playlist settings",this::playlist);
            action("Update playlist",()->{dismiss();activity.refreshPlaylists();});
        }
        action("Rename playlist",()->activity.channelControls.gate(()->activity.playlistManager.rename(account,()->savedPlaylist(account))));
        action("Edit connection",()->activity.channelControls.gate(()->activity.playlistManager.edit(account)));
        action("Remove playlist",()->activity.channelControls.gate(()->activity.playlistManager.remove(account,this::playlists)));
        focus();
    }
    /**
     * Settings for the active playlist; the rename row appears only for the managed service, whose
     * name lives in preferences.
     */
    void playlist() { title(playlistName()); parentPage=this::playlists;
        toggle("Enable playlist","playlistEnabled",true);
        if(activity.activePlaylistId.isEmpty()) action("Playlist name",()->edit("Playlist name","playlistName",this::playlist));
        action("EPG sources",()->{sourceParent=this::playlist;epgSources();});
        note("Logos: supplied by playlist. On supported channels, open the channel menu for Catch-up TV.");
        action("User-Agent",()->edit("Playlist User-Agent","playlistUserAgent",this::playlist));
        // Only the parameters row depends on the M3U check; the groups row is always added.
        if(!activity.isM3u()) action("Xtream Codes parameters",this::xtream); action("Manage groups",this::groups);
        section("Automatic updates");
        setting("Update interval",activity.prefs.getInt("playlistHours",24)+" hours",()->interval("Playlist update interval","playlistHours",this::playlist));
        toggle("Update on app start","playlistOnStart",true);
        note("Updates run when opening a library. No background downloads while the app is closed.");
        action("Update playlist",()->{dismiss();activity.refreshPlaylists();});
        action("Delete playlist / sign out",()->new AlertDialog.Builder(activity).setTitle("Remove this account from the app?").setMessage("This signs out and removes remembered login. Your provider subscription is unchanged.").setNegativeButton("Cancel",null).setPositiveButton("Remove",(d,w)->{dismiss();activity.signOut();}).show());
        action("Back to playlists",this::playlists); focus();
    }
    /**
     * Categories come from the TV section when it is open, else from the cached TV catalog's first
     * array, else none. A switch is on when its category is not hidden, and turning it off stores
     * it as hidden and re-renders the guide.
     */
    void groups() { activity.channelControls.gate(() -> {
        title("Manage live-TV groups"); parentPage=this::playlist; JSONArray cats=activity.section.equals("TV") ? activity.categories
            : (activity.catalogs.containsKey("TV") ? activity.catalogs.get("TV")[0] : new JSONArray());
        if(cats.length()==0) note("Open TV first to load its groups.");
        for(int i=0;i<cats.length();i++){JSONObject category=cats.optJSONObject(i); if(category==null)continue; String id=category.optString("category_id"); Switch item=new Switch(activity);item.setText(category.optString("category_name"));item.setTextColor(0xffffffff);
            item.setChecked(!activity.channelControls.values("hiddenGroups").contains(id));item.setPadding(12,18,12,18);
            item.setOnCheckedChangeListener((view,on)->{activity.channelControls.set("hiddenGroups",id,!on); if(activity.guide!=null)activity.render();});styleToggle(item);body.addView(item);}
        action("Back to playlist",this::playlist); focus();
    }); }
    /**
     * The account is captured when the dialog opens; a pick is saved only if the base account is
     * still the same, so a change meanwhile writes nothing. The current custom source preselects
     * its entry, or none when absent.
     */
    void chooseDetectedGuide() { List<String> addresses=new ArrayList<>(activity.m3uGuides); String account=activity.fullEpg.baseAccount(), current=activity.fullEpg.customSource(); String[] names=new String[addresses.size()]; int selected=-1; for(int i=0;i<names.length;i++){names[i]="Guide "+(i+1)+" · "+GuideSourceStore.display(addresses.get(i)); if(current.equals(addresses.get(i)))selected=i;}
        new AlertDialog.Builder(activity).setTitle("Guides found in playlist").setSingleChoiceItems(names,selected,(d,w)->{boolean same=account.equals(activity.fullEpg.baseAccount()); d.dismiss(); if(same)saveGuideSource(addresses.get(w));}).setNegativeButton("Cancel",null).show();
    }
    /**
     * Back goes to whichever page opened this one, or to the EPG page when none was recorded.
     */
    void epgSources(){ title("EPG sources"); parentPage=sourceParent!=null?sourceParent:this::epg; toggle("Full XMLTV guide","xmltvEnabled",true); String custom=activity.fullEpg.customSource();
        note(custom.isEmpty()?(activity.isM3u()?"Add an XMLTV source for program listings.":"Using the provider’s built-in guide."):"Using custom guide from "+GuideSourceStore.display(custom));
        if(activity.isM3u() && !activity.m3uGuides.isEmpty()) action("Guides found in playlist · "+activity.m3uGuides.size(),()->activity.channelControls.gate(this::chooseDetectedGuide));
        action(custom.isEmpty()?"Add custom XMLTV source":"Edit custom XMLTV source",()->activity.channelControls.gate(this::editGuideSource));
        if(!custom.isEmpty())action(activity.isM3u()?"Remove guide source":"Use provider guide",()->activity.channelControls.gate(()->new AlertDialog.Builder(activity).setTitle(activity.isM3u()?"Remove guide source?":"Use provider guide?").setMessage(activity.isM3u()?"Removes the custom guide address from this playlist.":"Removes this account’s custom guide address and restores its provider guide.").setNegativeButton("Cancel",null).setPositiveButton(activity.isM3u()?"Remove":"Use provider",(d,w)->saveGuideSource("")).show()));
        note("Supports direct XMLTV and gzip-compressed XMLTV addresses. Guide channel IDs must match the playlist’s EPG channel IDs. Xtream playlists can also use provider short-guide data.");
        // guideStatus() adds the live status note; "Update full guide" forces an update and
        // rebuilds the page so its labels match.
        guideStatus(); action("Update full guide", () ->{activity.fullEpg.update(true);epgSources();}); focus(); }
    void editGuideSource(){ EditText input=new EditText(activity); input.setSingleLine(); input.setSaveEnabled(false); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); input.setHint("https://example.com/guide.xml");
        try { input.setText(activity.guideSources.get(activity.fullEpg.baseAccount())); } catch(Exception ignored){}
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("XMLTV guide address").setView(input).setNegativeButton("Cancel",null).setPositiveButton("Save and update",null).create();
        // The Save button's listener is replaced once the dialog shows, so an invalid address or a
        // failed save keeps the dialog open; it closes only after a successful save.
        dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{String value=input.getText().toString().trim(); if(!GuideSourceStore.valid(value)){Toast.makeText(activity,"Enter a valid HTTP or HTTPS guide address",Toast.LENGTH_LONG).show();return;} if(saveGuideSource(value))dialog.dismiss();}));
        dialog.show();
    }
    /**
     * Saving an empty address removes the custom source. On success the page is rebuilt and true
     * returned; any exception shows a toast and returns false so the editor stays open.
     */
    boolean saveGuideSource(String address){ try{activity.guideSources.set(activity.fullEpg.baseAccount(),address);activity.fullEpg.sourceChanged();epgSources();Toast.makeText(activity,"Guide source saved",Toast.LENGTH_SHORT).show();return true;}catch(Exception e){Toast.makeText(activity,"Guide source could not be saved",Toast.LENGTH_LONG).show();return false;}}
    void epg() { title("EPG");
        section("Guide data");
        action("EPG sources",()->{sourceParent=this::epg;epgSources();});
        // The chosen index maps into the day array, for example index 3 stores 7, then a full EPG
        // reset with update runs and the page is rebuilt.
        setting("Past days to keep EPG",Integer.toString(activity.prefs.getInt("epgPastDays",7)),()->new AlertDialog.Builder(activity).setTitle("Past days to keep EPG").setItems(new String[]{"0","1","3","7","14"},(d,w)->{activity.prefs.edit().putInt("epgPastDays",new int[]{0,1,3,7,14}[w]).apply();resetEpg(true);epg();}).show());
        toggle("Store program descriptions","epgDescriptions",true);
        section("Automatic updates");
        setting("Update interval",activity.prefs.getInt("epgHours",24)+" hours",()->interval("EPG update interval","epgHours",this::epg));
        toggle("Update on app start","epgOnStart",true); toggle("Update on playlist change","epgOnPlaylist",true);
        section("Refresh & status");
        action("Update EPG",()->resetEpg(true)); action("Clear EPG",()->resetEpg(false)); guideStatus();
        note("Guide updates run while Sidekick is open. Short listings and missing channels refresh automatically. Past listings are available when supplied by your provider.");
        back();
    }
    /**
     * Stamps the invalidation time, clears the provider EPG cache, then forces an update or clears
     * the full EPG, invalidates the guide and refreshes the status label at once rather than
     * waiting for the next tick.
     */
    void resetEpg(boolean update) { activity.prefs.edit().putLong("epgInvalidated",System.currentTimeMillis()).apply(); activity.providerCache.clearEpg(); FullEpg epg=activity.fullEpg; if(update)epg.update(true); else epg.clear(); if(activity.guide!=null)activity.guide.invalidateEpg(update); if(epgStatus!=null)epgStatus.setText(activity.getString(R.string.epg_update_status,activity.fullEpg.summary())); Toast.makeText(activity,update?"Updating guide":"Guide cache cleared",Toast.LENGTH_SHORT).show(); }
    /**
     * The footer names Close or Return from parentPage. The scan starts at child 1 to skip the
     * heading and takes the first visible focusable row whose key equals the saved key or its
     * normalized form; with no match, focus goes to the first such row. restoringFocus is cleared
     * on both paths.
     */
    void focus() {
        if (remoteHelp != null) remoteHelp.setText(activity instanceof MobileActivity
            ? "Tap to select · Back to return"
            : "↑ ↓ Move   ·   OK Select   ·   Back " + (parentPage == null ? "Close" : "Return"));
        String saved = focusedRows.get(page); View first = null;
        for (int i = 1; i < body.getChildCount(); i++) { View view = body.getChildAt(i); if (!view.isFocusable() || view.getVisibility() != View.VISIBLE) continue; if (first == null) first = view; String key = rowKeys.get(view); if (saved != null && (saved.equals(key) || rowKey(saved).equals(key))) { view.requestFocus(); restoringFocus=false; return; } }
        if (first != null) first.requestFocus(); restoringFocus=false;
    }
    /**
     * Gives switches the same key, focus tracking and look as action rows. The first matching
     * state set in a ColorStateList wins, so focused-and-checked must come before focused alone.
     */
    void styleToggle(Switch item) { String owner=page,key=rowKey(item.getText().toString());rowKeys.put(item,key);item.setFocusable(true);item.setFocusableInTouchMode(true);textStyle(item,18,WHITE);item.setIncludeFontPadding(false);item.setPadding(scale(16),scale(13),scale(14),scale(13));item.setSwitchPadding(scale(18));item.setBackground(tile(ROW));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.bottomMargin=scale(6);item.setLayoutParams(params);item.setMinimumHeight(scale(58));item.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_focused,android.R.attr.state_checked},{android.R.attr.state_focused},{android.R.attr.state_checked},{}},new int[]{INK,WHITE,tint,MUTED}));item.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_focused},{android.R.attr.state_checked},{}},new int[]{0xff52636a,Appearance.highlight(activity.prefs)==Appearance.HIGHLIGHTS[0]?0xff387e73:Appearance.alpha(tint,119),0xff59646a}));item.setOnFocusChangeListener((view,gained) -> {item.setBackground(tile(gained?tint:ROW));item.setTextColor(gained?INK:WHITE);if(gained && !restoringFocus)focusedRows.put(owner,key);});}

    /**
     * closing is reset so a dismissed dialog can be shown again; the idle timer runs only for
     * normal settings on TV. Width is capped: on a 1920-by-1080 TV, scale(500) = 750 and 60% of
     * 1920 = 1152, giving 750; the panel then slides in from that offset over 200 ms when
     * animators are on.
     */
    @Override public void show() { closing = false; super.show(); if(!recordingsOnly && !(activity instanceof MobileActivity)) idle.start(getWindow().getDecorView().hasWindowFocus()); if(recordingScreen != null) recordingScreen.refresh(); getWindow().setLayout(activity instanceof MobileActivity ? Math.min(activity.dp(500), activity.getResources().getDisplayMetrics().widthPixels) : Math.min(scale(500), (int) (activity.getResources().getDisplayMetrics().widthPixels * .6f)), -1); if(ValueAnimator.areAnimatorsEnabled()) {
            panel.setTranslationX(scale(500));
            panel.animate().translationX(0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        } }
    /**
     * Cleanup runs on every call, but only the first starts the slide-out, and super.dismiss()
     * runs when that 180 ms animation ends, or at once when animators are off.
     */
    @Override public void dismiss() { if(xtreamParameters != null) { xtreamParameters.cancel(); xtreamParameters = null; } epgStatusTimer.removeCallbacks(statusTick); idle.stop(); if(recordingScreen != null) recordingScreen.close(); if(closing) return; closing = true; if(panel != null && ValueAnimator.areAnimatorsEnabled()) {
            panel.animate().cancel();
            panel.animate().translationX(scale(500)).setDuration(180).withEndAction(() -> super.dismiss()).start();
        } else super.dismiss(); }
    /**
     * Open parameters dialog, if any; cancelled by title() on other pages and by dismiss().
     */
    XtreamParameters xtreamParameters;

    /**
     * Draws simple line icons on a 24-unit grid scaled to its bounds; the shape comes from the row
     * key and any unknown key gets a chevron. action() changes color and calls invalidateSelf on
     * focus.
     */
    static final class SettingsIcon extends Drawable {
        final String name; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); int color = 0xffa9b3b2;
        SettingsIcon(String name) { this.name = name; }
        @Override public void draw(Canvas canvas) { canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width()/24f, getBounds().height()/24f); paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            if(name.equals("General")){canvas.drawCircle(12,12,7,paint);canvas.drawCircle(12,12,2.5f,paint);for(int i=0;i<8;i++){double angle=i*Math.PI/4;canvas.drawLine(12+(float)Math.cos(angle)*7,12+(float)Math.sin(angle)*7,12+(float)Math.cos(angle)*10,12+(float)Math.sin(angle)*10,paint);}}
            else if(name.equals("Parental controls")){canvas.drawRoundRect(5,10,19,22,2,2,paint);canvas.drawArc(8,2,16,16,180,180,false,paint);}
            else if(name.equals("Viewing history")){canvas.drawCircle(12,12,9,paint);canvas.drawLine(12,6,12,12,paint);canvas.drawLine(12,12,17,14,paint);}
            else if(name.equals("Playback")){Path p=new Path();p.moveTo(7,3);p.lineTo(21,12);p.lineTo(7,21);p.close();canvas.drawPath(p,paint);}
            else if(name.equals("Saved login")){canvas.drawCircle(12,7,4,paint);canvas.drawArc(4,13,20,28,180,180,false,paint);}
            else if(name.equals("EPG")||name.equals("Playlists")||name.equals("Channel management")){canvas.drawRoundRect(2,3,22,21,2,2,paint);canvas.drawLine(2,9,22,9,paint);if(name.equals("EPG"))canvas.drawLine(10,9,10,21,paint);else canvas.drawLine(6,13,18,13,paint);canvas.drawLine(name.equals("EPG")?2:6,name.equals("EPG")?15:17,name.equals("EPG")?22:15,name.equals("EPG")?15:17,paint);}
            else if(name.equals("About")){canvas.drawCircle(12,12,9,paint);canvas.drawLine(12,11,12,17,paint);canvas.drawPoint(12,7,paint);}
            else { canvas.drawLine(9,6,15,12,paint); canvas.drawLine(15,12,9,18,paint); }
            canvas.restore(); }
        /**
         * Alpha and color filters are ignored because color is set directly, and the icon reports
         * itself as translucent.
         */
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(android.graphics.ColorFilter cf) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
