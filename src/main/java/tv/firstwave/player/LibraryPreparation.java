/*
 * Runs an opt-in, per-account library preparation pass and the dialogs around it. When the library
 * is about to open, it asks once whether to prepare. Once the user agrees, a background worker
 * warms the first page of each catalog section, builds and caches a home preview, fetches up to 12
 * artwork images and probes the TV guide. Status strings are posted back to the main thread and
 * shown in a progress dialog whose buttons hand control to the caller's continuation. Each run
 * holds a ticket taken from epoch, and cancelWork bumps epoch so that stale worker steps stop and
 * their posted updates are dropped.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryPreparation {
    /**
     * Six hours, which is 21,600,000 ms; a completed preparation younger than this is reused
     * without a new run.
     */
    static final long REFRESH_MS = 6L * 60L * 60L * 1000L;
    /**
     * Row labels for the states array: rows 0–2 are filled from the first three entries of
     * CatalogLoader.SECTIONS, row 3 by the home and artwork phase, and row 4 by the guide phase.
     */
    static final String[] LABELS = {
            "Channels", "Movies", "Shows", "Home and artwork", "TV guide"
    };

    final MainActivity activity;
    final ExecutorService worker = CatalogLoader.pool(1);
    final Handler ui = new Handler(Looper.getMainLooper());
    AlertDialog dialog;
    TextView progress;
    /**
     * Caller's continuation, run at most once by continueWatching and then cleared.
     */
    Runnable proceed;
    /**
     * One status string per LABELS entry, written only on the main thread through state().
     */
    String[] states;
    /**
     * Account key that beforeLibrary has already decided for; cancel resets it to empty so the
     * next call decides again.
     */
    String entered = "";
    /**
     * Generation counter: start increments it and captures the value as the run's ticket, and
     * cancelWork increments it to invalidate that ticket.
     */
    volatile int epoch;
    volatile boolean running;
    volatile boolean closed;

    LibraryPreparation(MainActivity owner) {
        activity = owner;
    }

    /**
     * Account key in the form host:username; every preference key below is scoped by it, so each
     * provider login keeps its own choice and timestamps.
     */
    String account() { return activity.host + ":" + activity.username; }

    String choiceKey() { return "libraryPreparationChoice:" + account(); }

    String completedKey() { return "libraryPreparedAt:" + account(); }

    /**
     * Returns true when this class has taken over navigation and will run ready later from a
     * dialog; false means the caller should continue at once.
     */
    boolean beforeLibrary(Runnable ready) {
        if (closed || activity.demo || activity.isM3u() || activity.prepared == null
                || !activity.prepared.available()
                || !activity.prefs.getBoolean("playlistEnabled", true)) return false;
        // A repeat call for the same account only claims navigation while a dialog with a pending
        // continuation is still showing.
        if (entered.equals(account())) return dialog != null && dialog.isShowing() && proceed != null;
        entered = account();
        // With no saved choice, prepared browsing stays disabled until the user answers; child
        // profiles never see the prompt and load normally.
        if (!activity.prefs.contains(choiceKey())) {
            activity.prepared.setEnabled(false);
            if (activity.profiles.child()) return false;
            showChoice(ready);
            return true;
        }
        if (!activity.prefs.getBoolean(choiceKey(), false)) return false;
        activity.prepared.setEnabled(true);
        long last = activity.prefs.getLong(completedKey(), 0L);
        long age = System.currentTimeMillis() - last;
        // The age >= 0 test ignores timestamps in the future. Example: a preparation finished 2 h
        // ago gives age 7,200,000 < 21,600,000, so nothing runs; one from 7 h ago starts a silent
        // background refresh.
        if (last > 0L && age >= 0 && age < REFRESH_MS) return false;
        start(last == 0L, ready);
        // Only a first-ever preparation (no timestamp) shows progress and blocks the caller;
        // refreshes run in the background while the caller proceeds.
        return last == 0L;
    }

    void showChoice(Runnable ready) {
        proceed = ready;
        String owner = account();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Prepare your library?")
                .setMessage("Prepare your channels, movies, shows and guide before you browse. Save a small preview on this device for your next visit.\n\nSidekick\u2019s server receives your provider address and login over HTTPS. The login is held temporarily in memory; prepared listings and artwork are cached privately. Video plays directly from your provider.\n\nChoose Prepare library if your provider allows this access. You can start watching while preparation continues.")
                .setPositiveButton("Prepare library", (d, which) -> {
                    dialog = null;
                    // If the signed-in account changed while the prompt was open, the click is
                    // ignored: no choice is stored and ready is not run.
                    if (!owner.equals(account())) return;
                    activity.prefs.edit().putBoolean(choiceKey(), true).apply();
                    activity.prepared.setEnabled(true);
                    start(true, ready);
                })
                .setNegativeButton("Use normal loading",
                        (d, which) -> normal(ready))
                .setOnCancelListener(d -> normal(ready)).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Stores the opt-out, stops any run and marks the account as decided, so beforeLibrary will
     * not prompt again; then hands control to ready.
     */
    void normal(Runnable ready) {
        activity.prefs.edit().putBoolean(choiceKey(), false).apply();
        activity.prepared.setEnabled(false);
        cancel();
        entered = account();
        ready.run();
    }

    /**
     * Builds the settings section. At most one of the three main actions is offered: show progress
     * while running, re-run when opted in, or prompt when available but not chosen.
     */
    void settings(SettingsDrawer drawer) {
        drawer.title("Library preparation");
        drawer.note("Prepare your library after sign-in, then reuse saved pages and artwork. Old data refreshes in the background while you use Sidekick.");
        drawer.note(activity.prepared.optedIn()
                ? "Enabled for this provider. Video playback stays direct."
                : "Normal loading is enabled for this provider.");
        String status = activity.prefs.getString("libraryPreparationStatus:"
                + account(), "");
        if (!status.isEmpty()) drawer.note(status);
        if (running) {
            drawer.action("Show preparation progress", () -> {
                drawer.dismiss();
                // Null continuation: closing this progress dialog just dismisses it.
                showProgress(null);
            });
        } else if (activity.prepared.optedIn()) {
            drawer.action("Prepare library now", () -> {
                drawer.dismiss();
                start(true, () -> { });
            });
        } else if (activity.prepared.available()) {
            drawer.action("Prepare library", () -> {
                drawer.dismiss();
                showChoice(() -> {
                    activity.shell();
                    activity.loadSection();
                });
            });
        }
        // Opting out from settings also clears loaded catalogs and preparedSection before
        // reloading, so no prepared data remains on screen.
        if (activity.prepared.optedIn()) drawer.action("Use normal loading", () -> {
            drawer.dismiss();
            normal(() -> {
                activity.catalogLoader.reset();
                activity.catalogs.clear();
                activity.preparedSection = "";
                activity.shell();
                activity.loadSection();
            });
        });
        drawer.focus();
    }

    /**
     * While a run is active, this only reopens the progress view. Otherwise it snapshots account,
     * profile and prefs so the worker can detect that any of them changed.
     */
    void start(boolean progressVisible, Runnable ready) {
        if (running)
        {
            if (progressVisible) showProgress(ready);
            return;
        }
        final int ticket = ++epoch;
        final String owner = account();
        final String profile = activity.profiles.active;
        final SharedPreferences prefs = activity.prefs;
        running = true;
        states = new String[] { "Waiting", "Waiting", "Waiting", "Waiting", "Waiting" };
        if (progressVisible) showProgress(ready);
        worker.execute(() -> run(ticket, owner, profile, prefs));
    }

    /**
     * A run stays valid only while the instance is open, its ticket is current, the same account
     * and profile are active, preparation is still opted in and the thread is not interrupted.
     */
    boolean valid(int ticket, String owner, String profile) {
        return !closed && ticket == epoch && owner.equals(account())
                && profile.equals(activity.profiles.active)
                && activity.prepared.optedIn()
                && !Thread.currentThread().isInterrupted();
    }

    interface Request { void run() throws Exception; }

    interface Clock {
        long now();
        void pause() throws InterruptedException;
    }

    /**
     * Retries request while it throws PreparedBrowse.Preparing, pausing between tries; other
     * exceptions propagate. The deadline is checked before and after each pause, so no attempt
     * starts past it. Example: a 20,000 ms budget with one-second pauses allows about 20 attempts
     * before returning false.
     */
    static boolean awaitReady(Request request, Clock clock, long budgetMs)
            throws Exception {
        long deadline = clock.now() + budgetMs;
        while (true) {
            try {
                request.run();
                return true;
            } catch (PreparedBrowse.Preparing preparing) {
                if (clock.now() >= deadline) return false;
                clock.pause();
                if (clock.now() >= deadline) return false;
            }
        }
    }

    /**
     * Real clock for awaitReady; pause checks validity before sleeping one second, so a cancelled
     * run stops within one pause.
     */
    Clock clock(int ticket, String owner, String profile) {
        return new Clock() {
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public void pause() throws InterruptedException {
                if (!valid(ticket, owner, profile)) throw new InterruptedException();
                Thread.sleep(1000);
            }
        };
    }

    void check(int ticket, String owner, String profile)
            throws InterruptedException {
        if (!valid(ticket, owner, profile)) throw new InterruptedException();
    }

    /**
     * Posts to the main thread and drops the update if a newer run or close happened, so an old
     * run cannot overwrite a fresh states array.
     */
    void state(int ticket, int index, String value) {
        ui.post(() -> {
            if (ticket != epoch || closed) return;
            states[index] = value;
            renderProgress();
        });
    }

    /**
     * Worker body with three phases in order: content sections, home preview with artwork, then
     * guide. Every InterruptedException from check or pause ends the run through the outer catch.
     */
    void run(int ticket, String owner, String profile, SharedPreferences prefs) {
        boolean contentReady = true;
        boolean guideReady = false;
        Map<String, JSONArray[]> previews = new HashMap<>();
        try {
            for (int index = 0; index < 3; index++) {
                check(ticket, owner, profile);
                String section = CatalogLoader.SECTIONS[index];
                if (!XtreamOptions.enabled(activity, section)) {
                    state(ticket, index, "Not included");
                    continue;
                }
                state(ticket, index, "Preparing…");
                boolean ready = false;
                try {
                    // Probes with a one-item page until the server stops reporting that it is
                    // still preparing, or 20 s pass.
                    ready = awaitReady(() -> {
                        check(ticket, owner, profile);
                        activity.prepared.freshPage(section, new JSONObject().put("limit", 1));
                    }, clock(ticket, owner, profile), 20_000);
                    if (ready && !section.equals("TV")) {
                        // Requests the first full page with the user's saved sort and grouping;
                        // sort is clamped to 0..4, defaulting to 0 for Shows and 2 for Movies, so
                        // a stored 7 becomes 4 and -1 becomes 0.
                        JSONObject first = new JSONObject()
                                .put("offset", 0).put("limit", VodLibrary.PAGE_SIZE)
                                .put("sort", Math.max(0, Math.min(4,
                                        prefs.getInt(section.equals("Shows")
                                                        ? "showsSort"
                                                        : "moviesSort",
                                                section.equals("Shows") ? 0 : 2))))
                                .put("query", "")
                                .put("group", prefs.getBoolean(
                                        section.equals("Shows")
                                                ? "groupShows"
                                                : "groupMovies", false));
                        activity.prepared.freshPage(section, first);
                    }
                } catch (InterruptedException cancelled) {
                    // Cancellation is rethrown to the outer handler; any other failure leaves
                    // ready false, and the row reads as normal loading.
                    throw cancelled;
                } catch (Exception ignored) {
                }
                check(ticket, owner, profile);
                // Any included section that is not ready makes the whole run incomplete; sections
                // that are not included do not count.
                contentReady &= ready;
                state(ticket, index, ready ? "Ready" : "Normal loading available");
            }

            state(ticket, 3, "Preparing…");
            try {
                for (String section : CatalogLoader.SECTIONS) {
                    check(ticket, owner, profile);
                    if (!XtreamOptions.enabled(activity, section)) continue;
                    previews.put(section, activity.prepared.home(section));
                }
                check(ticket, owner, profile);
                List<HomeCatalog.Lane> lanes = HomeCatalog.build(owner, previews, prefs,
                        activity::allowed);
                Map<String, JSONArray[]> laneSnapshot = HomeCatalog.snapshot(lanes);
                // The encoded lane snapshot is cached per account and profile.
                activity.providerCache.write(owner, "home-preview:" + profile,
                        HomeCatalog.encode(laneSnapshot));
                // Shared activity fields are assigned only on the main thread and only if the run
                // is still valid.
                ui.post(() -> {
                    if (!valid(ticket, owner, profile)) return;
                    activity.homePreview = laneSnapshot;
                    activity.homePreviewScope = owner + "|" + profile;
                });
                LinkedHashSet<String> artworkUrls = new LinkedHashSet<>();
                // Prefers stream_icon, falls back to cover; the LinkedHashSet removes duplicates,
                // keeps lane order and stops at 12 distinct URLs.
                for (HomeCatalog.Lane lane : lanes) for (HomeCatalog.Card card : lane.cards) {
                    String url = card.item.optString("stream_icon",
                            card.item.optString("cover", ""));
                    if (!url.isEmpty() && artworkUrls.size() < 12) artworkUrls.add(url);
                }
                int warmed = 0;
                for (String url : artworkUrls) {
                    check(ticket, owner, profile);
                    try {
                        // Each image is fetched and decoded at 384×384; a failure skips that image
                        // only, and the counter counts images checked, not images that succeeded.
                        byte[] bytes = activity.prepared.artwork(url, 384, 384);
                        Bitmap bitmap = ArtworkCache.decode(bytes, 384, 384);
                        if (bitmap != null) ui.post(() -> {
                            if (valid(ticket, owner, profile)) {
                                activity.retainedArtwork.put(
                                        ArtworkCache.key(url, 384, 384), bitmap);
                            }
                        });
                    } catch (Exception ignored) {
                    }
                    state(ticket, 3, "Home ready · " + (++warmed)
                            + " / " + artworkUrls.size() + " artwork checked");
                }
                state(ticket, 3, "Ready");
            } catch (InterruptedException cancelled) {
                throw cancelled;
            } catch (Exception ignored) {
                // Any non-cancellation failure in the home phase leaves the preview to load during
                // browsing and does not affect completeness.
                state(ticket, 3, "Loads as you browse");
            }
            check(ticket, owner, profile);
            if (XtreamOptions.enabled(activity, "TV")
                    && activity.prepared.guideActive()) {
                state(ticket, 4, "Preparing…");
                try {
                    boolean[] found = new boolean[] { false };
                    // The lambda cannot assign a local, so a one-element array carries the result.
                    // The guide counts as ready only if a query from one hour ago to 24 hours
                    // ahead succeeds within 10 s and returns entries.
                    guideReady = awaitReady(() -> {
                        check(ticket, owner, profile);
                        found[0] = !activity.prepared.guide("",
                                System.currentTimeMillis() - 60 * 60_000L,
                                System.currentTimeMillis()
                                        + 24 * 60 * 60_000L).isEmpty();
                    }, clock(ticket, owner, profile), 10_000) && found[0];
                } catch (InterruptedException cancelled) {
                    throw cancelled;
                } catch (Exception ignored) {
                }
                state(ticket, 4, guideReady ? "Ready"
                        : "Existing guide remains available");
            } else {
                state(ticket, 4, XtreamOptions.enabled(activity, "TV")
                        ? "Using current guide settings" : "Not included");
            }
            check(ticket, owner, profile);
            // Final copies for the posted lambda.
            boolean complete = contentReady;
            boolean guideComplete = guideReady;
            ui.post(() -> {
                if (!valid(ticket, owner, profile)) return;
                running = false;
                // The timestamp is saved only when all content sections are ready, so a partial
                // run is repeated on the next beforeLibrary; the status note is saved either way.
                if (complete) prefs.edit().putLong(
                        "libraryPreparedAt:" + owner, System.currentTimeMillis()).apply();
                prefs.edit().putString("libraryPreparationStatus:" + owner,
                    complete ? (guideComplete
                            ? "Library and guide prepared."
                            : "Library prepared. Existing guide remains available.")
                        : "Preparation partially complete. Normal loading remains available.")
                        .apply();
                renderProgress();
                // Relabels the open dialog's buttons; their listeners stay the same, so both still
                // continue into the caller's flow.
                if (dialog != null) {
                    dialog.setTitle(complete ? "Your library is ready"
                            : "Ready to start watching");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setText(R.string.preparation_start_watching);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setText(R.string.preparation_close);
                }
            });
        } catch (InterruptedException cancelled) {
            // Cancelled: clear the running flag only if no newer run has started.
            ui.post(() -> {
                if (ticket == epoch) running = false;
            });
        }
    }

    void showProgress(Runnable ready) {
        // Does nothing while any dialog is showing, including the choice prompt, in which case
        // proceed is not replaced.
        if (dialog != null && dialog.isShowing()) return;
        proceed = ready;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = activity.dp(24);
        panel.setPadding(padding, padding, padding, padding);
        progress = new TextView(activity);
        progress.setTextSize(18);
        progress.setTextColor(0xFFE8EDED);
        panel.addView(progress);
        renderProgress();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Preparing your library")
                .setView(panel)
                .setPositiveButton("Start watching",
                        (d, which) -> continueWatching())
                .setNegativeButton("Stop preparing", (d, which) -> {
                    // Stopping cancels only a live run, then continues the same way as Start
                    // watching.
                    if (running) cancelWork();
                    continueWatching();
                })
                .setOnCancelListener(d -> continueWatching()).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    void renderProgress() {
        // Nothing to draw until both a progress view and a states array exist.
        if (progress == null || states == null) return;
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < LABELS.length; index++) {
            if (index > 0) text.append("\n\n");
            text.append(LABELS[index]).append("  ·  ").append(states[index]);
        }
        text.append(running ? "\n\nYou can start watching while preparation continues."
                : "\n\nSaved data will be reused on your next visit.");
        progress.setText(text);
    }

    /**
     * Clears all dialog state before running the continuation, so it runs at most once, and a
     * re-entrant call finds no stale dialog.
     */
    void continueWatching() {
        Runnable next = proceed;
        proceed = null;
        dialog = null;
        progress = null;
        if (next != null) next.run();
    }

    /**
     * Stops a live run but keeps any dialog open, relabelled as paused with its progress as it
     * stands.
     */
    void background() {
        if (!running) return;
        cancelWork();
        if (dialog != null) {
            dialog.setTitle("Preparation paused");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setText(R.string.preparation_start_watching);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setText(R.string.preparation_close);
            renderProgress();
        }
    }

    /**
     * Bumping epoch invalidates the current ticket; the worker notices at its next check or pause,
     * and its queued state posts are discarded.
     */
    void cancelWork() {
        epoch++;
        running = false;
    }

    /**
     * Also resets entered so that the next beforeLibrary call evaluates the account afresh.
     */
    void cancel() {
        cancelWork();
        if (dialog != null) dialog.dismiss();
        dialog = null;
        progress = null;
        proceed = null;
        entered = "";
    }

    /**
     * Setting closed makes beforeLibrary return false and valid fail from now on; shutdownNow
     * interrupts the worker, and pending main-thread posts are removed.
     */
    void close() {
        closed = true;
        cancel();
        worker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }
}
