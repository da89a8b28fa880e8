/*
 * Builds the live-TV screen: a hand-drawn guide with a sidebar, a category list, a video preview,
 * program details and a two-hour program grid, over an ExoPlayer preview that can expand to full
 * screen. Key and touch input change the focus zone, row or category, then call filter and
 * refresh, which rebuild the channel list, recenter the rows, move the video and redraw. Tuning
 * creates one player and reuses it; player callbacks drive the loading state, reconnects and a
 * single switch from the m3u8 stream to the ts stream. Guide listings and logos load on a
 * three-thread pool and are handed back through the main-looper handler. Before use, each result
 * is checked against the epoch, revision, account and window captured when it was requested. A
 * one-second tick keeps the guide on the clock, and dispose or suspend release the player.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stacks three children in order: the PlayerView, whose size and transforms come from layoutVideo,
 * then the GuideCanvas drawn over it, then the LivePlayerOverlay. openMultiview adds a Multiview
 * above them later. All drawing and touch coordinates use a 1280×720 space that is scaled to the
 * real view size.
 */
final class LiveGuide extends FrameLayout {
    final MainActivity a;
    final PlayerView video;
    final PlaybackLoadingView loadingVideo;
    final LivePlaybackUi liveUi;
    final GuideCanvas canvas;
    final CategoryMotion categoryMotion;
    final NavigationMotion motion;
    LivePlayerOverlay chrome;
    /**
     * The focused category slot is centred at y 360. Each slot is 45 tall and slots are 49 apart,
     * which leaves a 4-unit gap between them.
     */
    static final float CATEGORY_FOCUS_Y = 360f;
    static final float CATEGORY_HEIGHT = 45f;
    static final int CATEGORY_STEP = 49;

    /**
     * Order matters here: BLUE must be set before PlaybackLoadingView receives it. applyAppearance
     * runs while canvas, loadingVideo and chrome are still null, so it relies on its null checks.
     * The video starts at 1×1 and gets its real size from layoutVideo once the view has a width.
     */
    LiveGuide(MainActivity activity) {
        super(activity);
        a = activity;
        a.refreshSidebarBranding();
        BLUE = a.accent;
        applyAppearance();
        video = new PlayerView(a);
        video.setUseController(false);
        video.setFocusable(false);
        video.setKeepScreenOn(true);
        video.setBackgroundColor(Color.BLACK);
        video.setShutterBackgroundColor(Color.BLACK);
        video.setKeepContentOnPlayerReset(true);
        addView(video, new FrameLayout.LayoutParams(1, 1));
        loadingVideo = new PlaybackLoadingView(a, BLUE);
        video.getOverlayFrameLayout().addView(loadingVideo, new FrameLayout.LayoutParams(-1, -1));
        liveUi = new LivePlaybackUi(this);
        canvas = new GuideCanvas();
        categoryMotion = new CategoryMotion(canvas);
        motion = new NavigationMotion(canvas, 510f, 340f, 24f);
        addView(canvas, new FrameLayout.LayoutParams(-1, -1));
        chrome = new LivePlayerOverlay(this);
        addView(chrome, new FrameLayout.LayoutParams(-1, -1));
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // Category ids beginning with "@" are virtual categories that filter handles specially,
        // and the empty id means every channel. The list is Favorites at index 0, All channels at
        // index 1, then each provider category the profile allows and that is not hidden, then
        // Recently watched last.
        catNames.add("Favorites"); catIds.add("@favorites");
        catNames.add("All channels"); catIds.add("");
        for (int i = 0; i < a.categories.length(); i++) {
            JSONObject c = a.categories.optJSONObject(i);
            if (c != null && a.profiles.groupAllowed("live", c.optString("category_id"))
                    && !a.channelControls.values("hiddenGroups").contains(c.optString("category_id"))) {
                catNames.add(c.optString("category_name"));
                catIds.add(c.optString("category_id"));
            }
        }
        catNames.add("Recently watched"); catIds.add("@recent");
        video.setResizeMode(a.prefs.getInt("livePictureMode", 0));
        // filter needs catIndex, which defaults to 1 (All channels), and restorePosition then
        // replaces it with the saved category if one exists.
        filter();
        restorePosition();
        a.fullEpg.update(false);
        handler.postDelayed(tick, 1000L);
    }

    /**
     * While categoryMotion has a non-negative target, its animated position is used, so category
     * rows slide between indexes. Otherwise the list sits exactly on catIndex.
     */
    float categoryPosition() {
        return categoryMotion.target < 0 ? catIndex : categoryMotion.position;
    }

    /**
     * Returns the top edge of a category slot. With position 1, index 3 gives (3−1)×49 + 360 −
     * 22.5 = 435.5. The focused index always lands at 337.5, which is the top of the focus bar.
     */
    float categoryY(int index) {
        return (index - categoryPosition())
                * CATEGORY_STEP + CATEGORY_FOCUS_Y
                - CATEGORY_HEIGHT / 2f;
    }

    /**
     * Example: at position 10, topIndex = 10 − 382.5/49 ≈ 2.19, which rounds up to 3. Index 3 has
     * y = −5.5 and its bottom at 39.5, so it is visible. Index 2 ends at −9.5, so it is not.
     */
    int categoryStart() {
        // First category whose bottom edge is still on screen.
        final float topIndex = categoryPosition()
                - (CATEGORY_FOCUS_Y - CATEGORY_HEIGHT / 2f + CATEGORY_HEIGHT) / CATEGORY_STEP;
        return Math.max(0, (int) Math.ceil(topIndex));
    }

    /**
     * Clears both the pending flag and the channel the timer was armed for, so a later
     * expandPreview run does nothing. armAutoFullscreen calls this first, so at most one expansion
     * is ever scheduled.
     */
    void cancelAutoFullscreen() {
        autoFullscreenPending = false;
        autoFullscreenChannel = "";
        handler.removeCallbacks(expandPreview);
    }
    Multiview multiview;
    ExoPlayer preview;
    /**
     * openStream increments this to build media ids "live:1", "live:2", and so on. A first-frame
     * callback from an older attempt then carries a different id and is ignored by
     * videoFrameRendered.
     */
    long streamAttempt;

    String tuned = "";
    String tunedName = "";
    boolean triedTransportStream = false;
    boolean hasVideoPicture = false;
    boolean awaitingVideoFrame = false;
    String pictureMediaId = "";
    boolean autoFullscreenPending = false;
    String autoFullscreenChannel = "";
    /**
     * The Runnable is stored once, so removeCallbacks in deferAutoFullscreen and
     * onWindowFocusChanged removes the same instance that postDelayed queued.
     */
    final Runnable expandPreview = this::expandPreviewIfReady;
    String lastError = "", query = "";

    /**
     * Holds the time each stream id's guide was last published, which GuideRefreshPolicy.due uses
     * to throttle refetches. It is cleared with invalidateEpg and trimmed along with evicted epg
     * entries.
     */
    final Map<String, Long> epgFetched = new HashMap<>();
    long lastEpgCheck = 0;

    final Handler handler = new Handler(Looper.getMainLooper());
    final LivePlaybackRetry recovery = new LivePlaybackRetry(handler);
    final LiveFormatFallback formatFallback = new LiveFormatFallback();
    /**
     * Three background threads are shared by EPG and logo requests. dispose calls shutdownNow on
     * them, and each result is posted back to handler so the maps below are only changed on the
     * main thread.
     */
    final ExecutorService workers = Executors.newFixedThreadPool(3);
    CatchupTv catchup;
    final ArrayList<JSONObject> channels = new ArrayList<>();
    final ArrayList<String> catNames = new ArrayList<>(), catIds = new ArrayList<>();
    /**
     * In insertion order the first key is the stream id that was inserted earliest. requestEpg
     * removes that key once the map grows past 256 entries. Putting new listings under an existing
     * id does not move that id forward.
     */
    final LinkedHashMap<String, List<GuideProgram>> epg = new LinkedHashMap<>();
    final HashMap<String, Bitmap> logos = new HashMap<>();
    /**
     * These hold the stream ids with a guide or logo request in flight. They prevent duplicate
     * requests and cap concurrency at 16 guide requests and 12 logo requests. Ids are removed in
     * the posted callback, never on a worker thread.
     */
    final Set<String> pending = new HashSet<>(), imagePending = new HashSet<>();
    /**
     * invalidateEpg increments this. A worker result that captured an older value is dropped and
     * the visible rows are requested again.
     */
    int epgEpoch = 0;

    int zone = 1; // 0=sidebar 1=categories 2=program guide 3=favorite action
    /**
     * Sidebar entry 2 is the live-TV entry: it is drawn in BLUE, and Enter on it moves to the
     * categories. row indexes the filtered channels list and top is the first of the nine drawn
     * rows.
     */
    int navIndex = 2, catIndex = 1, row = 0, top = 0;
    /**
     * windowStart is floored to a half hour, so 10:47 gives a window from 10:30 to 12:30.
     * focusTime selects the highlighted program. When nowOverride is positive it replaces the
     * system clock in now().
     */
    long windowStart = System.currentTimeMillis()/1800000L*1800000L, focusTime = System.currentTimeMillis(), nowOverride = 0L;
    boolean followLiveTime = true;
    boolean favoriteTouch = false;
    boolean selectHeld = false, longSelected = false;
    /**
     * This is posted when Enter goes down in the guide. If the key is still held when the
     * long-press timeout expires, longSelected is set so onKeyUp skips the short select, and the
     * channel menu opens instead.
     */
    final Runnable holdSelect = () -> { if (selectHeld && !this.disposed) { longSelected = true; menu(); } };
    boolean disposed = false, ready = false, full = false;
    // Controls are invisible during playback and appear for normal remote activity.
    boolean overlay = true;
    ChannelMenu channelMenu;
    /**
     * The header baseline is at 303 and rows start at 316, 43 units apart. Nine rows end at 316 +
     * 9×43 = 703, inside the 720 canvas.
     */
    static final int GUIDE_HEADER = 303, GUIDE_TOP = 316, ROW_HEIGHT = 43, VISIBLE_ROWS = 9;
    static final int PREVIEW_TOP = 12;
    /**
     * Two minutes without key or touch input before the playing preview expands to full screen.
     */
    static final long AUTO_FULLSCREEN_DELAY = 120_000L;

