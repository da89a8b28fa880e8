/*
 * The TV activity that holds the signed-in session, the section on screen and the movie and
 * episode player, and hands work to the many helpers it creates. onCreate reads the active
 * profile's preferences and the stored or built-in config, builds the helpers and shows sign-in. A
 * sign-in, a restored login or a playlist switch leads to startSection, then shell, loadSection
 * and render, which builds the section view. Network work runs through async() on a worker pool,
 * and results come back through ui(). Most of these replies carry a generation ticket and are
 * dropped on return if another load or another account has started since.
 */
package tv.firstwave.player;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV launcher and the base of MobileActivity. It owns the session, the current section view and
 * the movie and episode player; every screen reaches the rest of the program through it.
 */
public class MainActivity extends Activity {
    /**
     * Lets async() take lambdas that throw checked exceptions; async() catches and drops whatever
     * they throw.
     */
    interface Task { void run() throws Exception; }

    // Session. host has no trailing "/"; an empty activePlaylistId means the managed service.
    boolean demo;
    /**
     * migrationHost is the previous server whose saved login restoreLogin may move to host. A
     * non-empty m3uUrl marks an M3U playlist session (see isM3u).
     */
    String host = "", username = "", password = "", activePlaylistId = "", migrationHost = "", m3uUrl = "";
    /**
     * Guide addresses of the active M3U playlist. A playlist refresh replaces them and an account
     * switch clears them.
     */
    List<String> m3uGuides = new ArrayList<>();
    /**
     * config comes from the profile's "config" preference or the built-in default.
     * xtreamAccountInfo is the sanitised user_info of the last accepted sign-in reply.
     */
    JSONObject config = new JSONObject(), xtreamAccountInfo = new JSONObject();
    /**
     * The reply's max_connections, or 0 when the reply has none or no account is active.
     */
    int providerConnectionLimit;
    /**
     * UTC until useAccount reads the zone from a sign-in reply.
     */
    TimeZone archiveTimezone = TimeZone.getTimeZone("UTC");
    /**
     * Raised by loadSection, signIn and prepareAccountSwitch. Background callbacks compare their
     * captured value with it and give up on a mismatch.
     */
    int generation;
    /**
     * True from onCreate until onDestroy. stopPlayback shows the section view again only while it
     * holds.
     */
    boolean alive;
    /**
     * Volatile, so a read on any thread sees the value that onResume or onPause last wrote.
     */
    volatile boolean foreground;

    // Look.
    Appearance.Theme theme;
    /**
     * bg and surface are copied from the theme by applyAppearance. muted stays fixed.
     */
    int accent, bg, surface, muted = 0xFFA9B3B2;
    final SidebarBranding sidebarBranding = new SidebarBranding();

    // Section state.
    String section = "TV", category = "", filter = "";
    /**
     * The current section's categories and items, replaced by each load and by each section
     * switch.
     */
    JSONArray items = new JSONArray(), categories = new JSONArray();
    boolean loading;
    /**
     * Per section, a pair of [categories, items]. The demo fills it through demoCatalog, and an
     * M3U playlist stores its TV pair here.
     */
    final Map<String, JSONArray[]> catalogs = new ConcurrentHashMap<>();
    Map<String, JSONArray[]> homePreview = new HashMap<>();
    String homePreviewScope = "";
    /**
     * Decoded artwork kept across views. ArtworkCache's one-argument constructor uses this map, so
     * posters survive a rebuilt view.
     */
    final Map<String, Bitmap> retainedArtwork = new ConcurrentHashMap<>();
    final Map<String, LinkedHashMap<String, JSONObject>> retainedDetails = new HashMap<>();
    String preparedSection = "";
    /**
     * Ids that render opens once the matching section view exists. Each one is cleared as it is
     * used.
     */
    String pendingMovieId = "", pendingSeriesId = "", pendingChannelId = "";
    /**
     * autoStartPending comes from the startLastChannel preference and is used once by the next
     * render of the guide.
     */
    boolean pendingChannelFullscreen, autoStartPending, openingMyListItem;
    /**
     * Captured by switchSection from the outgoing view and used once by render for the transition.
     */
    Bitmap sectionSnapshot;
    boolean sectionSwitch;

    // Views. Each section view is null unless it is the current one.
    LiveGuide guide;
    /**
     * These fields are cleared only through disposeViews, closeHome and render.
     */
    VodLibrary library;
    LibraryShell libraryShell;
    private HomeScreen home;
    GlobalSearch activeSearch;
    SettingsDrawer settingsDialog;
    LinearLayout root;
    EditText search;
    TextView status;
    EditText user, pass;
    CheckBox remember;
    Button signInButton;
    ImageView loginLogo;

    // Services.
    ExecutorService io;
    Handler main;
    SharedPreferences device, prefs;
    Set<String> favorites = new HashSet<>();
    ViewerProfiles profiles;
    ChannelControls channelControls;
    CredentialStore credentials;
    GuideSourceStore guideSources;
    ProviderCache providerCache;
    CatalogLoader catalogLoader;
    PreparedBrowse prepared;
    LibraryPreparation preparation;
    FullEpg fullEpg;
    PlaybackSleepTimer vodSleep;
    PlaylistManager playlistManager;
    AppAccess appAccess;
    RemoteConfig remoteConfig;

    // The movie and episode player. LiveGuide owns the live one.
    ExoPlayer player;
    PlayerView playerView;
    /**
     * playbackReady turns true at the first STATE_READY of the current title and is reset for each
     * new title.
     */
    boolean playing, playingVod, playbackReady;
    JSONObject playingItem;
    /**
     * Key of the playing item, which names its "resume:" preference.
     */
    String playingKey = "";
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreate. While a title plays it saves progress and posts itself again.
     */
    Runnable progressTick;
    /**
     * The kind and the described error of the last playback failure; they stay set after the
     * player is gone.
     */
    String lastPlaybackKind = "";
    PlaybackHelp.Problem lastPlaybackProblem;
    private VodPlaybackUi vodUi;
    private VodRenderersFactory renderers;
    /**
     * Elapsed-realtime time of the last Back that showed the exit toast.
     */
    private long backPressed;

