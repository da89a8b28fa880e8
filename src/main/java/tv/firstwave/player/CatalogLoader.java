/*
 * Loads each section's category list and item list, taking them from the activity's in-memory
 * catalogs first, then the provider disk cache, then the network. load() decides per section
 * whether a held copy is fresh enough. Disk reads and writes run on the disk executor, and
 * downloads fetch both lists in parallel on the network executor; results come back to the UI
 * thread through activity.ui. Each request is a Load stamped with the epoch and account scope it
 * was made under. Canceling it, bumping the epoch, switching account, closing or disabling the
 * section makes valid() false, so late results are dropped.
 */
package tv.firstwave.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogLoader {

    /**
     * warm() walks these in this order, and load() maps each name to its API type.
     */
    static final String[] SECTIONS = {"TV", "Movies", "Shows"};

    /**
     * ready receives a two-element array holding categories then items; failed is called when the
     * section is disabled or its download errors.
     */
    interface Callback {
        void ready(JSONArray[] catalog);

        void failed();
    }

    /**
     * One request for one section. Only canceled and callback change after construction; callback
     * is replaced when a later load() call joins the request while it is in flight.
     */
    static final class Load {
        final String section;
        final String scope;
        final int epoch;
        final boolean updateOnStart;
        final boolean force;
        final String categoriesUrl;
        final String itemsUrl;
        /**
         * Volatile because it is set from the calling thread and read by worker threads in
         * valid().
         */
        volatile boolean canceled;
        Callback callback;

        Load(
                String section,
                String scope,
                int epoch,
                boolean updateOnStart,
                boolean force,
                String categoriesUrl,
                String itemsUrl,
                Callback callback) {
            this.section = section;
            this.scope = scope;
            this.epoch = epoch;
            this.updateOnStart = updateOnStart;
            this.force = force;
            this.categoriesUrl = categoriesUrl;
            this.itemsUrl = itemsUrl;
            this.callback = callback;
        }
    }

    final MainActivity activity;
    final Executor disk;
    final Executor network;
    final boolean ownsExecutors;
    /**
     * Requests in flight, per section; an entry is removed when its request finishes, is
     * superseded, or is canceled.
     */
    final Map<String, Load> loads = new HashMap<>();
    /**
     * Newest request per section, kept after completion so a later request or a cancel can mark it
     * canceled.
     */
    final Map<String, Load> latest = new HashMap<>();
    /**
     * Sections loaded at least once since the last reset; only the first load of a section can
     * trigger the playlistOnStart refresh.
     */
    final Set<String> checked = new HashSet<>();
    /**
     * Sections marked by invalidate(); their next load skips memory and disk and downloads, and
     * they stay here until a download succeeds.
     */
    final Set<String> forced = new HashSet<>();
    /**
     * Per-section time in milliseconds before which a stale memory copy is not refreshed again
     * after a failure.
     */
    final Map<String, Long> retryAfter = new HashMap<>();
    /**
     * Provider scope that the state above belongs to; empty means none has been adopted since the
     * last reset.
     */
    String account = "";
    /**
     * Loads created before an increment fail valid(), so their results are discarded.
     */
    volatile int epoch;
    volatile boolean closed;

    private CatalogLoader(MainActivity activity, Executor disk, Executor network, boolean owned) {
        this.activity = activity;
        this.disk = disk;
        this.network = network;
        ownsExecutors = owned;
    }

    /**
     * Every thread lowers itself to background priority before running its task.
     */
    static ExecutorService pool(int size) {
        return Executors.newFixedThreadPool(
                size, task -> new Thread(() -> {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    task.run();
                }, "FirstWave catalog"));
    }

    CatalogLoader(MainActivity activity) {
        // A single disk thread serializes cache reads and writes. ownsExecutors is set, so close()
        // shuts both pools down.
        this(activity, pool(1), pool(activity.constrainedMemory() ? 2 : 4), true);
    }

    CatalogLoader(MainActivity activity, Executor disk, Executor network) {
        // Injected executors are left running by close().
        this(activity, disk, network, false);
    }

    /**
     * Preference key holding the time the section's catalog was saved, kept separately per account
     * scope.
     */
    String timeKey(String scope, String section) {
        return "catalogTime:" + scope + ":" + section;
    }

    /**
     * playlistHours is floored at 1, so 0 or a negative value means one hour; the default of 24
     * gives 86,400,000 ms.
     */
    long maxAge() {
        return Math.max(1, activity.prefs.getInt("playlistHours", 24)) * 3600_000L;
    }

    /**
     * A missing time (0 or less) or a save time in the future (negative age) counts as expired.
     */
    boolean expired(long savedAt) {
        long age = System.currentTimeMillis() - savedAt;
        return savedAt <= 0 || age < 0 || age >= maxAge();
    }

    /**
     * Covers everything except being the section's registered request, so worker threads can check
     * it without reading the loads map.
     */
    boolean valid(Load load) {
        return !closed
                && !load.canceled
                && load.epoch == epoch
                && load.scope.equals(activity.providerCache.scope())
                && XtreamOptions.enabled(activity, load.section);
    }

    /**
     * Also requires that the load is still the registered request, so a superseded or finished
     * load is ignored.
     */
    boolean current(Load load) {
        return valid(load) && loads.get(load.section) == load;
    }

    /**
     * Cancels outstanding requests but keeps the on-start checks, forced sections, backoffs and
     * the activity's memory catalogs.
     */
    void cancelPendingKeepCache() {
        epoch++;
        for (Load load : latest.values()) load.canceled = true;
        loads.clear();
        latest.clear();
    }

    /**
     * The activity's memory catalogs are left alone here; clearing account makes the next
     * ensureAccount() adopt whatever scope is current.
     */
    void reset() {
        epoch++;
        for (Load load : latest.values()) load.canceled = true;
        loads.clear();
        latest.clear();
        checked.clear();
        forced.clear();
        retryAfter.clear();
        account = "";
    }

    String ensureAccount() {
        String scope = activity.providerCache.scope();
        if (!account.equals(scope)) {
            // Memory catalogs are dropped only when switching away from an adopted account; the
            // first adoption after a reset keeps them.
            if (!account.isEmpty()) activity.catalogs.clear();
            reset();
            account = scope;
        }
        return scope;
    }

    /**
     * The section's next load ignores memory and disk and downloads at once, without waiting for a
     * backoff.
     */
    void invalidate(String section) {
        ensureAccount();
        Load load = latest.remove(section);
        if (load != null) load.canceled = true;
        loads.remove(section);
        forced.add(section);
        retryAfter.remove(section);
        activity.catalogs.remove(section);
    }

    /**
     * Prefetches every enabled section other than the visible one, with no callback. Nothing is
     * prefetched while something is prepared and active, in demo or M3U mode, without a host,
     * after close, or under memory pressure.
     */
    void warm(String visible) {
        if (activity.prepared != null && activity.prepared.active()) return;
        if (activity.demo || activity.isM3u() || activity.host.isEmpty() || closed || activity.constrainedMemory())
            return;
        for (String section : SECTIONS) {
            if (!section.equals(visible) && XtreamOptions.enabled(activity, section))
                load(section, null);
        }
    }

    void load(String section, Callback callback) {
        if (closed) return;
        String scope = ensureAccount();
        // A disabled section cancels its request and reports failure at once.
        if (!XtreamOptions.enabled(activity, section)) {
            Load disabled = latest.remove(section);
            if (disabled != null) disabled.canceled = true;
            loads.remove(section);
            if (callback != null) callback.failed();
            return;
        }
        // A foreground request under memory pressure drops every other section's catalog and
        // cancels that section's in-flight request. Home loads every section at once, so it keeps
        // them all.
        if (callback != null && activity.constrainedMemory() && !activity.section.equals("Home")) {
            activity.catalogs.keySet().removeIf(key -> !key.equals(section));
            Iterator<Map.Entry<String, Load>> it = loads.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Load> other = it.next();
                if (!other.getKey().equals(section)) {
                    other.getValue().canceled = true;
                    it.remove();
                }
            }
        }
        boolean force = forced.contains(section);
        JSONArray[] memory = force ? null : activity.catalogs.get(section);
        // The memory copy is handed over at once, even if a refresh follows below.
        if (memory != null && callback != null) callback.ready(memory);
        Load existing = loads.get(section);
        // A request is already in flight: a caller with a callback takes over notification, while
        // a warm() call (null callback) leaves the existing one in place.
        if (existing != null) {
            if (callback != null) existing.callback = callback;
            return;
        }
        // checked.add is true only the first time per section since a reset, so the on-start
        // refresh happens once per section per account.
        boolean onStart = checked.add(section)
                && activity.prefs.getBoolean("playlistOnStart", true);
        if (memory != null && !force) {
            // When no save time is stored it defaults to now and so counts as fresh. A memory copy
            // is kept as is unless this is the on-start refresh or it has expired, and it is not
            // refreshed while a backoff is pending.
            long saved = activity.prefs.getLong(timeKey(scope, section), System.currentTimeMillis());
            if (!onStart && !expired(saved)) return;
            if (retryAfter.getOrDefault(section, 0L) > System.currentTimeMillis()) return;
        }
        // Movies gives get_vod_categories and get_vod_streams; Shows gives get_series_categories
        // and get_series; anything else uses live.
        String type = section.equals("Movies") ? "vod" : section.equals("Shows") ? "series" : "live";
        Load load = new Load(
                section, scope, epoch, onStart, force,
                activity.api("get_" + type + "_categories"),
                activity.api(type.equals("series") ? "get_series" : "get_" + type + "_streams"),
                callback);
        Load previous = latest.put(section, load);
        // Only one request per section stays live; the one it replaces can no longer deliver.
        if (previous != null) previous.canceled = true;
        loads.put(section, load);
        // A stale memory copy or a forced section goes straight to the network; the disk is tried
        // only when nothing is in memory.
        if (memory != null || force) {
            download(load);
            return;
        }
        // Nothing in memory: try the disk cache before going to the network.
        disk.execute(() -> {
            // Skips the disk read when the load was canceled while it waited in the queue.
            if (!valid(load)) return;
            ProviderCache.Entry stored = activity.providerCache.readEntry(
                    scope, "catalog-" + section, Long.MAX_VALUE);
            JSONArray[] cached = stored == null ? null : arrays(stored.value);
            activity.ui(() -> {
                if (!current(load)) return;
                if (cached != null) {
                    activity.catalogs.put(section, cached);
                    // The disk entry's save time is written to preferences, so later staleness
                    // checks on the memory copy use the time the data was fetched.
                    activity.prefs.edit()
                            .putLong(timeKey(scope, section), stored.savedAt)
                            .apply();
                    if (load.callback != null) load.callback.ready(cached);
                }
                // A download follows when there is no cached copy, on the first load since reset,
                // or when the copy has expired; otherwise the request ends here.
                if (cached == null || load.updateOnStart || expired(stored.savedAt)) {
                    download(load);
                } else {
                    loads.remove(section);
                }
            });
        });
    }

    /**
     * Returns null unless both arrays are present, so a partial entry is treated as having no
     * cache.
     */
    static JSONArray[] arrays(JSONObject value) {
        JSONArray categories = value.optJSONArray("categories");
        JSONArray items = value.optJSONArray("items");
        return categories != null && items != null ? new JSONArray[]{categories, items} : null;
    }

    /**
     * Wraps any failure in CompletionException so it can leave the supplier lambda and fail the
     * combined future.
     */
    JSONArray fetch(String url) {
        try {
            return activity.getCatalog(url);
        } catch (Exception error) {
            throw new CompletionException(error);
        }
    }

    void download(Load load) {
        if (!current(load)) return;
        downloadDirect(load);
    }

    void downloadDirect(Load load) {
        if (!current(load)) return;
        // Both lists are fetched at the same time; each task rechecks valid() first, so a load
        // canceled while queued makes no request.
        CompletableFuture<JSONArray> categories = CompletableFuture.supplyAsync(() -> {
            if (!valid(load)) throw new CancellationException();
            return fetch(load.categoriesUrl);
        }, network);
        CompletableFuture<JSONArray> items = CompletableFuture.supplyAsync(() -> {
            if (!valid(load)) throw new CancellationException();
            return fetch(load.itemsUrl);
        }, network);
        // If either fetch fails, the combined future fails, error is set and catalog is null.
        categories.thenCombine(items, (cats, data) -> new JSONArray[]{cats, data})
                .whenComplete((catalog, error) -> {
                    if (!valid(load)) return;
                    // Taken once on the worker thread, so a failure at time t gives a retryAfter
                    // of t + 30,000, and a success saves t as the catalog time.
                    long now = System.currentTimeMillis();
                    activity.ui(() -> {
                        if (!current(load)) return;
                        loads.remove(load.section);
                        // A failure keeps any memory copy; retryAfter is consulted only for
                        // sections that still have one, so a section with nothing in memory
                        // retries on its next load.
                        if (error != null) {
                            // Back off for 30 seconds before retrying a failed section.
                            retryAfter.put(load.section, now + 30_000);
                            if (load.callback != null) load.callback.failed();
                            return;
                        }
                        // Success ends the forced state and any backoff, and records the fetch
                        // time under the load's own scope.
                        forced.remove(load.section);
                        retryAfter.remove(load.section);
                        activity.catalogs.put(load.section, catalog);
                        activity.prefs.edit().putLong(timeKey(load.scope, load.section), now).apply();
                        if (load.callback != null) load.callback.ready(catalog);
                    });
                    // The disk write is gated only by valid(), not current(), so it still happens
                    // if a newer request takes over the section.
                    if (error != null || closed) return;
                    disk.execute(() -> {
                        if (!valid(load)) return;
                        try {
                            activity.providerCache.write(
                                    load.scope,
                                    "catalog-" + load.section,
                                    new JSONObject()
                                            .put("categories", catalog[0])
                                            .put("items", catalog[1]));
                        } catch (JSONException ignored) {
                        }
                    });
                });
    }

    /**
     * reset() runs before closed is set, so pending loads are canceled first; executors are shut
     * down only if this loader created them.
     */
    void close() {
        reset();
        closed = true;
        if (ownsExecutors) {
            ((ExecutorService) disk).shutdownNow();
            ((ExecutorService) network).shutdownNow();
        }
    }
}