    /**
     * These start as defaults and applyAppearance replaces them with the activity's accent and
     * theme colors.
     */
    int BLUE;
    int BACK = 0xff10171b;
    int PANEL = 0xff1f292e;
    int CELL = 0xff1f2627;
    final int WHITE = Color.rgb(232, 237, 237), MUTED = Color.rgb(169, 179, 178);
    final String[] navLabels = SidebarLayout.LABELS;

    // Once a second: follow the clock, refresh the full guide at most once a minute, redraw.
    final Runnable tick = new Runnable() {
        // syncGuideTime runs first so requestVisible uses the current windowStart. The full-guide
        // refresh is gated on the foreground state and on lastEpgCheck being at least 60000 ms
        // old. The tick reposts itself every second; it stops once disposed is set, and dispose
        // also removes it from the handler.
        @Override public void run() {
            if (disposed) return;
            syncGuideTime();
            if (a.foreground && now() - lastEpgCheck >= 60000L) {
                lastEpgCheck = now();
                a.fullEpg.update(false);
                requestVisible();
            }
            canvas.invalidate();
            if (chrome != null) chrome.update();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Draws the whole guide in one onDraw pass. All helpers share the paints p and t, so each
     * helper sets color, size, typeface or style before it draws.
     */
    final class GuideCanvas extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        GuideCanvas() { super(a); setFocusable(false); }

        void rect(Canvas c, float x, float y, float w, float h, int col, float rad) {
            p.setColor(col); p.setStyle(Paint.Style.FILL);
            c.drawRoundRect(x, y, x + w, y + h, rad, rad, p);
        }

        /**
         * The width is clamped to at least 1, so a column squeezed to zero or a negative width
         * during animation still ellipsizes instead of failing.
         */
        void label(Canvas c, String s, float x, float y, float size, int col, float max, boolean bold) {
            t.setColor(col); t.setTextSize(size);
            t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            String text = TextUtils.ellipsize(s, t, Math.max(1, max), TextUtils.TruncateAt.END).toString();
            c.drawText(text, x, y, t);
        }

        /**
         * StaticLayout draws from its own origin, so the canvas is translated to (x, y) and then
         * restored. Text wraps to w and is cut with an ellipsis after the given number of lines.
         */
        void paragraph(Canvas c, String s, float x, float y, float w, int lines) {
            t.setColor(MUTED); t.setTextSize(19f);
            t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            StaticLayout l = StaticLayout.Builder.obtain(s, 0, s.length(), t, (int)Math.max(1, w))
                .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(2, 1).build();
            c.save(); c.translate(x, y); l.draw(c); c.restore();
        }

        void icon(Canvas c, int i, float x, float y, int col) {
            SidebarLayout.icon(c, i, x, y, col, p);
        }

        /**
         * Draws nothing unless RecordingService reports a running recording.
         */
        void drawRecording(Canvas c, float x, float y) {
            if (!RecordingService.running()) return;
            rect(c, x, y, 100, 28, 0xdd10171b, 6);
            p.setColor(0xffff5a62); c.drawCircle(x + 13, y + 14, 4, p);
            label(c, "REC", x + 25, y + 20, 16, WHITE, 68, true);
        }

        /**
         * Both motions advance on every frame before anything is drawn, and layoutVideo then moves
         * the real video to follow the animated gx(). That keeps the hole drawn around the preview
         * aligned with the video behind the canvas.
         */
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            motion.update(zone);
            categoryMotion.update(catIndex);
            layoutVideo();
            c.save();
            c.scale(getWidth() / 1280f, getHeight() / 720f);
            // In full screen only the recording badge is drawn here.
            if (full) {
                drawRecording(c, 28, 80);
                c.restore();
                return;
            }
            // x is the left edge of both the preview and the program grid; pw and ph are the
            // preview's scaled size.
            float x = gx(), pw = previewWidth(), ph = previewHeight();

            // Paint the background around the preview window, and a black frame
            // while nothing is playing or loading.
            rect(c, 0, 0, 1280, PREVIEW_TOP, BACK, 0);
            rect(c, 0, PREVIEW_TOP, x, ph, BACK, 0);
            rect(c, x + pw, PREVIEW_TOP, 1280 - x - pw, ph, BACK, 0);
            rect(c, 0, PREVIEW_TOP + ph, 1280, 720 - PREVIEW_TOP - ph, BACK, 0);
            // A black box covers the preview only when nothing is loading and there is no ready
            // player. The status message is printed inside it once a playback error has been
            // recorded.
            if (!loadingVideo.isLoading() && (preview == null || !ready)) {
                rect(c, x, PREVIEW_TOP, pw, ph, Color.BLACK, 0);
                if (preview != null && !lastError.isEmpty())
                    label(c, message, x + 24, PREVIEW_TOP + ph / 2 + 6, 16, MUTED, pw - 48, false);
            }
            // The rail is wider than 1 in zones 0 and 1, or while it animates. Text labels appear
            // only when it is wider than 140, so the 72-wide category rail shows icons alone.
            if (rail() > 1f) {
                rect(c, 0, 0, rail(), 720, PANEL, 0);
                a.sidebarBranding.draw(c, rail());
                for (int i = 0; i < navLabels.length; i++) {
                    float yy = SidebarLayout.centerY(i);
                    boolean sel = zone == 0 && navIndex == i;
                    if (sel) rect(c, 9, yy - 25, rail() - 18, 48, WHITE, 7);
                    int col = sel ? BACK : (i == 2 ? BLUE : 0xff84918f);
                    icon(c, i, 35, yy, col);
                    if (rail() > 140) label(c, navLabels[i], 65, yy + 7, 21, sel ? BACK : WHITE, 145, false);
                }
            }
            // The category column spans from 18 past the rail to 18 before the preview, and the
            // clip keeps sliding labels inside it.
            float cx0 = Math.max(0, rail()) + 18, cx1 = x - 18;
            float focusY = CATEGORY_FOCUS_Y - CATEGORY_HEIGHT / 2f;
            if (rail() > 1f) {
                c.save(); c.clipRect(cx0 - 3, 0, cx1, 720);
                rect(c, cx0 - 3, focusY, cx1 - cx0, CATEGORY_HEIGHT,
                        zone == 1 ? WHITE : PANEL, 7);
                for (int i = categoryStart(); i < catNames.size()
                        && categoryY(i) < 720; i++) {
                    float y = categoryY(i);
                    label(c, catNames.get(i), cx0 + 10, y + 30, 20, WHITE, x - cx0 - 40, false);
                    // When a category label overlaps the white focus bar in zone 1, it is drawn a
                    // second time in BACK, clipped to the bar. The part of the text inside the bar
                    // turns dark and the rest stays white, even halfway through a scroll.
                    if (zone == 1 && y + CATEGORY_HEIGHT > focusY
                            && y < focusY + CATEGORY_HEIGHT) {
                        c.save();
                        c.clipRect(cx0, focusY, cx0 + Math.max(0,
                                x - cx0 - 21), focusY + CATEGORY_HEIGHT);
                        label(c, catNames.get(i), cx0 + 10, y + 30, 20,
                                BACK, x - cx0 - 40, false);
                        c.restore();
                    }
                }
                c.restore();
            }

            // Channel name bar along the bottom of the preview.
            if (preview != null && ready) {
                rect(c, x, PREVIEW_TOP + ph - 26, pw, 26, 0xaa000000, 0);
                label(c, tunedName, x + 12, PREVIEW_TOP + ph - 8, 14, WHITE, pw - 24, false);
            }
            drawRecording(c, x + 12, 24);

            JSONObject ch = selected();
            GuideProgram program = selectedProgram();
            // The details column runs from 26 past the preview's right edge to x 1254. With the
            // rail hidden (zones 2 and 3) the title grows from 27 to 38 and the description gets
            // four lines instead of three.
            float dx = x + pw + 26, dw = 1254 - dx;
            String title = program == null ? (ch == null ? "Live TV" : ch.optString("name")) : program.title;
            t.setColor(WHITE); t.setTextSize(rail() < 1 ? 38 : 27);
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            StaticLayout ts = StaticLayout.Builder.obtain(title, 0, title.length(), t,
                (int)Math.max(1, dw - 66)).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false).build();
            c.save(); c.translate(dx, 18); ts.draw(c); c.restore();
            // The meta line sits 27 below the title's real wrapped height, so a two-line title
            // pushes the time and description down.
            float y = ts.getHeight() + 18 + 27;
            drawFavorite(c);
            // The duration is floored to whole minutes and never shows less than 1. For example,
            // 19:00 to 19:30 gives 1800000 / 60000 = 30 min.
            String meta = program == null ? "Live television"
                : clock(program.start) + " – " + clock(program.end) + "  ·  "
                    + Math.max(1, (program.end - program.start) / 60000) + " min";
            label(c, meta, dx, y, 17, MUTED, dw, false);
            String desc = program == null ? (ch == null ? "Choose a category to browse channels."
                : "Program listings will appear here when supplied by your service.")
                : (program.description.isEmpty() ? "No description supplied for this program." : program.description);
            int lines = rail() < 1 ? 4 : 3;
            paragraph(c, desc, dx, y + 17, dw, lines);

            label(c, dateTimeHeader(), x + 10, GUIDE_HEADER, 20, BLUE, timeline() - x - 24, true);
            // Draws five half-hour labels at 0, 30, 60, 90 and 120 minutes past windowStart. Any
            // whose x is past 1170 is skipped so its text cannot run off the right edge.
            for (int i = 0; i <= 4; i++) {
                float tx = tx(windowStart + i * 1800000L);
                if (tx > 1170) continue;
                label(c, clock(windowStart + i * 1800000L), tx + 4, GUIDE_HEADER, 17, MUTED, 160, false);
            }
            rect(c, x, GUIDE_HEADER + 8, 1258 - x, 1, 0xff3b4645, 0);
            if (channels.isEmpty()) label(c, query.isEmpty() ? "No channels in this category" : "No channels match “" + query + "”", x + 15, GUIDE_TOP + 33, 21, MUTED, 1100 - x, false);
            // Only rows top through top+8 are drawn, and their y comes from their offset to top.
            for (int i = top; i < Math.min(top + VISIBLE_ROWS, channels.size()); i++)
                drawRow(c, channels.get(i), i, GUIDE_TOP + (i - top) * ROW_HEIGHT);
            // The now line and its dot appear only while the current time falls inside the
            // two-hour window, for example after the user has browsed ahead.
            if (now() >= windowStart && now() < windowStart + 7200000) {
                float tx = tx(now());
                rect(c, tx, GUIDE_HEADER + 9, 1.5f, 388, BLUE, 0);
                p.setColor(BLUE); c.drawCircle(tx, GUIDE_HEADER + 9, 3.5f, p);
            }

            c.restore();
        }