    /**
     * Order matters here: the profile's preferences come first, then the config they hold, then
     * host and appearance, which reads the config for its accent.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A cached pool, so concurrent async() tasks do not wait behind each other.
        io = Executors.newCachedThreadPool();
        main = new Handler(Looper.getMainLooper());
        // "viewer" holds the device-wide profile data, and prefs holds the active profile's own
        // preferences.
        device = getSharedPreferences("viewer", MODE_PRIVATE);
        profiles = new ViewerProfiles(this, device);
        prefs = profiles.preferences(profiles.active);
        // The built-in config is only a fallback in memory. It is never stored, so a missing
        // "config" key still means that no service policy is known yet.
        try { config = new JSONObject(prefs.getString("config", HitFireConfiguration.DEFAULT_JSON)); }
        catch (JSONException broken) {
            // A stored config that does not parse falls back to the built-in default, in memory
            // only.
            try { config = new JSONObject(HitFireConfiguration.DEFAULT_JSON); } catch (JSONException ignored) {}
        }
        // Empty when the config names no server; signOut and refreshConfig reset host the same
        // way.
        host = config.optString("serverUrl");
        initializePlayerPreferences();
        favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
        sidebarBranding.update(config);
        // Logins and guide sources use separate preference files. Both use DeviceCryptography,
        // whose static key is shared by every instance.
        credentials = new CredentialStore(getSharedPreferences("credentials", MODE_PRIVATE),
                new CredentialStore.DeviceCryptography());
        guideSources = new GuideSourceStore(getSharedPreferences("guide_sources", MODE_PRIVATE),
                new CredentialStore.DeviceCryptography());
        channelControls = new ChannelControls(this);
        providerCache = new ProviderCache(this);
        catalogLoader = new CatalogLoader(this);
        prepared = new PreparedBrowse(this);
        preparation = new LibraryPreparation(this);
        fullEpg = new FullEpg(this);
        // The sleep timer only pauses the player; the title stays loaded and can resume.
        vodSleep = new PlaybackSleepTimer(() -> { if (player != null) player.pause(); });
        // Saves the resume point every 10 s while a title plays.
        progressTick = () -> {
            // Skipped for live playback and when no player exists.
            savePlaybackProgress();
            if (playing && player != null) progressHandler.postDelayed(progressTick, 10_000);
        };
        playlistManager = new PlaylistManager(this);
        appAccess = new AppAccess(this);
        remoteConfig = new RemoteConfig(this);
        // Set before login(), so code reached from sign-in sees the activity as alive.
        alive = true;
        // Builds the sign-in screen first. The remote config, the recording schedule and a
        // reminder intent are handled after it.
        login();
        remoteConfig.start();
        new RecordingSchedule(this).reconcile();
        // Does nothing until someone is signed in; startSection asks again after sign-in.
        openReminders(getIntent());
    }

    @Override protected void onResume() {
        super.onResume();
        // Set before the helpers resume, so they see the activity as in front.
        foreground = true;
        remoteConfig.foreground(); appAccess.foreground(); fullEpg.foreground();
        ProgramReminders.start(this);
    }

    @Override protected void onPause() {
        foreground = false;
        // Each helper that runs while the app is in front is told to pause its work, and the
        // resume point is saved before the activity pauses.
        remoteConfig.background(); appAccess.background(); fullEpg.background();
        preparation.background();
        ProgramReminders.stop(this);
        savePlaybackProgress();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Cleared first, so a stopPlayback reached during teardown shows no view.
        alive = false;
        disposeViews();
        progressHandler.removeCallbacksAndMessages(null);
        if (vodUi != null) { vodUi.close(); vodUi = null; }
        if (player != null) { player.release(); player = null; }
        catalogLoader.close(); preparation.close(); fullEpg.close(); vodSleep.cancel();
        // shutdown lets running tasks finish. Later async() calls are rejected, and async()
        // catches that.
        io.shutdown();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored, so a later startSection that calls openReminders(getIntent()) still sees the
        // extra.
        setIntent(intent);
        openReminders(intent);
    }

    /** A reminder notification opens My list on its reminders tab, once someone is signed in (startSection() asks again). */
    void openReminders(Intent intent) {
        // The && binds tighter than ||, so the intent is ignored when there is no demo and no
        // username yet.
        if (intent == null || !intent.getBooleanExtra("openReminders", false) || !demo && username.isEmpty()) return;
        // Removing the extra makes the intent open My list only once.
        intent.removeExtra("openReminders");
        if (playing) stopPlayback();
        // A shell goes up first; loadSection then renders Favorites directly without loading a
        // catalogue.
        section = "Favorites"; shell(); loadSection();
        if (libraryShell instanceof MyListScreen) ((MyListScreen) libraryShell).chooseTab(1);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the voice-search request (92) with a result is used, and only while a search screen
        // is open.
        if (request != 92 || result != RESULT_OK || data == null || activeSearch == null) return;
        ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // The recogniser lists its results most likely first, so the first one becomes the query.
        if (words != null && !words.isEmpty()) activeSearch.voiceResult(words.get(0));
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPip, configuration);
        // The playback controls change their layout when picture-in-picture starts or ends.
        if (vodUi != null) vodUi.pipChanged(inPip);
    }

    /** While a title plays, its controls see every key first, down and up. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the controls consume never reaches the views below.
        if (playing && vodUi != null && vodUi.dispatch(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        // During playback, Back goes to the controls first; when they do not handle it, playback
        // ends.
        if (playing && vodUi != null) { if (!vodUi.back()) stopPlayback(); return; }
        // Back goes to the guide, then the library, then Home, then the access screen; the first
        // one that handles it stops the rest.
        if (guide != null && guide.back() || library != null && library.back()
                || home != null && home.back() || appAccess.back()) return;
        // With confirmExit on, a second Back within two seconds leaves.
        if (prefs.getBoolean("confirmExit", true) && SystemClock.elapsedRealtime() - backPressed > 2000) {
            // Example: Back at 0 s shows the toast, and Back again at 1.5 s leaves. Back at 2.5 s
            // instead shows the toast again and restarts the window.
            backPressed = SystemClock.elapsedRealtime();
            toast("Press Back again to exit");
            return;
        }
        super.onBackPressed();
    }

    // UI helpers.

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    TextView text(String value, int sp, int color) { return PlayerDesign.label(this, value, sp, color); }

    Button button(String label, Runnable action) { return PlayerDesign.action(this, label, action); }

    /**
     * A solid fill with 8 dp corners, scaled for the screen density.
     */
    Drawable shape(int color) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        fill.setCornerRadius(dp(8));
        return fill;
    }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Loads a logo or background in the background. Data URIs are decoded like the sidebar logos;
     * other values are fetched over http(s). The view is tagged so a late image never lands on a
     * view since given another one.
     */
    void setImage(ImageView view, String source) {
        // A missing source leaves the view and its tag as they are.
        if (source == null || source.isEmpty()) return;
        // The tag is set before the work starts, and the check on the main thread compares it with
        // the source.
        view.setTag(source);
        async(() -> {
            Bitmap image;
            // Data URIs are decoded within 1920×1080.
            if (source.startsWith("data:")) image = SidebarBranding.decode(source, 1920, 1080);
            else {
                // open() throws on a non-200 reply; async() drops the exception and the view keeps
                // its old image.
                HttpURLConnection connection = open(source);
                try (InputStream input = connection.getInputStream()) { image = BitmapFactory.decodeStream(input); }
                finally { connection.disconnect(); }
            }
            // A stream that is not an image decodes to null and changes nothing.
            if (image != null) ui(() -> { if (source.equals(view.getTag())) view.setImageBitmap(image); });
        });
    }

    void hint(String value) {
        // status exists only on the sign-in screen; the library shell shows the same text as its
        // notice.
        if (status != null) status.setText(value);
        if (libraryShell != null) { libraryShell.notice = value; libraryShell.invalidate(); }
    }

    // Threading.

    void ui(Runnable action) { main.post(action); }

    /** Runs on the worker pool; a failure is dropped, so callers report their own errors. */
    void async(Task task) {
        // The outer catch covers a pool that is already shut down, where execute refuses new work.
        try { io.execute(() -> { try { task.run(); } catch (Exception ignored) {} }); }
        catch (Exception closed) {}
    }

    // Network.

    String enc(String value) {
        // URLEncoder writes a space as "+", which is changed to "%20". Example: "a b" becomes
        // "a%20b". A literal plus is already encoded as "%2B", so the replace leaves it intact.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (IOException impossible) { throw new IllegalStateException(impossible); }
    }

    String api(String action) {
        // Username and password are encoded; action is appended as the caller gives it.
        return host + "/player_api.php?username=" + enc(username) + "&password=" + enc(password) + "&action=" + action;
    }

    /** Opens a GET with the player's User-Agent and bounded timeouts; anything but 200 throws. */
    HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", userAgent());
        // getResponseCode sends the request, so connection failures also surface as an exception
        // from here.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    /**
     * Reads the whole body and decodes it as UTF-8; the connection is closed in every case.
     */
    String get(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) body.write(chunk, 0, read);
            return body.toString("UTF-8");
        } finally { connection.disconnect(); }
    }

    /** Catalogues are parsed as they stream in; only a top-level array is accepted. */
    JSONArray getCatalog(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream()) {
            // The value is parsed straight from the stream, with 32,000,000 passed to
            // StreamingJson.read as its limit.
            Object value = StreamingJson.read(input, 32_000_000);
            if (!(value instanceof JSONArray)) throw new IOException("Catalog is not a list");
            return (JSONArray) value;
        } finally { connection.disconnect(); }
    }

    M3uPlaylist downloadM3u(String url) throws Exception { return M3uPlaylist.download(url, userAgent()); }

    /**
     * The playlist's own User-Agent and the general one are both passed to
     * PlayerUserAgent.resolve, which picks the header value.
     */
    String userAgent() {
        return PlayerUserAgent.resolve(prefs.getString("playlistUserAgent", ""), prefs.getString("userAgent", ""));
    }

    /**
     * The platform's low-RAM flag for the device.
     */
    boolean constrainedMemory() { return ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice(); }

    // Navigation.

    /** A new root column becomes the content view as it is, unwrapped. */
    void base() {
        // The old views are disposed before the new content view replaces them.
        disposeViews();
        root = column();
        root.setBackgroundColor(bg);
        setContentView(root);
    }

    /** The section view on screen, if any. */
    View current() {
        // Only one of these is set at a time; the order only decides which one counts first.
        return guide != null ? guide : library != null ? library : home != null ? home : libraryShell;
    }

    /** Positions are saved by each view's dispose. */
    void disposeViews() {
        // Each dispose runs before its field is cleared, so each view can save its position.
        closeHome();
        if (guide != null) { guide.dispose(); guide = null; }
        if (library != null) { library.dispose(); library = null; }
        if (libraryShell != null) { libraryShell.dispose(); libraryShell = null; }
    }

    /** The placeholder shown while a section loads. It never loads anything itself. */
    void shell() {
        disposeViews();
        // Cleared, so hint() stops writing into the sign-in screen's status text.
        status = null;
        libraryShell = new LibraryShell(this);
        show(libraryShell);
    }

    void loadingShell() { shell(); hint("Loading " + section + "…"); }

    void show(View view) {
        // A view that still has a parent cannot become the content view, so it is detached first.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        setContentView(view);
        view.requestFocus();
    }

    /**
     * Ends the loading state and shows the message in place of the section.
     */
    private void notice(String value) { loading = false; hint(value); }

    void loadSection() {
        // Home and My list are built from stored data and need no catalogue.
        if (section.equals("Home") || section.equals("Favorites")) { render(); return; }
        // Each gate that defers re-runs the whole load when it completes, so later gates are
        // checked again.
        if (!demo && !appAccess.allowed()) { appAccess.ensure(() -> { shell(); loadSection(); }); return; }
        if (!prefs.getBoolean("playlistEnabled", true)) { notice("Your playlist is turned off. Turn it on in Settings."); return; }
        if (!XtreamOptions.enabled(this, section)) { notice("This content is disabled in your provider settings."); return; }
        // Provider libraries may wait for preparation first; demo and M3U sessions skip it.
        if (!demo && !isM3u() && preparation.beforeLibrary(() -> { shell(); loadSection(); })) return;
        // Demo and M3U content comes only from the catalogs map. An M3U session stores only TV, so
        // Movies and Shows show empty lists.
        if (demo || isM3u()) {
            if (demo) catalogs.computeIfAbsent(section, MainActivity::demoCatalog);
            JSONArray[] cached = catalogs.get(section);
            categories = cached == null ? new JSONArray() : cached[0];
            items = cached == null ? new JSONArray() : cached[1];
            render();
            if (demo) hint("Preview entries · no provider content included");
            return;
        }
        // Each load bumps generation, so a reply for an older load or another section is dropped.
        final String requested = section;
        final int ticket = ++generation;
        loading = true;
        hint("Loading " + section + "…");
        // With prepared browsing, TV takes its whole catalogue. Other sections get only their
        // categories, from a one-entry page, and an empty items list.
        if (prepared.active()) {
            async(() -> {
                JSONArray[] result;
                try {
                    result = requested.equals("TV") ? prepared.tvCatalog() : new JSONArray[]{
                            prepared.catalog(requested, new JSONObject().put("offset", 0).put("limit", 1)).getJSONArray("categories"),
                            new JSONArray()};
                } catch (Exception failed) {
                    // The full catalogue takes over for this session.
                    ui(() -> { if (ticket == generation && requested.equals(section)) { prepared.failed(); loadSection(); } });
                    return;
                }
                ui(() -> {
                    if (ticket != generation || !requested.equals(section)) return;
                    // Records which section was last served from prepared browsing.
                    if (!requested.equals("TV")) preparedSection = requested;
                    categories = result[0]; items = result[1]; render();
                });
            });
            return;
        }
        // ready may arrive more than once, for example from the disk copy and then the download.
        catalogLoader.load(section, new CatalogLoader.Callback() {
            public void ready(JSONArray[] result) {
                if (ticket != generation || !requested.equals(section)) return;
                // A later delivery, such as the download after the disk copy, keeps the view on screen.
                categories = result[0]; items = result[1];
                // With a guide or library already up, only the items are re-filtered, so the
                // selection survives.
                if (guide != null || library != null) renderItems(); else render();
            }
            public void failed() {
                if (ticket != generation || !requested.equals(section)) return;
                // With nothing loaded yet, the failure replaces the section with a retry message.
                if (items.length() == 0) { notice("Could not load library. Check your connection and choose Retry."); return; }
                // A failed refresh keeps whatever items are already shown.
                if (guide == null && library == null) render();
                toast("Showing saved library. Refresh could not finish.");
            }
        });
        // Started after load, for the section just requested.
        catalogLoader.warm(section);
    }

    /** Built-in rows for the demo, so it runs without a provider. */
    static JSONArray[] demoCatalog(String section) {
        // One category, "1", named Featured. The TV, Movies and other sections get five, six and
        // four titles.
        JSONArray categories = new JSONArray(), items = new JSONArray();
        try {
            categories.put(new JSONObject().put("category_id", "1").put("category_name", "Featured"));
            String[] names = section.equals("TV") ? new String[]{"World window", "The outdoors", "Studio sessions", "City stories", "The quiet hour"}
                    : section.equals("Movies") ? new String[]{"Across the valley", "The long way home", "After the rain", "Open horizons", "A place to begin", "Night garden"}
                    : new String[]{"Wild places", "Made by hand", "Along the coast", "Extraordinary everyday"};
            for (int index = 0; index < names.length; index++) {
                // stream_id and series_id are both the position plus one; for example, "After the
                // rain", the third movie, gets id 3.
                items.put(new JSONObject().put("name", names[index]).put("stream_id", index + 1)
                        .put("series_id", index + 1).put("category_id", "1").put("container_extension", "mp4"));
            }
        } catch (JSONException ignored) {}
        return new JSONArray[]{categories, items};
    }

    /** Builds the current section's view from items and categories, synchronously. */
    void render() {
        // Called with items and categories already in place; any older view is disposed before the
        // new one is built.
        loading = false;
        disposeViews();
        View view;
        if (section.equals("TV")) view = guide = new LiveGuide(this);
        else if (section.equals("Movies") || section.equals("Shows")) view = library = new VodLibrary(this);
        else if (section.equals("Favorites")) view = libraryShell = new MyListScreen(this);
        else { view = home = new HomeScreen(this); home.load(); }
        // A snapshot exists only after switchSection, so a plain reload shows the view without the
        // transition.
        if (sectionSwitch && sectionSnapshot != null) {
            SectionTransition transition = new SectionTransition(this, view, sectionSnapshot);
            setContentView(transition);
            view.requestFocus();
            transition.start();
        } else show(view);
        // Both are cleared, so the next render shows its view directly.
        sectionSwitch = false;
        sectionSnapshot = null;
        if (guide != null) {
            if (!pendingChannelId.isEmpty()) {
                // The pending id is cleared before openChannel runs, so a render started from
                // inside it cannot open the channel a second time.
                String id = pendingChannelId; boolean full = pendingChannelFullscreen;
                pendingChannelId = ""; pendingChannelFullscreen = false;
                guide.openChannel(id, full);
            } else if (autoStartPending) { autoStartPending = false; guide.startLastChannel(); }
        }
        // A prepared library leaves the pending ids untouched.
        if (library != null && !library.prepared) {
            String id = library.series ? pendingSeriesId : pendingMovieId;
            pendingSeriesId = ""; pendingMovieId = "";
            if (!id.isEmpty()) openDetails(library, id);
        }
    }

    /** Selects a title in the full list and opens its details, as search results do. */
    void openDetails(VodLibrary library, String id) {
        // Clears the query and takes category index 1, so the title can be found among all
        // entries.
        library.query = ""; library.categoryIndex = 1; library.filter();
        for (int i = 0; i < library.entries.size(); i++) if (library.id(library.entries.get(i)).equals(id)) {
            // first is the start of the title's row. With 5 columns, index 12 gives first = 10.
            library.index = i; library.zone = 2; library.first = (i / library.columns()) * library.columns();
            library.selectionChanged(); library.openDetails(); return;
        }
    }

    /** Re-filters the view on screen; its category, selection and open details stay. */
    void renderItems() {
        // Saving and then restoring the position re-applies the filter to the new items.
        if (guide != null) { guide.savePosition(); guide.restorePosition(); }
        if (library != null) { library.savePosition(); library.restorePosition(); }
        if (libraryShell != null) libraryShell.invalidate();
    }

    void switchSection(String next) {
        // Captured before shell() disposes the outgoing view.
        sectionSnapshot = SectionTransition.capture(current());
        sectionSwitch = true;
        section = next;
        // Cleared, so the new section never shows the old section's items while it loads.
        items = new JSONArray(); categories = new JSONArray();
        shell();
        loadSection();
    }

    void closeHome() { if (home != null) { home.dispose(); home = null; } }

    /** Opens a Home, search or My list item in its section; "Continue watching" plays a movie. */
    void openHomeItem(JSONObject item, boolean resume) {
        // The kind comes from _kind, or from the current section when that is missing.
        String kind = kind(item);
        if (kind.equals("live")) {
            // The channel opens in full screen once the guide has rendered.
            pendingChannelId = item.optString("stream_id"); pendingChannelFullscreen = true; switchSection("TV");
        } else if (kind.equals("series")) {
            pendingSeriesId = item.optString("series_id"); switchSection("Shows");
        } else if (resume) play(item, true);
        else { pendingMovieId = item.optString("stream_id"); switchSection("Movies"); }
    }

    /**
     * details, options and episodes all open the item in its section without resuming.
     */
    void details(JSONObject item) { openHomeItem(item, false); }

    void options(JSONObject item) { details(item); }

    void episodes(JSONObject series) { openHomeItem(series, false); }

    /**
     * The same drawer field holds either the settings or the recordings drawer, whichever opened
     * last.
     */
    void settings() { settingsDialog = new SettingsDrawer(this); settingsDialog.show(); }

    void recordings() { settingsDialog = new SettingsDrawer(this, true); settingsDialog.show(); }

    // Playback.

    void play(JSONObject item, boolean vod) {
        // Content rules come before the access check, so a refused title never asks for access.
        if (!allowPlayback(item)) return;
        // Once access is granted, the same play call runs again.
        if (!demo && !appAccess.allowed()) { appAccess.ensure(() -> play(item, vod)); return; }
        if (vod) playAuthorized(item, true); else openLiveChannel(item);
    }

    boolean allowPlayback(JSONObject item) {
        String kind = kind(item);
        // The first failing rule gives the message. A live channel is also refused when channel
        // controls hide it.
        String refusal = !prefs.getBoolean("playlistEnabled", true) ? "Turn on your playlist in Settings to watch."
                : !XtreamOptions.includes(this, kind) ? "This content is disabled in your provider settings."
                : !allowed(kind, item) || kind.equals("live") && channelControls.hidden(item)
                ? "This title is not available in this profile." : null;
        if (refusal != null) toast(refusal);
        return refusal == null;
    }

    /** Plays a movie, an episode, a catch-up programme or a recording over the section. */
    void playAuthorized(JSONObject item, boolean vod) {
        // Releasing the earlier player also saves that title's resume point.
        if (player != null) releasePlayer();
        playingItem = item; playing = true; playingVod = vod; playingKey = key(item); playbackReady = false;
        renderers = new VodRenderersFactory(this);
        // Redirects between http and https are followed, and each request carries the player's
        // User-Agent.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent()).setAllowCrossProtocolRedirects(true);
        player = new ExoPlayer.Builder(this, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(30_000).build();
        // The profile's language preferences go into the player's track selection.
        player.setTrackSelectionParameters(PlaybackLanguages.apply(prefs, player.getTrackSelectionParameters()));
        playerView = (PlayerView) getLayoutInflater().inflate(R.layout.vod_player, null);
        playerView.setPlayer(player);
        ((TextView) playerView.findViewById(R.id.media_title)).setText(item.optString("name"));
        applyPlaybackPreferences();
        vodUi = new VodPlaybackUi(this, player, playerView, renderers);
        show(playerView);
        // The listener compares player with this instance, so events from a player replaced since
        // then are ignored.
        ExoPlayer active = player;
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (player != active) return;
                // Set only while this title is the current one.
                if (state == Player.STATE_READY) playbackReady = true;
                if (state != Player.STATE_ENDED) return;
                // The player stops first: the next-episode prompt waits until nothing plays.
                stopPlayback();
                // Only items carrying _seriesKey, which are episodes, tell the library that they
                // ended.
                if (item.has("_seriesKey") && library != null) library.episodeEnded(item);
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (player != active) return;
                lastPlaybackKind = kind(item);
                lastPlaybackProblem = PlaybackHelp.describe(error);
                // Retry prepares the same player again, but only while it is still the current
                // one; the other choice stops playback.
                PlaybackHelp.show(MainActivity.this, lastPlaybackProblem,
                        () -> { if (player == active) { player.prepare(); player.play(); } }, MainActivity.this::stopPlayback);
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(VodActions.address(this, item, true))));
        // A title with no saved point starts at 0, and a _restart item always starts at 0.
        if (!item.optBoolean("_restart")) player.seekTo(prefs.getLong("resume:" + playingKey, 0));
        player.prepare();
        player.play();
        // Removing the tick before posting it keeps a single chain of 10-second saves.
        progressHandler.removeCallbacks(progressTick);
        progressHandler.postDelayed(progressTick, 10_000);
    }

    /** Saves the resume point, then lets go of the controls and the player. */
    private void releasePlayer() {
        // The tick stops before the final save, so it cannot run against a released player.
        progressHandler.removeCallbacks(progressTick);
        savePlaybackProgress();
        if (vodUi != null) { vodUi.close(); vodUi = null; }
        // The view lets go of the player before the player is released.
        if (player != null) { playerView.setPlayer(null); player.release(); player = null; }
        playerView = null;
        playing = false;
    }

    void stopPlayback() {
        releasePlayer();
        // Returns to the section view that stayed in its field during playback.
        View view = current();
        if (alive && view != null) show(view);
        // Lets the library refresh after playback, for example to show new progress.
        if (library != null) library.returned();
    }

    /** The guide tunes live channels, so an M3U channel is found again by its id. */
    void openLiveChannel(JSONObject item) {
        // Any movie that is playing stops before the channel opens.
        if (playing) stopPlayback();
        String id = item.optString("stream_id");
        // With the guide on screen the channel opens in place; otherwise it waits for the TV
        // section to render.
        if (guide != null) { guide.openChannel(id, true); return; }
        pendingChannelId = id; pendingChannelFullscreen = true;
        switchSection("TV");
    }

    /** Only movies and episodes keep a resume point. */
    void savePlaybackProgress() {
        // Live playback keeps no resume point.
        if (player == null || !playingVod) return;
        // Position, duration and whether the title ended go to PlaybackProgress.save.
        PlaybackProgress.save(prefs, playingKey, player.getCurrentPosition(), player.getDuration(),
                player.getPlaybackState() == Player.STATE_ENDED);
    }

    /** Picture modes are 0 fit, 3 fill and 4 zoom. */
    void applyPlaybackPreferences() {
        // Movies and live TV each have their own preference; each is applied only where its view
        // exists.
        if (playerView != null) playerView.setResizeMode(prefs.getInt("pictureMode", 0));
        if (guide != null) guide.video.setResizeMode(prefs.getInt("livePictureMode", 0));
    }

    /** Runs at start and after a profile's preferences are swapped in. */
    void initializePlayerPreferences() {
        // Appearance first, then picture mode; each acts only on the views that exist.
        applyAppearance();
        applyPlaybackPreferences();
    }

    // Accounts.

    void login() {
        // The sign-in screen replaces every section view.
        disposeViews();
        // The standalone screen is shown only when it is both chosen and enabled.
        if (appAccess.standaloneSelected() && appAccess.standaloneEnabled()) LoginUi.standalone(this);
        else LoginUi.build(this);
    }

    /** Signs in with the login saved for this host, or moves one saved for the previous host. */
    void restoreLogin() {
        JSONObject saved;
        // A saved record that cannot be decrypted is treated as no saved login.
        try { saved = credentials.load(host); } catch (Exception unreadable) { saved = null; }
        if (saved != null) {
            username = saved.optString("user"); password = saved.optString("password");
            // A saved login always belongs to the managed service, so the playlist id is cleared.
            activePlaylistId = ""; demo = false;
            startSection();
            refreshAccount();
            return;
        }
        // Without a previous host there is nothing to move.
        if (migrationHost.isEmpty()) return;
        String oldHost = migrationHost, newHost = host;
        JSONObject old;
        try { old = credentials.load(oldHost); } catch (Exception unreadable) { return; }
        if (old == null) return;
        String name = old.optString("user"), secret = old.optString("password");
        // Captured without raising generation; any later load, sign-in or switch makes this reply
        // stale.
        int ticket = generation;
        async(() -> {
            // The old name and secret are checked against the new host before anything moves.
            JSONObject response = new JSONObject(get(XtreamParameters.address(newHost, name, secret)));
            // A refused login simply leaves the old record in place.
            if (!accepted(response)) return;
            ui(() -> {
                // The move goes ahead only if the account, host and previous host are all still
                // the same.
                if (ticket != generation || !newHost.equals(host) || !oldHost.equals(migrationHost)) return;
                String previousUser = username, previousPlaylist = activePlaylistId;
                username = name; activePlaylistId = "";
                // Options, profiles, guide sources and the saved login are moved in this order. A
                // throw restores the previous user and playlist id and stops the move there.
                try {
                    XtreamOptions.copy(this, oldHost, newHost, name);
                    if (!profiles.migrate(oldHost, newHost, name)) throw new IOException();
                    guideSources.copy(oldHost + ":" + name, newHost + ":" + name);
                    credentials.save(newHost, name, secret);
                } catch (Exception abort) { username = previousUser; activePlaylistId = previousPlaylist; return; }
                // The recordings, config and new session follow only after the saved login is in
                // place.
                new RecordingSchedule(this).migrate(oldHost, newHost, RecordingStore.owner(this));
                remoteConfig.save(config);
                migrationHost = "";
                password = secret; demo = false;
                // Favorites are read again, since the profile data was just moved.
                favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
                useAccount(response);
                startSection();
            });
        });
    }

    /** auth must be exactly 1; a missing status counts as Active. */
    static boolean accepted(JSONObject response) {
        // Example: user_info {"auth":1} passes, and {"auth":1,"status":"Expired"} fails. The
        // status check ignores case.
        JSONObject account = response.optJSONObject("user_info");
        return account != null && account.optInt("auth") == 1
                && "Active".equalsIgnoreCase(account.optString("status", "Active"));
    }

    /** Keeps the sign-in reply's account details, connection limit and archive time zone. */
    void useAccount(JSONObject response) {
        // The connection limit and archive time zone come from the same reply.
        xtreamAccountInfo = XtreamParameters.sanitizeInfo(response.optJSONObject("user_info"));
        providerConnectionLimit = xtreamAccountInfo.optInt("max_connections", 0);
        archiveTimezone = CatchupTv.timezone(response);
    }

    private void refreshAccount() {
        // Captured first, so a reply for an account that has since changed is ignored.
        String server = host, name = username, secret = password;
        async(() -> {
            JSONObject response = new JSONObject(get(XtreamParameters.address(server, name, secret)));
            // Applied only for a managed-service session, where activePlaylistId is empty.
            ui(() -> { if (server.equals(host) && name.equals(username) && activePlaylistId.isEmpty()) useAccount(response); });
        });
    }

    void signIn() {
        // Only the username is trimmed; the password is kept as typed.
        String name = user == null ? "" : user.getText().toString().trim();
        String secret = pass == null ? "" : pass.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) { hint("Enter your username and password."); return; }
        // The checkbox is read now, before the asynchronous steps.
        boolean keep = remember != null && remember.isChecked();
        appAccess.ensure(() -> {
            String server = host;
            // Raising generation makes any older sign-in reply stale.
            int ticket = ++generation;
            hint("Signing in…");
            async(() -> {
                JSONObject response;
                // An unreachable service gets its own message, apart from a refused login.
                try { response = new JSONObject(get(XtreamParameters.address(server, name, secret))); }
                catch (Exception unreachable) {
                    ui(() -> { if (ticket == generation) hint("Could not reach your service. Check your connection and try again."); });
                    return;
                }
                ui(() -> {
                    // A reply is ignored once a newer attempt started or the host changed.
                    if (ticket != generation || !server.equals(host)) return;
                    if (!accepted(response)) { hint("Sign-in failed. Check your username and password."); return; }
                    username = name; password = secret; activePlaylistId = ""; demo = false;
                    useAccount(response);
                    // The session starts even when the login cannot be saved.
                    if (keep) {
                        try { credentials.save(host, name, secret); }
                        catch (Exception unsaved) { toast("Your login could not be saved securely."); }
                    }
                    startSection();
                });
            });
        });
    }

    /** Opens Home or Live TV after sign-in, as the General settings choose. */
    void startSection() {
        // Home when startOnHome is set, otherwise Live TV; startLastChannel is used by the first
        // guide render.
        section = prefs.getBoolean("startOnHome", false) ? "Home" : "TV";
        autoStartPending = prefs.getBoolean("startLastChannel", false);
        shell();
        loadSection();
        // The guide update runs when epgOnStart is set, which is the default.
        if (prefs.getBoolean("epgOnStart", true)) fullEpg.update(true);
        openReminders(getIntent());
    }

    /** Removes the remembered login and returns to the sign-in screen. */
    void signOut() {
        // Recordings of the current owner are forgotten before the login data goes.
        new RecordingSchedule(this).forgetOwner(RecordingStore.owner(this));
        try {
            // A managed login is cleared from the credential store; a playlist is removed from the
            // playlist store.
            if (activePlaylistId.isEmpty()) credentials.clear(); else playlistManager.store.remove(activePlaylistId);
        } catch (Exception unsaved) { toast("Could not remove saved login"); }
        // Runs before the fields reset, so it still works on the old session's state.
        prepareAccountSwitch();
        username = ""; password = ""; activePlaylistId = ""; demo = false;
        // Returns to the config's server, which may differ from a playlist's host.
        host = config.optString("serverUrl");
        login();
        // On the standalone screen no hint is shown.
        if (!appAccess.standaloneSelected()) hint(host.isEmpty() ? "Choose Add your own provider to get started." : "Ready to sign in.");
    }

    void refreshConfig() {
        // A new server from the config may have a saved login, or one to move.
        host = config.optString("serverUrl");
        restoreLogin();
    }

    /** Stops everything that belongs to the current account before another one takes over. */
    void prepareAccountSwitch() {
        // Playback stops and views close before the session state resets.
        if (playing) stopPlayback();
        disposeViews();
        preparation.cancel(); catalogLoader.reset(); catalogs.clear(); preparedSection = "";
        // In-flight replies for the old account now fail their ticket check.
        generation++;
        items = new JSONArray(); categories = new JSONArray();
        homePreview = new HashMap<>(); homePreviewScope = "";
        m3uUrl = ""; m3uGuides = new ArrayList<>();
        xtreamAccountInfo = new JSONObject(); providerConnectionLimit = 0;
        pendingMovieId = ""; pendingSeriesId = ""; pendingChannelId = "";
        pendingChannelFullscreen = false; autoStartPending = false;
        section = "TV";
    }

    /**
     * The playlist's host and credentials become the session, then the start section loads.
     */
    void activatePlaylist(JSONObject account, String id) {
        prepareAccountSwitch();
        activePlaylistId = id;
        host = account.optString("host"); username = account.optString("user"); password = account.optString("password");
        demo = false;
        startSection();
    }

    /** The account scope "m3u:<id>:playlist" is the key the playlist's guide is saved under. */
    void activateM3u(JSONObject account, String id, M3uPlaylist parsed) {
        prepareAccountSwitch();
        activePlaylistId = id;
        host = "m3u:" + id; username = "playlist"; password = ""; demo = false;
        m3uUrl = account.optString("url");
        m3uGuides = new ArrayList<>(parsed.guides);
        // Stored before startSection, so loadSection finds the playlist's channels in catalogs.
        catalogs.put("TV", new JSONArray[]{parsed.categories, parsed.channels});
        startSection();
    }

    /** Saves first; if that throws, the session stays as it was. */
    void applyXtreamAccount(String name, String secret, XtreamOptions.State options, JSONObject account) throws Exception {
        // XtreamAccountUpdate.persist saves the new login and options.
        XtreamAccountUpdate.persist(this, name, secret, options);
        username = name; password = secret;
        xtreamAccountInfo = account;
        providerConnectionLimit = account.optInt("max_connections", 0);
        // Cached catalogues of the old credentials are dropped before the reload.
        catalogLoader.reset(); catalogs.clear();
        shell(); loadSection();
    }

    /**
     * The config and the standalone choice together decide this.
     */
    boolean managedOnly() { return AppAccess.effectiveManagedOnly(config, appAccess.standaloneSelected()); }

    boolean isM3u() { return !m3uUrl.isEmpty(); }

    void refreshPlaylists() {
        if (isM3u()) {
            // The ticket makes a download that finishes after an account switch do nothing.
            String url = m3uUrl; int ticket = generation;
            async(() -> {
                // A failed download throws inside async() and leaves the playlist as it was.
                M3uPlaylist parsed = downloadM3u(url);
                ui(() -> {
                    if (ticket != generation) return;
                    m3uGuides = new ArrayList<>(parsed.guides);
                    catalogs.put("TV", new JSONArray[]{parsed.categories, parsed.channels});
                    shell(); loadSection();
                });
            });
        } else {
            // Every provider section is invalidated, not only the current one.
            for (String name : new String[]{"TV", "Movies", "Shows"}) catalogLoader.invalidate(name);
            if (prepared.active()) prepared.invalidatePages();
            shell(); loadSection();
        }
        // The guide is refreshed too when epgOnPlaylist is set, which is the default.
        if (prefs.getBoolean("epgOnPlaylist", true)) fullEpg.update(true);
    }

    // Data keys.

    String account() { return demo ? "demo" : host + ":" + username; }

    /**
     * An explicit _kind wins; otherwise TV means live, Shows means series, and anything else vod.
     */
    String kind(JSONObject item) {
        String kind = item.optString("_kind");
        if (!kind.isEmpty()) return kind;
        return section.equals("TV") ? "live" : section.equals("Shows") ? "series" : "vod";
    }

    /** A show is keyed by series_id; channels, movies and episodes by stream_id. */
    String key(JSONObject item) {
        String kind = kind(item);
        // Episodes are keyed by stream_id even when they carry the series kind.
        boolean episode = item.has("_seriesKey") || item.has("_episode");
        // Example: account "h:u" with movie stream_id 7 gives "h:u:vod:7", and a show with
        // series_id 3 gives "h:u:series:3".
        return account() + ":" + kind + ":" + item.optString(kind.equals("series") && !episode ? "series_id" : "stream_id");
    }

    /** Profile rules only; safe on worker threads. */
    boolean allowed(String kind, JSONObject item) { return profiles.allowed(kind, item); }

    void favorite(JSONObject item) {
        String key = key(item);
        try {
            // A copy stored with its _kind, so it opens in the right section later.
            String stored = new JSONObject(item.toString()).put("_kind", kind(item)).toString();
            favorites.add(key);
            // A new set is stored, so the preference is never handed the live set.
            prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).putString("favorite_item:" + key, stored).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Channel history is kept per account.
     */
    String historyKey() { return "recent:" + account(); }

    /** Recently watched channel ids, newest first. */
    List<String> recentChannels() {
        List<String> result = new ArrayList<>();
        try {
            // An unreadable list gives as many ids as were read before the error.
            JSONArray stored = new JSONArray(prefs.getString(historyKey(), "[]"));
            for (int i = 0; i < stored.length(); i++) result.add(stored.getString(i));
        } catch (JSONException ignored) {}
        return result;
    }

    /** Moves the channel to the front and keeps the last 30. */
    void recordChannel(String id) {
        if (id == null || id.isEmpty()) return;
        List<String> recent = recentChannels();
        // Example: [a, b, c] with b recorded becomes [b, a, c].
        recent.remove(id);
        recent.add(0, id);
        while (recent.size() > 30) recent.remove(recent.size() - 1);
        prefs.edit().putString(historyKey(), new JSONArray(recent).toString()).apply();
    }

    // Appearance.

    /** Theme and highlight are per profile. */
    void applyAppearance() {
        // Both come from the profile's preferences, so a profile swap changes them.
        theme = Appearance.theme(prefs);
        // If the accent cannot be read, the default accent is used.
        try { accent = Appearance.accent(prefs, config); } catch (Exception unreadable) { accent = Appearance.defaultAccent(config); }
        // Background and surface are taken from the theme directly, not passed through its tint.
        bg = theme.background;
        surface = theme.surface;
        // Open views and the player controls pick up the new colours.
        if (guide != null) guide.applyAppearance();
        if (library != null) library.applyAppearance();
        if (vodUi != null) vodUi.applyAppearance();
        if (libraryShell instanceof MyListScreen) ((MyListScreen) libraryShell).applyAppearance();
        View view = current();
        if (view != null) view.invalidate();
    }

    void refreshSidebarBranding() {
        // update reports whether the config changed the branding; otherwise nothing is redrawn.
        if (!sidebarBranding.update(config)) return;
        View view = current();
        if (view != null) view.invalidate();
        // The guide's canvas is redrawn as well as the view.
        if (guide != null) guide.canvas.invalidate();
    }

    // Backup.

    /** Android 9 and older write to Downloads only with the storage permission. */
    private boolean storageMissing() {
        // Newer Android, or a granted permission, needs no request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return false;
        // Asks for the permission (request 93) and returns true, so the caller stops; the user has
        // to try again.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 93);
        return true;
    }

    void exportBackup() {
        if (storageMissing()) return;
        try {
            // The device export is written as JSON indented by two spaces, in UTF-8.
            BackupFiles.save(this, BackupRestore.exportDevice(profiles, account()).toString(2).getBytes(StandardCharsets.UTF_8));
            toast("Backup saved to Downloads");
        } catch (Exception failed) { toast("The backup could not be saved"); }
    }

    void importBackup() {
        if (storageMissing()) return;
        BackupRestore.DevicePlan plan;
        try {
            Uri latest = BackupFiles.latest(this);
            if (latest == null) { toast("No backup was found in Downloads"); return; }
            try (InputStream input = BackupFiles.open(this, latest)) {
                // The newest backup in Downloads is read and planned against the current profiles
                // and account.
                plan = BackupRestore.prepareDevice(BackupRestore.read(input), profiles, account());
            }
        } catch (Exception unreadable) { toast("The backup could not be read"); return; }
        // Nothing changes until the user confirms; the dialog shows how many settings apply and
        // how many are ignored.
        new AlertDialog.Builder(this).setTitle("Restore backup?")
                .setMessage(plan.values() + " settings will be restored, " + plan.ignored() + " ignored.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Restore", (dialog, which) -> {
                    if (!plan.apply(profiles)) { toast("The backup could not be restored"); return; }
                    // Profiles cache the active one, so the restored state is read again.
                    profiles = new ViewerProfiles(this, device);
                    // The active profile's preferences are read again from the new profiles
                    // object.
                    prefs = profiles.preferences(profiles.active);
                    initializePlayerPreferences();
                    // Channel controls and favorites are rebuilt from the restored data.
                    channelControls = new ChannelControls(this);
                    favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet()));
                    // The section reloads, so the restored settings show.
                    shell(); loadSection();
                    toast("Backup restored");
                }).show();
    }
}