        /**
         * The star sits at the top right, over the area favoriteHit tests. It is filled when the
         * channel is a favorite and outlined otherwise, and it sits on a white pill while zone 3
         * has focus.
         */
        void drawFavorite(Canvas c) {
            if (selected() == null) return;
            boolean focused = zone == 3, active = isFavorite();
            float cx = 1226f, cy = 36f;
            if (focused) rect(c, cx - 28f, cy - 24f, 56f, 48f, WHITE, 24f);
            p.setColor(focused ? BACK : (active ? BLUE : MUTED));
            p.setStyle(active ? Paint.Style.FILL : Paint.Style.STROKE);
            p.setStrokeWidth(2.2f); p.setStrokeJoin(Paint.Join.ROUND);
            Path star = new Path();
            for (int i = 0; i < 10; i++) {
                // Ten points alternate between radius 15 and 6.8 every 36°, starting straight up,
                // forming a five-pointed star.
                double angle = -Math.PI / 2f + i * Math.PI / 5f;
                float radius = i % 2 == 0 ? 15f : 6.8f;
                float X = cx + (float) Math.cos(angle) * radius;
                float Y = cy + (float) Math.sin(angle) * radius;
                if (i == 0) star.moveTo(X, Y); else star.lineTo(X, Y);
            }
            // The style is reset to FILL because drawRecording and drawRow later set only the
            // color of the shared paint before drawing with it.
            star.close(); c.drawPath(star, p); p.setStyle(Paint.Style.FILL);
        }

        /**
         * The channel part (number, logo, name) spans gx to timeline. The playing channel is
         * painted BLUE with dark text, and the selected row is highlighted only in zones 2 and 3.
         */
        void drawRow(Canvas c, JSONObject ch, int i, float y) {
            float x = gx();
            boolean sel = i == row && (zone == 2 || zone == 3), playing = activeChannel(ch);
            int text = playing ? BACK : (sel ? BLUE : WHITE);
            rect(c, x, y, timeline() - x - 2, ROW_HEIGHT - 3, playing ? BLUE : (sel ? 0xff263b40 : CELL), 4);
            // While the channel menu is open, the selected row gets an outline to show which
            // channel the menu acts on.
            if (sel && channelMenu != null) {
                p.setColor(playing ? WHITE : BLUE); p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2); c.drawRoundRect(x + 1, y + 1, timeline() - 4,
                    y + ROW_HEIGHT - 4, 4, 4, p); p.setStyle(Paint.Style.FILL);
            }
            // The number shown is the row's position in the filtered list plus one, not the
            // provider's channel number.
            label(c, Integer.toString(i + 1), x + 3, y + 28, 18, text, 31, false);

            Bitmap logo = logos.get(id(ch));
            if (logo != null) {
                // Scales the logo to fit a 53×32 box while keeping its aspect ratio, centred in
                // the box. A 200×100 logo gives fit = min(0.265, 0.32) = 0.265, so it is drawn at
                // 53×26.5.
                float fit = Math.min(53f / logo.getWidth(), 32f / logo.getHeight());
                float w = logo.getWidth() * fit, h = logo.getHeight() * fit;
                c.drawBitmap(logo, null, new RectF(x + 39 + (53 - w) / 2, y + (ROW_HEIGHT - 3 - h) / 2,
                    x + 39 + (53 + w) / 2, y + (ROW_HEIGHT - 3 + h) / 2), p);
            } else {
                rect(c, x + 43, y + 7, 43, 26, PANEL, 3);
                String name = ch.optString("name");
                // Without a logo bitmap, a small tile shows the first two characters of the
                // channel name.
                label(c, name.length() > 2 ? name.substring(0, 2) : name, x + 48, y + 26, 13, MUTED, 33, true);
            }
            label(c, ch.optString("name"), x + 104, y + 28, 18, text, playing ? 151f : 174f, true);
            if (playing) {
                p.setColor(BACK);
                Path arrow = new Path();
                arrow.moveTo(x + 269, y + 13); arrow.lineTo(x + 269, y + 27); arrow.lineTo(x + 280, y + 20); arrow.close();
                c.drawPath(arrow, p);
            }

            List<GuideProgram> ps = programs(ch);
            // The clip confines program cells to the timeline part of this row, and the BACK fill
            // clears what is under them.
            c.save(); c.clipRect(timeline(), y, 1258, y + ROW_HEIGHT - 3); rect(c, timeline(), y, 1258 - timeline(), ROW_HEIGHT - 3, BACK, 4);
            // A null list means the guide has not been fetched yet, so "Loading guide…" is shown.
            // An empty list means it was fetched and had nothing.
            if (ps == null || ps.isEmpty()) {
                rect(c, timeline(), y, 1258 - timeline(), ROW_HEIGHT - 3, sel ? WHITE : CELL, 4);
                String msg = ps == null ? "Loading guide…" : "No program information";
                label(c, msg, timeline() + 13, y + 28, 19, sel ? BACK : MUTED, 1230 - timeline(), false);
            } else {
                boolean drew = false;
                for (GuideProgram pr : ps) {
                    // Programs wholly outside the two-hour window are skipped. The rest are
                    // clamped to the timeline's left edge and to x 1258, so a show that started
                    // earlier still begins at the grid's edge.
                    if (pr.end <= windowStart || pr.start >= windowStart + 7200000) continue;
                    drew = true;
                    float sx = Math.max(timeline(), tx(pr.start)), ex = Math.min(1258, tx(pr.end));
                    // In the selected row, the program containing focusTime is drawn white. Left
                    // and right keys move focusTime through moveProgram.
                    boolean focused = sel && pr.start <= focusTime && pr.end > focusTime;
                    rect(c, sx + 2, y, ex - sx - 4, ROW_HEIGHT - 3, focused ? WHITE : CELL, 4);
                    c.save(); c.clipRect(sx + 8, y, ex - 8, y + ROW_HEIGHT - 3);
                    label(c, pr.title, sx + 14, y + 28, 19, focused ? BACK : WHITE, ex - sx - 28, false);
                    c.restore();
                }
                if (!drew) label(c, "No listings at this time", timeline() + 13, y + 28, 19, MUTED, 1230 - timeline(), false);
            }
            c.restore();
        }

        /**
         * Draws full-screen info over the video: an error banner, then a bottom gradient, the
         * current and next program, and a progress bar. Progress example: a 20:00–21:00 show at
         * 20:15 gives 0.25, so 299 of the bar's 1196 units are BLUE.
         */
        void drawFull(Canvas c) {
            // Show the playback error over the video.
            if (!ready && !lastError.isEmpty()) {
                rect(c, 330, 40, 620, 54, PANEL, 8);
                label(c, message, 350, 75, 20, WHITE, 580, false);
            }
            if (!overlay) return;
            p.setShader(new LinearGradient(0, 390, 0, 720, 0x00101816, 0xf5101816, Shader.TileMode.CLAMP));
            c.drawRect(0, 370, 1280, 720, p); p.setShader(null);
            JSONObject ch = playingChannel(); GuideProgram now = currentProgram(ch), next = nextProgram(ch);
            label(c, "LIVE TV", 28, 37, 19, BLUE, 700, true);
            label(c, clock(now()), 1090, 37, 19, WHITE, 160, false);
            label(c, now == null ? (ch == null ? "Live TV" : ch.optString("name")) : now.title, 42, 535, 29, WHITE, 1170, true);
            label(c, ch == null ? "" : ch.optString("name"), 42, 573, 20, WHITE, 1100, false);
            if (now != null) {
                label(c, clock(now.start) + " — " + clock(now.end), 42, 608, 18, MUTED, 700, false);
                rect(c, 42, 620, 1196, 3, 0xff5a6462, 0);
                float pr = Math.max(0, Math.min(1, (float)(now() - now.start) / (now.end - now.start)));
                rect(c, 42, 620, 1196 * pr, 3, BLUE, 0);
            }
            if (next != null) label(c, "Next · " + clock(next.start) + " · " + next.title, 42, 654, 18, MUTED, 1170, false);
            label(c, "LIVE     ↑ ↓  Change channel     •     Back  TV guide     •     ☰  Options", 42, 686, 18, WHITE, 1170, false);
        }
    }

    long now() { return nowOverride > 0 ? nowOverride : System.currentTimeMillis(); }

    /**
     * Snaps the guide back to the clock when it is following live time, or when the clock has
     * caught up with a browsed future time. For example, focusing a 21:00 program and waiting
     * until 21:00 returns to live mode and resets the window.
     */
    void syncGuideTime() {
        long now = now();
        if (followLiveTime || focusTime <= now) {
            followLiveTime = true; focusTime = now; windowStart = now / 1800000L * 1800000L;
        }
    }

    void followCurrentTime() {
        followLiveTime = true; syncGuideTime();
    }
    /**
     * With no motion target, each zone has a fixed layout: zone 0 puts the guide at 510 with a 220
     * rail, zone 1 at 340 with 72, and zones 2 and 3 at 24 with no rail. Otherwise the animated
     * values from motion are used.
     */
    float gx() { return motion.target < 0 ? (zone == 0 ? 510 : (zone == 1 ? 340 : 24)) : motion.left; }
    float rail() { return motion.target < 0 ? (zone == 0 ? 220 : (zone == 1 ? 72 : 0)) : motion.rail; }
    float timeline() { return gx() + 290; }
    /**
     * Maps a time to an x across two hours, from timeline() to 1256. With gx 24, the timeline
     * starts at 314 and spans 942 units, so one hour after windowStart lands at 785.
     */
    float tx(long time) { return timeline() + (time - windowStart) * (1256 - timeline()) / 7200000f; }
    String id(JSONObject c) { return c.optString("stream_id"); }
    /**
     * A row counts as playing only while the player exists, the id matches and the stream is ready
     * or still loading. After playbackFailed clears tuned, no row is highlighted.
     */
    boolean activeChannel(JSONObject item) {
        return !disposed && preview != null && !tuned.isEmpty()
                && tuned.equals(id(item)) && (ready || loadingVideo.isLoading());
    }

    /**
     * The tunedItem stored at tune time is returned while its id still matches. Otherwise the full
     * item list is scanned, so the channel is found even when the current filter hides it.
     */
    JSONObject playingChannel() {
        if (tuned.isEmpty()) return null;
        if (tunedItem != null && id(tunedItem).equals(tuned)) return tunedItem;
        for (int i = 0; i < a.items.length(); i++) {
            JSONObject item = a.items.optJSONObject(i);
            if (item != null && id(item).equals(tuned)) return item;
        }
        return null;
    }

    GuideProgram currentProgram(JSONObject ch) {
        if (ch == null) return null;
        List<GuideProgram> ps = programs(ch);
        if (ps != null) for (GuideProgram p : ps)
            if (p.start <= now() && p.end > now()) return p;
        return null;
    }

    GuideProgram nextProgram(JSONObject ch) {
        if (ch == null) return null;
        List<GuideProgram> ps = programs(ch); GuideProgram best = null;
        if (ps != null) for (GuideProgram p : ps)
            if (p.start > now() && (best == null || p.start < best.start)) best = p;
        return best;
    }

    /**
     * Switches to All channels with no search so the channel can be found, then selects it in zone
     * 2 and tunes it. If the channel is hidden or not allowed, filter leaves it out and a toast is
     * shown instead.
     */
    void openChannel(String selectedId, boolean watch) {
        if (disposed) return;
        catIndex = 1; query = ""; filter();
        for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(selectedId)) {
            row = i; top = Math.max(0, i - (VISIBLE_ROWS - 1)); zone = 2; refresh();
            tune(watch); return;
        }
        android.widget.Toast.makeText(a,
            "This channel is hidden or unavailable in this profile",
            android.widget.Toast.LENGTH_SHORT).show();
    }
    JSONObject tunedItem;

    /**
     * Finds the nearest channel number above or below the playing one, without wrapping. A
     * channel's number is its "num", or its position plus one. With current 5 and numbers 3, 7 and
     * 9, direction +1 gives 7 and −1 gives 3. At either end nothing changes.
     */
    void changeChannel(int direction) {
        JSONObject current = playingChannel();
        if (current == null || direction == 0) return;
        Set<String> visible = new HashSet<>();
        for (JSONObject item : channels) visible.add(id(item));
        boolean useCategory = visible.contains(tuned);
        // While the tuned channel is in the filtered list, candidates are limited to that list, so
        // channel up and down stay within the current category and search.
        int currentNumber = chrome.number(current), bestNumber = 0;
        JSONObject next = null;
        for (int i = 0; i < a.items.length(); i++) {
            JSONObject item = a.items.optJSONObject(i);
            if (item == null || (useCategory && !visible.contains(id(item)))) continue;
            if (!a.allowed("live", item) || a.channelControls.hidden(item)) continue;
            int number = item.optInt("num") > 0 ? item.optInt("num") : i + 1;
            boolean better = direction > 0 ? number > currentNumber
                && (next == null || number < bestNumber)
                : number < currentNumber && (next == null || number > bestNumber);
            if (better) { next = item; bestNumber = number; }
        }
        if (next == null) return;
        // Retain the active category and search whenever the tuned channel is
        // visible there; otherwise widen the scope to all channels.
        String targetId = id(next);
        if (!useCategory) { catIndex = 1; query = ""; filter(); }
        for (int i = 0; i < channels.size(); i++)
            if (id(channels.get(i)).equals(targetId)) { row = i; tune(true); return; }
    }

    /**
     * The row is clamped to the last channel, so a list that shrank after filtering still returns
     * a valid channel.
     */
    JSONObject selected() { return channels.isEmpty() ? null : channels.get(Math.min(row, channels.size() - 1)); }
    List<GuideProgram> programs(JSONObject ch) { return epg.get(id(ch)); }
    GuideProgram selectedProgram() {
        JSONObject ch = selected(); if (ch == null) return null;
        List<GuideProgram> ps = programs(ch);
        if (ps != null) for (GuideProgram p : ps) if (p.start <= focusTime && p.end > focusTime) return p;
        return null;
    }
    /**
     * Guide times always use the 12-hour "h:mm a" format; only the date header follows the
     * device's 24-hour setting.
     */
    String clock(long time) { return DateFormat.format("h:mm a", time).toString(); }
    String dateTimeHeader() {
        boolean use24 = DateFormat.is24HourFormat(a);
        String pattern = use24 ? "EEE, MMM d · HH:mm" : "EEE, MMM d · h:mm a";
        return DateFormat.format(pattern, now()).toString();
    }

    /**
     * A channel is kept when the profile allows it and neither it nor its group is hidden. It must
     * also pass the virtual-category tests and the real category id, unless the id is empty or
     * starts with "@". Its name must contain the search query, compared case-insensitively under
     * Locale.ROOT.
     */
    void filter() {
        channels.clear();
        Set<String> hidden = a.channelControls.values("hidden"),
                hiddenGroups = a.channelControls.values("hiddenGroups");
        String selectedCategory = catIds.get(catIndex);
        for (int i = 0; i < a.items.length(); i++) {
            JSONObject c = a.items.optJSONObject(i);
            if (c != null && a.allowed("live", c) && !hidden.contains(id(c))
                && !hiddenGroups.contains(c.optString("category_id"))
                && (!selectedCategory.equals("@recent")
                    || a.recentChannels().contains(id(c)))
                && (!selectedCategory.equals("@favorites")
                    || a.favorites.contains(a.key(c)))
                && (selectedCategory.isEmpty() || selectedCategory.startsWith("@")
                    || selectedCategory.equals(c.optString("category_id")))
                && c.optString("name").toLowerCase(Locale.ROOT)
                    .contains(query.toLowerCase(Locale.ROOT))) channels.add(c);
        }
        if (selectedCategory.equals("@recent")) {
            List<String> recent = a.recentChannels();
            // Recently watched keeps the recent list's order, and List.sort is stable, so equal
            // keys keep provider order.
            channels.sort((left, right) -> Integer.compare(recent.indexOf(id(left)),
                recent.indexOf(id(right))));
        }
        if (selectedCategory.equals("@favorites")) {
            List<String> order = a.channelControls.order();
            // Favorites follow the saved order list. Channels not in it get Integer.MAX_VALUE, so
            // they go last in provider order.
            channels.sort(java.util.Comparator.comparingInt(channel -> {
                int prefix = order.indexOf(id(channel));
                return prefix < 0 ? Integer.MAX_VALUE : prefix;
            }));
        }
        // filter always resets to the first row, so callers that want a particular channel find
        // and set row afterwards.
        row = top = 0; refresh();
    }

    /**
     * Puts the selected row mid-page where possible. With 20 channels and row 15, maximumTop is 11
     * and 15 − 4 = 11, so top is 11. With row 2, 2 − 4 is negative and top becomes 0. With an
     * empty list, row becomes 0.
     */
    void centerGuideSelection() {
        row = Math.max(0, Math.min(row, channels.size() - 1));
        int maximumTop = Math.max(0, channels.size() - VISIBLE_ROWS);
        top = Math.max(0, Math.min(row - VISIBLE_ROWS / 2, maximumTop));
    }

    /**
     * Central redraw after any state change. It recenters rows, updates the overlay, moves the
     * video, redraws and requests data for the visible rows. It also writes a content description
     * naming the category, the channel and the current status or favorite action.
     */
    void refresh() {
        if (disposed) return;
        centerGuideSelection();
        if (chrome != null) chrome.update();
        layoutVideo(); canvas.invalidate(); requestVisible();
        setContentDescription("Live TV. " + catNames.get(catIndex) + ". "
            + (selected() == null ? "No channels" : selected().optString("name"))
            + ". " + (zone == 3 ? favoriteAction() : message));
    }

    /**
     * The playing channel is requested first so its guide and logo stay fresh after the user
     * scrolls away. After it come only the nine drawn rows, not the whole list.
     */
    void requestVisible() {
        if (disposed || !a.foreground || !XtreamOptions.enabled(a, "TV")) return;
        JSONObject playing = playingChannel();
        if (playing != null) {
            requestEpg(playing);
            requestLogo(playing);
        }
        for (int i = top; i < Math.min(top + VISIBLE_ROWS, channels.size()); i++) {
            JSONObject ch = channels.get(i); requestEpg(ch); requestLogo(ch);
        }
    }

    void invalidateEpg() { invalidateEpg(true); }

    /**
     * refill=true keeps the current listings on screen while forcing a refetch, because only the
     * fetch times are cleared. refill=false wipes the listings too. The epoch bump makes in-flight
     * answers discard themselves.
     */
    void invalidateEpg(boolean refill) {
        epgEpoch++; epgFetched.clear(); if (!refill) epg.clear(); canvas.invalidate();
        if (refill) requestVisible();
    }

    /**
     * The request goes ahead only when GuideRefreshPolicy says this id is due, no request for it
     * is in flight, and fewer than 16 are pending. Demo mode stores an empty list and finishes at
     * once.
     */
    void requestEpg(JSONObject ch) {
        if (disposed || !a.foreground || !XtreamOptions.enabled(a, "TV")) return;
        String cid = id(ch);
        long rosterAt = a.prefs.getLong("epgInvalidated", 0);
        if (!GuideRefreshPolicy.due(epg.get(cid), epgFetched.getOrDefault(cid, 0L),
            now(), windowStart, rosterAt)
            || pending.contains(cid) || pending.size() >= 16) return;
        pending.add(cid);
        if (a.demo) {
            if (!epg.containsKey(cid)) epg.put(cid, Collections.emptyList());
            epgFetched.put(cid, now());
            pending.remove(cid);
            return;
        }
        // These values are captured on the main thread so the worker and the posted callback can
        // tell whether the guide, its revision, account or window changed while the request ran.
        long requestedWindow = windowStart;
        int expectedEpoch = epgEpoch, expectedFullRevision = a.fullEpg.revision;
        String expectedFullAccount = a.fullEpg.account();
        String account = a.providerCache.scope();
        String url = a.api("get_short_epg") + "&stream_id=" + a.enc(cid) + "&limit=12";
        // Tries sources in order: the full guide (unless XMLTV is turned off), then the prepared
        // guide, used if the full one does not cover the window. If neither covers it, the
        // short-EPG cache or network is used. Any exception leaves an empty, non-authoritative
        // result, which only updates the fetch time.
        workers.execute(() -> {
            List<GuideProgram> result = Collections.emptyList(); boolean authoritative = false;
            try {
                // Stop stale account tasks before they publish to the shared EPG.
                if (disposed || !XtreamOptions.enabled(a, "TV")
                        || !expectedFullAccount.equals(a.fullEpg.account())) throw new IOException("Guide selection changed");
                List<GuideProgram> fullResult = !a.prefs.getBoolean("xmltvEnabled", true) ? Collections.emptyList()
                    : a.fullEpg.read(ch.optString("epg_channel_id"));
                // Coverage is tested from the later of now and the requested window, so a window
                // that has already begun is checked from the current time.
                if (!GuideRefreshPolicy.covers(fullResult, Math.max(System.currentTimeMillis(),
                        requestedWindow)) && a.prepared != null && a.prepared.guideActive()) try {
                    List<GuideProgram> preparedResult = a.prepared.visibleGuide(
                        ch.optString("epg_channel_id"), requestedWindow);
                    if (!preparedResult.isEmpty()) fullResult = preparedResult;
                } catch (Exception ignored) {}
                // The full XMLTV grid is used whenever it covers the window; only
                // otherwise is the (cached) short EPG consulted.
                if (GuideRefreshPolicy.covers(fullResult, Math.max(
                        System.currentTimeMillis(), requestedWindow))) {
                    result = fullResult; authoritative = true;
                }
                else {
                ProviderCache.Entry entry = a.providerCache.readEntry(account,
                    "epg-" + cid, 300_000L);
                JSONObject cached = entry == null ? null : entry.value;
                JSONObject cachedEpg = cached == null ? null : cached.optJSONObject("data");
                // A cached short EPG that the refresh policy considers due is dropped, so the
                // provider is asked again. M3U sources have no short-EPG call and use an empty
                // object.
                if (cachedEpg != null && GuideRefreshPolicy.due(GuideProgram.parse(cachedEpg),
                        cached.optLong("fetched"), System.currentTimeMillis(),
                        requestedWindow, rosterAt)) cachedEpg = null;
                JSONObject epgObject = cachedEpg != null ? cachedEpg :
                    new JSONObject(a.isM3u() ? "{}" : a.get(url));
                // The response is written to the provider cache only if nothing was invalidated
                // meanwhile, so a stale answer cannot overwrite newer data.
                if (cachedEpg == null && !disposed && expectedEpoch == epgEpoch
                    && expectedFullRevision == a.fullEpg.revision
                    && expectedFullAccount.equals(a.fullEpg.account()))
                    a.providerCache.write(account, "epg-" + cid,
                        new JSONObject().put("fetched", System.currentTimeMillis())
                            .put("data", epgObject));
                // With descriptions turned off, each listing's description is removed before
                // parsing.
                if (!a.prefs.getBoolean("epgDescriptions", true)) {
                    JSONArray listings = epgObject.optJSONArray("epg_listings");
                    if (listings != null) for (int i = 0; i < listings.length(); i++)
                        if (listings.optJSONObject(i) != null)
                            listings.optJSONObject(i).remove("description");
                }
                List<GuideProgram> parsed = GuideProgram.parse(epgObject);
                // If the short EPG parses to nothing, any partial full-guide listings are used
                // instead.
                result = parsed.isEmpty() ? fullResult : parsed;
                authoritative = true;
                }
            } catch (Exception ignored) {}
            final List<GuideProgram> finalResult = result; final boolean finalAuthoritative = authoritative;
            handler.post(() -> {
                if (disposed) return;
                pending.remove(cid); if (!XtreamOptions.enabled(a, "TV")) return;
                // Ignore responses invalidated by a guide refresh, window or account change.
                if (expectedEpoch != epgEpoch || expectedFullRevision != a.fullEpg.revision
                    || requestedWindow != windowStart
                    || !expectedFullAccount.equals(a.fullEpg.account())) {
                    requestVisible(); return;
                }
                // An empty authoritative result is stored only when nothing is stored yet, so a
                // failed or empty refetch never erases listings already on screen.
                if (finalAuthoritative && (!finalResult.isEmpty() || !epg.containsKey(cid)))
                    epg.put(cid, finalResult);
                epgFetched.put(cid, now());
                // Only one entry is evicted per publish, which keeps the map at about 256
                // channels.
                if (epg.size() > 256) {
                    String oldest = epg.keySet().iterator().next();
                    epg.remove(oldest);
                    epgFetched.remove(oldest);
                }
                canvas.invalidate();
                if (multiview != null) multiview.refreshBrowserMetadata();
                // Calling requestVisible again lets visible rows that were skipped because the
                // 16-request cap was full start now that a slot is free.
                requestVisible();
            });
        });
    }

    /**
     * A failed load still stores null under the id. containsKey then stops that logo from being
     * retried until the cache is cleared.
     */
    void requestLogo(JSONObject ch) {
        String cid = id(ch), url = ch.optString("stream_icon");
        if (url.isEmpty() || logos.containsKey(cid) || imagePending.contains(cid)
            || imagePending.size() >= 12) return;
        imagePending.add(cid);
        workers.execute(() -> {
            Bitmap bitmap = null;
            // The prepared artwork source is tried first when active. Otherwise the icon is
            // downloaded directly, only over http or https, with 4-second timeouts and a limit of
            // 1000000 bytes.
            if (a.prepared != null && a.prepared.active()) try {
                byte[] res = a.prepared.artwork(url, 160, 160);
                bitmap = BitmapFactory.decodeByteArray(res, 0, res.length);
            } catch (Exception ignored) {}
            if (bitmap == null) try {
                URL origin = new URL(url);
                if (!origin.getProtocol().equals("http") && !origin.getProtocol().equals("https")) throw new IOException();
                HttpURLConnection c = (HttpURLConnection)origin.openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                try (InputStream in = c.getInputStream();
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                    byte[] b = new byte[4096]; int n;
                    while ((n = in.read(b)) > 0) {
                        out.write(b, 0, n); if (out.size() > 1000000) throw new IOException();
                    }
                    byte[] raw = out.toByteArray();
                    // A bounds-only decode reads the size, then the sample size doubles until both
                    // sides fit within 160. A 600×400 image gives 2 (300×200), then 4 (150×100),
                    // so it decodes at a quarter of its size.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                    o.inSampleSize = 1;
                    while (o.outWidth / o.inSampleSize > 160 || o.outHeight / o.inSampleSize > 160) o.inSampleSize *= 2;
                    o.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
                }
                finally { c.disconnect(); }
            } catch (Exception ignored) {}
            Bitmap result = bitmap;
            handler.post(() -> {
                if (disposed) return;
                imagePending.remove(cid);
                // Keep the logo cache bounded.
                if (logos.size() > 256) logos.clear();
                logos.put(cid, result); canvas.invalidate();
                if (chrome != null) chrome.refreshLogos();
                if (multiview != null) multiview.refreshBrowserMetadata();
            });
        });
    }

    /**
     * Grows the preview linearly as the guide moves left. At gx 510 the scale is 0.8125 (390×219),
     * at 340 it is about 0.878, and at 24 it is 1.0 (480×270).
     */
    float previewScale() { return 0.8125f + 0.1875f * Math.max(0, Math.min(1, (510 - gx()) / 486f)); }
    float previewWidth() { return 480f * previewScale(); }
    float previewHeight() { return 270f * previewScale(); }

    /**
     * The video keeps a fixed 480×270 design size scaled to the screen. Its animation uses only
     * scale around the top-left pivot and translation, which avoids relayout on every frame. In
     * full screen it fills the view with no transform.
     */
    void layoutVideo() {
        if (getWidth() == 0) return;
        float sx = getWidth() / 1280f, sy = getHeight() / 720f;
        LayoutParams p = (LayoutParams)video.getLayoutParams();
        int width = full ? getWidth() : Math.round(480 * sx);
        int height = full ? getHeight() : Math.round(270 * sy);
        // Only touch the layout params when they change; the transforms below
        // are applied on every call.
        if (p.width != width || p.height != height
            || p.leftMargin != 0 || p.topMargin != 0) {
            p.width = width; p.height = height; p.leftMargin = p.topMargin = 0;
            video.setLayoutParams(p);
        }
        video.setPivotX(0); video.setPivotY(0);
        float inner = full ? 1f : previewScale();
        video.setScaleX(full ? 1f : inner); video.setScaleY(full ? 1f : inner);
        video.setTranslationX(full ? 0 : gx() * sx);
        video.setTranslationY(full ? 0 : PREVIEW_TOP * sy);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh); layoutVideo();
    }

    /**
     * Can run before the children exist, as in the constructor, so each child is null-checked.
     * Changes are pushed to the loading view, the overlay and Multiview.
     */
    void applyAppearance() {
        BLUE = a.accent;
        BACK = a.theme.background;
        PANEL = a.theme.surface;
        CELL = a.theme.cell;
        setBackgroundColor(BACK);
        if (canvas != null) canvas.invalidate();
        if (loadingVideo != null) {
            loadingVideo.accent = BLUE;
            loadingVideo.invalidate();
        }
        if (chrome != null) chrome.applyAppearance();
        if (multiview != null) multiview.applyAppearance();
    }

    /**
     * Selects the most recent channel under All channels. Tuning is posted to the view's queue, so
     * it runs after the current call returns and only if the guide was not disposed first. Nothing
     * happens if the channel is no longer listed.
     */
    void startLastChannel() {
        List<String> recent = a.recentChannels();
        if (recent.isEmpty()) return;
        String selectedId = recent.get(0);
        catIndex = 1; filter();
        for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(selectedId)) {
            row = i; top = Math.max(0, i - (VISIBLE_ROWS - 1)); zone = 2;
            post(() -> { if (!disposed) tune(true); });
            return;
        }
    }

    void tune() { tune(false); }

    /**
     * App access is checked first, and tuning is retried once access is granted. Locked channels
     * then go through the channel gate. Because both gates can complete later, start checks that
     * the same channel is still selected and still allowed.
     */
    void tune(boolean enterFullscreen) {
        if (a.appAccess != null && !a.appAccess.allowed()) {
            a.appAccess.ensure(() -> { if (!disposed) tune(enterFullscreen); });
            return;
        }
        JSONObject ch = selected(); if (ch == null) return;
        Runnable start = () -> {
            if (disposed || selected() != ch || !a.allowed("live", ch)) return;
            tuneAllowed();
            if (enterFullscreen && preview != null && tuned.equals(id(ch)))
                enterFullScreen();
        };
        if (a.channelControls.locked(ch)) a.channelControls.gate(start);
        else start.run();
    }

    /**
     * Tuning the channel that is already playing goes to full screen instead of restarting the
     * stream. The player and its listeners are created once and reused for every later channel.
     */
    void tuneAllowed() {
        JSONObject ch = selected(); if (ch == null || !XtreamOptions.enabled(a, "TV") || !a.allowed("live", ch)) return; followCurrentTime();
        if (row < top) top = row; if (row >= top + VISIBLE_ROWS) top = row - (VISIBLE_ROWS - 1);
        if (preview != null && tuned.equals(id(ch))) { enterFullScreen(); return; }
        if (preview == null) {
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true).setUserAgent(a.userAgent());
            preview = new ExoPlayer.Builder(a)
                .setRenderersFactory(new DefaultRenderersFactory(a).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(a)
                    .setDataSourceFactory(http))
                .build();
            video.setPlayer(preview);
            listenToPlayback(preview);
        }
        liveUi.close();
        recovery.reset(); formatFallback.reset();
        // When the user prefers transport streams, the first attempt opens ".ts" directly and the
        // m3u8-to-ts fallback is marked as already used.
        lastError = ""; triedTransportStream = XtreamOptions.preferTransportStream(a);
        tuned = id(ch); tunedItem = ch; tunedDirectUrl = ch.optString("direct_url"); tunedName = ch.optString("name"); ready = false;
        message = "Connecting…";
        if (!a.demo) {
            String url = a.host + "/live/" + a.enc(a.username) + "/" + a.enc(a.password) + "/" + a.enc(tuned) + ".m3u8";
        }
        openStream(triedTransportStream ? "ts" : "m3u8"); armAutoFullscreen(); refresh();
    }

    String tunedDirectUrl = "";
    String message = "Select a channel, then press OK to preview";

    /**
     * In the ready state, the loading view stays up until the first frame arrives, and the channel
     * is recorded as recently watched. Idle with an error keeps the error message rather than
     * replacing it.
     */
    void playbackStateChanged(int state) {
        if (disposed) return;
        ready = state == Player.STATE_READY;
        if (ready) {
            checkVideoTracks(preview == null ? null : preview.getCurrentTracks());
            loadingVideo.setLoading(awaitingVideoFrame);
            lastError = ""; a.recordChannel(tuned);
        }
        else if (state == Player.STATE_BUFFERING) loadingVideo.setLoading(true);
        else if (state == Player.STATE_ENDED) {
            loadingVideo.setLoading(false);
            if (a.demo) cancelAutoFullscreen();
        }
        if (state == Player.STATE_IDLE && !lastError.isEmpty()) { refresh(); return; }
        message = state == Player.STATE_BUFFERING ? "Connecting…"
            : (ready ? "OK  Full screen    •    ☰  Channel options" : "Select a channel to watch");
        refresh();
    }

    /**
     * Each callback first checks that this player is still the preview, so late events from a
     * released player are ignored. The first-frame event is mapped to its window's media id, so
     * frames can be matched to the current stream attempt.
     */
    void listenToPlayback(ExoPlayer player) {
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onRenderedFirstFrame(EventTime eventTime, Object output, long ms) {
                if (preview != player || eventTime.windowIndex < 0
                        || eventTime.windowIndex >= eventTime.timeline.getWindowCount())
                    return;
                Timeline.Window window = eventTime.timeline.getWindow(
                    eventTime.windowIndex, new Timeline.Window());
                videoFrameRendered(window.mediaItem.mediaId);
            }
        });
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (preview == player) playbackStateChanged(state);
            }
            @Override public void onTracksChanged(Tracks tracks) {
                if (preview == player) checkVideoTracks(tracks);
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (preview == player) playbackError(error);
            }
            @Override public void onEvents(Player source, Player.Events events) {
                if (preview == player) watchPlayback();
            }
        });
    }

    /**
     * Only a frame whose media id matches the current openStream attempt ends the wait and lets
     * the loading view keep that picture.
     */
    void videoFrameRendered(String mediaId) {
        if (disposed || preview == null || tuned.isEmpty()) return;
        if (!pictureMediaId.equals(mediaId)) return;
        hasVideoPicture = true; awaitingVideoFrame = false;
        loadingVideo.setRetainPicture(true);
        if (ready) loadingVideo.setLoading(false);
    }

    /**
     * Without this, a stream with no selected video track would show the loading view while
     * waiting for a frame that never comes.
     */
    void checkVideoTracks(Tracks tracks) {
        // Without a selected video track, drop the retained picture and stop
        // waiting for a first frame.
        if (tracks == null || tracks.isEmpty() || tracks.isTypeSelected(C.TRACK_TYPE_VIDEO))
            return;
        clearVideoPicture(false);
        if (ready) loadingVideo.setLoading(false);
    }

    void clearVideoPicture() { clearVideoPicture(true); }

    /**
     * With advanceAttempt false, pictureMediaId is kept, so a later frame from the same attempt
     * still counts. With true, it is blanked, so every frame is ignored until the next openStream.
     */
    void clearVideoPicture(boolean advanceAttempt) {
        hasVideoPicture = false;
        awaitingVideoFrame = false;
        if (advanceAttempt) pictureMediaId = "";
        loadingVideo.setRetainPicture(false);
    }

    /**
     * Reconnects and fallbacks run only while the app is in the foreground with access allowed and
     * Multiview closed. The player must still be the preview and still tuned to the channel the
     * retry was made for.
     */
    boolean recoveryActive(ExoPlayer player, String tunedId) {
        return !disposed && a.foreground && (a.appAccess == null || a.appAccess.allowed())
            && multiview == null && preview == player
            && !tunedId.isEmpty() && tunedId.equals(tuned);
    }

    /**
     * Runs on every batch of player events. The format fallback comes first, then a fatal error
     * while no reconnect is pending, then recovery.observe, which may schedule a reconnect and
     * switch the screen to the reconnecting state.
     */
    void watchPlayback() {
        ExoPlayer player = preview; String tunedId = tuned;
        if (player == null) { recovery.cancel(); return; }
        if (formatFallback.observe(player, canFallbackFormat()
                && recoveryActive(player, tunedId), SystemClock.elapsedRealtime())) {
            triedTransportStream = true; recovery.cancel(); formatFallback.reset();
            reconnectPlayback(player, tunedId); return;
        }
        // Handle a fatal error here only when no reconnect is already pending.
        if (player.getPlayerError() != null && player.getPlayWhenReady()
                && recoveryActive(player, tunedId) && recovery.pending == null) {
            playbackError(player.getPlayerError()); return;
        }
        if (a.demo) { recovery.cancel(); return; }
        recovery.observe(player, () -> recoveryActive(player, tunedId),
            () -> reconnectPlayback(player, tunedId));
        if (recovery.pending != null) {
            loadingVideo.setLoading(true);
            message = "Connection interrupted · Reconnecting…"; refresh();
        }
    }

    /**
     * Rechecks that recovery still applies and playback is wanted, then restarts with the current
     * extension, which becomes ts once the fallback has fired.
     */
    void reconnectPlayback(ExoPlayer player, String tunedId) {
        if (!recoveryActive(player, tunedId) || !player.getPlayWhenReady()) return;
        message = "Reconnecting…"; player.stop();
        openStream(triedTransportStream ? "ts" : "m3u8"); refresh();
    }

    /**
     * Three outcomes: one switch to the ts stream for format or 404 errors, a reconnect scheduled
     * by recovery, or giving up through playbackFailed. When recovery does not apply (background,
     * another channel, Multiview), pending retries are dropped and the spinner stops.
     */
    void playbackError(PlaybackException e) {
        // Ignore callbacks that arrive after disposal.
        if (disposed) return;
        ready = false;
        a.lastPlaybackKind = "live";
        a.lastPlaybackProblem = PlaybackHelp.describe(e);
        lastError = "Playback error " + e.errorCode + " (" + e.getErrorCodeName() + ")";
        ExoPlayer player = preview; String failedChannel = tuned;
        if (player != null && recoveryActive(player, failedChannel)
                && player.getPlayWhenReady()) {
            if (canFallbackFormat() && canTryTransportStream(e)) {
                recovery.cancel();
                triedTransportStream = true;
                message = "Trying alternate stream format…"; openStream("ts");
            } else if (!a.demo && recovery.schedule(e,
                    () -> reconnectPlayback(player, failedChannel))) {
                loadingVideo.setLoading(true);
                message = "Connection interrupted · Reconnecting…";
            } else {
                playbackFailed(e);
            }
            refresh();
        } else {
            recovery.cancel();
            loadingVideo.setLoading(false);
        }
    }

    /**
     * Clears tuned, so no row shows as playing and activeChannel is false. It leaves full screen
     * and points the user to the fix-playback setting.
     */
    void playbackFailed(PlaybackException e) {
        a.lastPlaybackKind = "live";
        a.lastPlaybackProblem = PlaybackHelp.describe(e);
        lastError = "Playback error " + e.errorCode + " (" + e.getErrorCodeName() + ")";
        cancelAutoFullscreen();
        recovery.cancel();
        clearVideoPicture();
        loadingVideo.setLoading(false);
        ready = false;
        message = a.lastPlaybackProblem.title + " · Settings → Fix playback"; tuned = "";
        full = false;
        // Detach and reattach the player so the last frame is not kept after stop().
        if (chrome != null) chrome.reset();
        if (preview != null) {
            video.setKeepContentOnPlayerReset(false);
            video.setPlayer(null); preview.stop();
            video.setPlayer(preview); video.setKeepContentOnPlayerReset(true);
        }
        refresh();
    }

    /**
     * The fallback applies only to stream URLs built here from the host and credentials, and only
     * once per tune.
     */
    boolean canFallbackFormat() {
        return !a.demo && !a.isM3u() && tunedDirectUrl.isEmpty() && !triedTransportStream;
    }

    /**
     * Malformed container or manifest errors qualify. Otherwise the first HTTP response-code error
     * in the cause chain decides: a 404 qualifies and any other code does not, without looking
     * deeper.
     */
    static boolean canTryTransportStream(PlaybackException e) {
        if (e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || e.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) {
            return true;
        }
        for (Throwable t = e.getCause(); t != null; t = t.getCause())
            if (t instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException)
                return ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException)t).responseCode == 404;
        return false;
    }

    /**
     * Needs preview to exist; tuneAllowed creates it before the first call. The URL follows the
     * live/user/password/id.extension pattern, unless the channel has a direct_url. Each call gets
     * a new media id and reapplies the live language preferences.
     */
    void openStream(String extension) {
        if (!XtreamOptions.enabled(a, "TV")) return; ready = false;
        awaitingVideoFrame = true;
        pictureMediaId = "live:" + ++streamAttempt;
        loadingVideo.setRetainPicture(hasVideoPicture);
        loadingVideo.setLoading(true);
        String url = a.demo ? "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"
            : a.host + "/live/" + a.enc(a.username) + "/" + a.enc(a.password) + "/" + a.enc(tuned) + "." + extension;
        if (!tunedDirectUrl.isEmpty()) url = tunedDirectUrl;
        preview.setTrackSelectionParameters(PlaybackLanguages.applyLive(a.prefs,
            preview.getTrackSelectionParameters()));
        preview.setMediaItem(new MediaItem.Builder().setUri(url)
            .setMediaId(pictureMediaId).build());
        preview.prepare(); preview.play();
    }

    void showOverlay() {
        overlay = true;
        if (full && chrome != null) chrome.show();
        canvas.invalidate();
    }

    void search() { new GlobalSearch(a).show(); }

    /**
     * Ignored when a menu is already open, or when there is no channel to act on: the playing
     * channel in full screen, or the selected row in the guide.
     */
    void menu() {
        syncGuideTime();
        if (disposed || channelMenu != null || (full ? playingChannel() : selected()) == null) return;
        channelMenu = new ChannelMenu(this); channelMenu.show(); canvas.invalidate();
    }

    void shortSelect() {
        // Listings that are not live ask before tuning.
        syncGuideTime();
        GuideProgram p = selectedProgram();
        // With no listing, or a listing that is on air now, the channel is tuned without asking.
        if (p == null || (p.end > now() && p.start <= now())) { tune(); return; }
        new AlertDialog.Builder(a).setTitle(p.title)
            .setMessage("This listing is not currently live. Watch this channel live?")
            .setPositiveButton("Watch live", (d, w) -> tune()).setNegativeButton("Cancel", null).show();
    }

    void leave(String section) {
        if (section.equals("Recordings")) a.recordings();
        else if (section.equals("Settings")) a.settings();
        else a.switchSection(section);
    }

    /**
     * The saved position is kept per account (host and username), or under a single demo key.
     */
    String positionKey() {
        return "browse:" + (a.demo ? "demo" : a.host + ":" + a.username) + ":tv";
    }

    void savePosition() {
        // Best-effort position cache; failing to save must never interrupt television.
        try { a.prefs.edit().putString(positionKey(), new JSONObject()
            .put("category", catIds.get(catIndex))
            .put("channel", selected() == null ? "" : id(selected()))
            .put("zone", zone).toString()).apply(); } catch (Exception ignored) {}
    }

    /**
     * An unknown saved category falls back to All channels, and a missing channel leaves row 0
     * from filter. zone is clamped to 0–2, so the favorite button is never restored as the focus.
     */
    void restorePosition() {
        // Restore the last category, channel and zone.
        try { JSONObject page = new JSONObject(
            a.prefs.getString(positionKey(), "{}"));
            if (page.length() == 0) return;
            int category = catIds.indexOf(page.optString("category"));
            catIndex = category < 0 ? 1 : category; query = ""; filter();
            for (int i = 0; i < channels.size(); i++) if (id(channels.get(i))
                    .equals(page.optString("channel"))) {
                row = i; top = Math.max(0, i - (VISIBLE_ROWS - 1)); break;
            }
            zone = Math.max(0, Math.min(2, page.optInt("zone", 1))); refresh();
        } catch (Exception ignored) {}
    }

    /**
     * disposed is set after savePosition but before handler callbacks are removed and workers are
     * shut down, so any callback already posted returns at its disposed check. The player is
     * released last.
     */
    void dispose() {
        if (disposed) return;
        clearVideoPicture(); video.setKeepContentOnPlayerReset(false); if (chrome != null) chrome.reset(); if (multiview != null) multiview.close(false); liveUi.close(); cancelAutoFullscreen(); loadingVideo.setLoading(false);
        if (catchup != null) catchup.close(); recovery.reset(); savePosition();
        disposed = true;
        if (channelMenu != null) channelMenu.closeImmediately(); handler.removeCallbacksAndMessages(null); workers.shutdownNow();
        if (preview != null) { video.setPlayer(null); preview.release(); preview = null; }
    }

    // Releases the player but keeps the channel context; OK tunes again.
    void suspend() {
        // Tears down what dispose does, but leaves the handler, workers and disposed flag in place
        // so the guide keeps running. Keep-content is turned back on for the next player.
        clearVideoPicture(); video.setKeepContentOnPlayerReset(false); if (chrome != null) chrome.reset(); if (multiview != null) multiview.close(false); liveUi.close(); cancelAutoFullscreen(); loadingVideo.setLoading(false);
        if (catchup != null) catchup.close(); recovery.reset(); selectHeld = false; handler.removeCallbacks(holdSelect);
        if (channelMenu != null) channelMenu.closeImmediately(); if (preview != null) { video.setPlayer(null); preview.release(); preview = null; }
        video.setKeepContentOnPlayerReset(true);
        tuned = ""; ready = full = false; message = "Press OK to resume watching"; refresh();
    }

    void clearSearch() { if (!query.isEmpty()) { query = ""; filter(); } }

    /**
     * Back is handled in priority order: Multiview, full-screen controls, the channel menu,
     * leaving full screen, then zone 3 to 2, 2 to 1 and 1 to 0. In zone 0 it returns false so the
     * caller can handle it.
     */
    boolean back() {
        if (multiview != null) { multiview.back(); return true; }
        if (full && chrome != null && chrome.back()) return true;
        deferAutoFullscreen();
        selectHeld = false; handler.removeCallbacks(holdSelect); if (channelMenu != null) { channelMenu.dismiss(); return true; }
        if (full) { full = false; syncGuideTime(); if (chrome != null) chrome.reset(); armAutoFullscreen(); refresh(); return true; }
        if (zone == 3) { zone = 2; refresh(); return true; }
        if (zone == 2) { returnToCategories(); return true; }
        if (zone == 1) { zone = 0; refresh(); return true; }
        return false;
    }

    void returnToCategories() {
        clearSearch(); zone = 1; followCurrentTime(); refresh();
    }

    /**
     * Example: at 20:10 with the 20:00–21:00 show focused, right sets focusTime to 21:00:00.001.
     * Left on the live program, or at the current time, returns to the categories instead.
     * Unlisted gaps move in 30-minute steps.
     */
    void moveProgram(int direction) {
        syncGuideTime();
        long fixedNow = now();
        long nowWindowStart = fixedNow / 1800000L * 1800000L;
        GuideProgram current = selectedProgram();
        if (direction < 0 && (focusTime <= fixedNow
                || (current != null && current.start <= fixedNow))) {
            returnToCategories();
            return;
        }
        long target = current == null
            ? focusTime + 1800000L * direction
            : (direction > 0 ? current.end + 1 : current.start - 1);
        // Focus never moves before the current time, even when listings have a
        // gap or no guide. Browsing can move freely into the future.
        focusTime = Math.max(fixedNow, target);
        long oldWindow = windowStart;
        if (focusTime < windowStart) windowStart = Math.max(
            nowWindowStart, focusTime / 1800000L * 1800000L);
        // Focus past the window's end makes it the last half hour. For example, focus at 22:15
        // floors to 22:00, minus 1:30 gives 20:30, so the window runs 20:30–22:30. The window
        // never starts before the current half hour.
        if (focusTime >= windowStart + 7200000) windowStart = focusTime / 1800000L * 1800000L - 5400000;
        windowStart = Math.max(nowWindowStart, windowStart);
        // Listings from the prepared guide are tied to the window they were read for, so they are
        // cleared when the window moves.
        if (oldWindow != windowStart && a.prepared != null
                && a.prepared.guideActive()) {
            epg.clear();
            epgFetched.clear();
        }
        GuideProgram now = selectedProgram();
        // Focus that is back on the live program counts as following live time again, so the tick
        // keeps it on the clock.
        followLiveTime = focusTime <= fixedNow || (now != null
            && now.start <= fixedNow && now.end > fixedNow);
        if (followLiveTime) syncGuideTime();
        refresh();
    }

    void openMultiview() {
        if (multiview != null || disposed) return;
        JSONObject start = playingChannel();
        if (start == null) return;
        // Multiview needs more than one provider connection.
        if (a.providerConnectionLimit > 0 && a.providerConnectionLimit < 2) {
            new AlertDialog.Builder(a).setTitle("Multiview")
                .setMessage("Your provider account allows one connection. Ask your provider for additional connections to watch multiple channels.")
                .setPositiveButton("OK", null).show();
            return;
        }
        // suspend releases the preview player before Multiview starts its own playback.
        suspend(); multiview = new Multiview(this, start);
        addView(multiview, new FrameLayout.LayoutParams(-1, -1)); multiview.start();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (multiview != null) return multiview.dispatchKeyEvent(event);
        if (full && chrome != null) {
            // Open controls get the key first.
            if (chrome.dispatch(event)) return true;
            // While the overlay is shown it receives all keys except back and the
            // transport keys, which go to this view's own key handling.
            if (overlay && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                    && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_REWIND
                    && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                return chrome.dispatchKeyEvent(event);
            // event.dispatch calls this view's onKeyDown and onKeyUp directly for play/pause and
            // seek keys.
            if (overlay && event.getKeyCode() != KeyEvent.KEYCODE_BACK) return event.dispatch(this, getKeyDispatcherState(), this);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every key first brings the guide up to the clock and restarts the two-minute auto-fullscreen
     * timer.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        syncGuideTime(); deferAutoFullscreen();
        if (code == KeyEvent.KEYCODE_BACK) { return super.onKeyDown(code, event); }
        if (code == KeyEvent.KEYCODE_MENU) {
            if (event.getRepeatCount() == 0) menu(); return true;
        }
        // In the guide, Enter only arms the long-press timer. The short select happens in onKeyUp,
        // and repeats are swallowed.
        if (!full && zone == 2 && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
            if (event.getRepeatCount() == 0) {
                selectHeld = true;
                longSelected = false;
                handler.postDelayed(holdSelect, ViewConfiguration.getLongPressTimeout());
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (preview != null) { preview.setPlayWhenReady(!preview.getPlayWhenReady()); if (overlay) showOverlay(); }
            return true;
        }
        // In full screen every key is consumed. Enter toggles the info overlay, up and down change
        // channel, and seek keys report that seeking is unavailable.
        if (full) {
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (overlay) hideOverlay(); else showOverlay();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                    || code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                changeChannel(code == KeyEvent.KEYCODE_DPAD_DOWN
                    || code == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                if (event.getRepeatCount() == 0) liveUi.unavailableSeek();
                return true;
            }
            return true;
        }
        // Zone 3 is the favorite button. Enter toggles it, down and left go back to the grid,
        // right goes back and moves one program ahead, and up does nothing.
        if (zone == 3) {
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getRepeatCount() == 0) toggleFavorite();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT) {
                zone = 2; refresh(); return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                zone = 2; moveProgram(1); return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP) return true;
        }
        // Up on the first row moves to the favorite button instead of moving the row.
        if (zone == 2 && row == 0 && selected() != null && code == KeyEvent.KEYCODE_DPAD_UP) {
            zone = 3; refresh(); return true;
        }
        int move = code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0);
        if (move != 0) {
            if (zone == 0) navIndex = Math.max(0, Math.min(navLabels.length - 1, navIndex + move));
            if (zone == 1) {
                // Moving between categories clears the search and refilters right away, so the
                // list follows the highlight.
                query = ""; catIndex = Math.max(0, Math.min(catNames.size() - 1, catIndex + move)); filter();
            }
            if (zone == 2) {
                row = Math.max(0, Math.min(channels.size() - 1, row + move));
                if (row < top) top = row;
                if (row >= top + VISIBLE_ROWS) top = row - (VISIBLE_ROWS - 1);
            }
            refresh(); return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (zone == 2) moveProgram(-1); else { zone = 0; refresh(); }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (zone < 2) { zone++; refresh(); }
            else {
                // Right from a program that ends at or past the window's end goes to the favorite
                // button. With a 20:00–22:00 window, a show ending at 22:00 moves focus there
                // instead of scrolling.
                GuideProgram current = selectedProgram();
                if (selected() != null && (current != null ? current.end
                        : (focusTime + 1800000L)) >= windowStart + 7200000L) {
                    zone = 3; refresh();
                } else {
                    moveProgram(1);
                }
            }
            return true;
        }
        if (code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_DPAD_CENTER) return super.onKeyDown(code, event);
        // In the sidebar, entry 0 opens search and entry 2 returns to the categories with the
        // search cleared. Every other entry leaves for its section.
        if (zone == 0) {
            if (navIndex == 0) { search(); return true; }
            else if (navIndex == 2) { clearSearch(); zone = 1; }
            else { leave(SidebarLayout.section(navIndex)); return true; }
        }
        else if (zone == 1) { zone = 2; followCurrentTime(); }
        else {
            GuideProgram current = selectedProgram();
            if (current != null && current.end <= now())
                new AlertDialog.Builder(a).setTitle(current.title)
                    .setMessage("This is a past listing. Open the channel menu for available catch-up programs, or watch live.")
                    .setPositiveButton("Watch live", (d, w) -> tune())
                    .setNegativeButton("Cancel", null).show();
            else if (current == null || current.start <= now()) tune();
            else new AlertDialog.Builder(a).setTitle(current.title)
                    .setMessage("This program starts at " + clock(current.start) + ". Watch this channel live instead?")
                    .setPositiveButton("Watch live", (d, w) -> tune()).setNegativeButton("Cancel", null).show();
            return true;
        }
        refresh(); return true;
    }

    String favoriteAction() { return isFavorite() ? "Remove from Favorites" : "Add to Favorites"; }
    boolean isFavorite() { return selected() != null && a.favorites.contains(a.key(selected())); }

    /**
     * Removing a favorite writes the set to preferences here; adding goes through the activity. In
     * the Favorites category the list is rebuilt, and the row stays in place, clamped to the new
     * end.
     */
    void toggleFavorite() {
        JSONObject ch = selected(); if (ch == null) return;
        boolean removing = isFavorite();
        String favoriteKey = a.key(ch);
        if (removing) {
            a.favorites.remove(favoriteKey);
            a.prefs.edit().putStringSet("favorites", new HashSet<>(a.favorites)).apply();
        } else {
            a.favorite(ch);
        }
        int oldRow = row;
        if (catIds.get(catIndex).equals("@favorites")) {
            filter();
            row = Math.min(oldRow, Math.max(0, channels.size() - 1));
            top = Math.max(0, row - (VISIBLE_ROWS - 1));
            if (channels.isEmpty()) zone = 2;
        }
        refresh(); announceForAccessibility(ch.optString("name")
            + (removing ? " removed from Favorites" : " added to Favorites"));
    }

    boolean favoriteHit(float x, float y) { return x >= 1198 && x <= 1254 && y >= 12 && y <= 60; }

    /**
     * Touches are converted to 1280×720 coordinates. A press that starts on the star captures the
     * gesture, and the toggle happens only if the finger lifts inside the star area; a cancel
     * drops it.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (full) return super.onTouchEvent(event);
        float x = event.getX() * 1280 / getWidth(), y = event.getY() * 720 / getHeight();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            favoriteTouch = selected() != null && favoriteHit(x, y);
            if (favoriteTouch) { deferAutoFullscreen(); zone = 3; refresh(); return true; }
        } else if (favoriteTouch) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                favoriteTouch = false;
                if (favoriteHit(x, y)) performClick();
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                favoriteTouch = false;
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override public boolean performClick() { super.performClick(); toggleFavorite(); return true; }

    /**
     * A short press becomes a select only if the long-press timer did not fire and the key was not
     * canceled.
     */
    @Override public boolean onKeyUp(int code, KeyEvent event) {
        if ((code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_DPAD_CENTER)
                || !selectHeld) return super.onKeyUp(code, event);
        handler.removeCallbacks(holdSelect); selectHeld = false;
        if (!longSelected && !event.isCanceled() && !disposed) shortSelect();
        return true;
    }

    void openCatchup(JSONObject ch) { if (catchup == null) catchup = new CatchupTv(this); catchup.open(ch); }

    void hideOverlay() {
        // Keep the overlay while its controls are expanded or a picker is open.
        if (chrome != null && (chrome.expanded || chrome.picker != null)) return;
        overlay = false;
        if (chrome != null) chrome.hide();
        canvas.invalidate();
    }

    /** Expands the playing preview to full screen after a period without input. */
    void armAutoFullscreen() {
        cancelAutoFullscreen();
        if (disposed || full || multiview != null || preview == null || tuned.isEmpty()) return;
        autoFullscreenPending = true;
        autoFullscreenChannel = tuned;
        deferAutoFullscreen();
    }

    /**
     * Any input restarts the full two-minute delay, but only while an expansion is armed.
     */
    void deferAutoFullscreen() {
        handler.removeCallbacks(expandPreview);
        if (autoFullscreenPending && !disposed)
            handler.postDelayed(expandPreview, AUTO_FULLSCREEN_DELAY);
    }

    /**
     * A changed channel, disposal or an existing full screen cancels the expansion. Losing focus,
     * being hidden, an open menu or Multiview skips it silently, and the next defer reschedules
     * it. A stream that is not ready yet is checked again every second.
     */
    void expandPreviewIfReady() {
        if (!autoFullscreenPending) return;
        if (disposed || full || preview == null
                || !tuned.equals(autoFullscreenChannel)) {
            cancelAutoFullscreen();
            return;
        }
        if (!a.foreground || !hasWindowFocus() || !isShown()) return;
        if (channelMenu != null || multiview != null) return;
        if (!ready || !preview.getPlayWhenReady()) {
            handler.postDelayed(expandPreview, 1_000L);
            return;
        }
        enterFullScreen();
    }

    /**
     * Full screen starts with the overlay hidden and focus on this view, so the next keys go to
     * the full-screen handling in onKeyDown.
     */
    void enterFullScreen() {
        cancelAutoFullscreen();
        full = true;
        overlay = false;
        if (chrome != null) chrome.reset();
        requestFocus();
        refresh();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus brings the guide up to the clock and restarts the auto-fullscreen timer.
        // Losing focus stops the timer.
        if (hasFocus) {
            syncGuideTime();
            canvas.invalidate();
            deferAutoFullscreen();
        } else {
            handler.removeCallbacks(expandPreview);
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch activity also postpones automatic fullscreen.
        deferAutoFullscreen();
        return super.dispatchTouchEvent(event);
    }

}
