/*
 * Records a direct HTTP stream into a file on the device from a foreground service, one recording
 * at a time. onStartCommand checks a start intent, enters the foreground, sets the static id and
 * end time, schedules a main-thread cancel for the end time and starts a worker thread running
 * record. record saves a row through RecordingStore and checks access and free space. download
 * then follows redirects and hands the body to RecordingTransfer.copy, which polls canceled and
 * the cached access check. The worker's finally block saves the final status and posts main-thread
 * cleanup that clears the shared state and then either starts the one queued scheduled intent or
 * stops the service.
 */
package tv.firstwave.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that saves a direct MPEG-TS stream on the device.
 *
 * HLS streams are not recorded.
 */
public class RecordingService extends Service {
    static final String START = "record.start";
    static final String STOP = "record.stop";
    /**
     * Id of the running recording, empty when idle. It is set in onStartCommand and cleared in the
     * main-thread finish callback, and other code reads it through isActive and running.
     */
    static volatile String active = "";
    // Start and end time of the running recording; zero when none is running.
    static volatile long startedAt;
    static volatile long endsAt;
    /**
     * Set by cancel from the main thread or the end timer and read by the worker; once true the
     * redirect loop stops and the transfer's stopped() check reports a stop.
     */
    volatile boolean canceled;
    /**
     * Result of the last access check, kept so a normal return from download can be told apart
     * from a denial during the copy.
     */
    boolean accessDenied;
    /**
     * elapsedRealtime time at which recordingAccessAllowed may check access again.
     */
    long nextAccessCheck;
    /**
     * At most one scheduled start intent waiting for the running recording; the finish callback
     * replays it through onStartCommand, and onDestroy reports it as missed instead.
     */
    Intent queued;
    String recordingOwner = "";
    volatile boolean destroyed;
    PowerManager.WakeLock wake;
    // Kept so cancel() can disconnect the running download from another thread.
    volatile HttpURLConnection connection;
    Thread worker;
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The isEmpty guard stops an empty id from matching the idle value of active.
     */
    static boolean isActive(String id) {
        return !id.isEmpty() && id.equals(active);
    }

    static boolean running() {
        return !active.isEmpty();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    void cancel() {
        canceled = true;
        // disconnect() can block, so it runs off the main thread.
        HttpURLConnection c = connection;
        if (c != null) new Thread(() -> c.disconnect(), "record-stop").start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (STOP.equals(intent.getAction())) {
            cancel();
            // Nothing running - there will be no finish to end the service.
            if (worker == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (!START.equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        if (running()) {
            // One scheduled recording may wait for a running one that ends
            // within the next 10 seconds.
            if (intent.hasExtra("schedule") && queued == null && endsAt > 0
                    && endsAt - System.currentTimeMillis() <= 10000) {
                // Example: with endsAt 5000 ms ahead the scheduled intent is kept; 15000 ms ahead
                // it is reported as missed. A second candidate is refused while one is already
                // queued.
                queued = intent;
                return START_NOT_STICKY;
            }
            // Without a schedule extra scheduleStatus does nothing, so a manual start while busy
            // is dropped with no status.
            scheduleStatus(intent, "Missed", "Another recording was already running.");
            return START_NOT_STICKY;
        }
        // startForeground can throw, so the recording is only set up once the
        // service is really in the foreground.
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("recordings", "Recordings", NotificationManager.IMPORTANCE_LOW));
        // The notification's stop action delivers the STOP intent back to this service.
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, RecordingService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new Notification.Builder(this, "recordings")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Sidekick Player recording").setContentText("A channel is being saved on this device")                .setOngoing(true).addAction(new Notification.Action.Builder(null, "Stop recording", stop).build()).build();
        try {
            startForeground(32, note);
        } catch (Exception e) {
            scheduleStatus(intent, "Missed", "The device did not allow recording to start.");
            stopSelf();
            return START_NOT_STICKY;
        }
        int minutes = intent.getIntExtra("minutes", 0);
        String url = intent.getStringExtra("url");
        // Bad input is rejected only after startForeground, leaving the foreground and stopping
        // with no status update. minutes must be 1 to 180 and the URL must pass
        // GuideSourceStore.valid.
        if (minutes < 1 || minutes > 180 || url == null || !GuideSourceStore.valid(url)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A scheduled recording ends at its scheduled end, any other after the
        // requested minutes.
        long end = intent.getLongExtra("scheduleEnd", System.currentTimeMillis() + minutes * 60000L);
        if (end <= System.currentTimeMillis()) {
            scheduleStatus(intent, "Missed", "The recording window has ended.");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Per-recording state is reset here so a denied access result or a canceled flag from the
        // previous recording does not carry over.
        endsAt = end;
        canceled = false;
        destroyed = false;
        accessDenied = false;
        nextAccessCheck = 0;
        String id = UUID.randomUUID().toString();
        active = id;
        startedAt = System.currentTimeMillis();
        try {
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FirstWave:Recording");
            // The timeout is the requested duration plus one minute, e.g. 30 minutes gives (1800 +
            // 60) * 1000 = 1,860,000 ms. A failure to take the lock is ignored and recording goes
            // ahead without it.
            wake.acquire((minutes * 60L + 60L) * 1000L);
        } catch (Exception ignored) {}
        recordingOwner = intent.getStringExtra("owner");
        scheduleStatus(intent, "Recording", "");
        // At the end time the main thread calls cancel, which makes the worker finish; Math.max
        // keeps the delay at least 1 ms.
        handler.postDelayed(this::cancel, Math.max(1L, endsAt - System.currentTimeMillis()));
        worker = new Thread(() -> record(id, intent, minutes), "firstwave-recording");
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread and maps every outcome, normal or thrown, to a status and message.
     * It always ends by posting the main-thread finish that frees the service for the next start.
     */
    void record(String id, Intent intent, int minutes) {
        RecordingStore store = new RecordingStore(this);
        JSONObject row = new JSONObject();
        String status = "Finished";
        String message = "";
        try {
            row.put("id", id).put("owner", intent.getStringExtra("owner"))
                    .put("name", intent.getStringExtra("name"))
                    .put("channel", intent.getStringExtra("channel"))
                    .put("group", intent.getStringExtra("group"))
                    .put("locked", intent.getBooleanExtra("locked", false))
                    .put("started", System.currentTimeMillis())
                    .put("minutes", minutes).put("status", "Recording");
            // The row is saved before any data arrives so the recording shows as in progress; the
            // finally block saves the same row again with its final status.
            store.save(row);
            if (!recordingAccessAllowed()) {
                status = "Blocked";
                message = "App access or the managed DNS policy does not allow this recording. Open the app to check your service.";
            }
            else if (store.directory.getUsableSpace() < 268435456L) {
                status = "Stopped";
                message = "Storage is low or the 4 GB recording limit was reached.";
            }
            else {
                download(intent.getStringExtra("url"), intent.getStringExtra("agent"), store.file(id));
                // A normal return is read through the flags. A denied access check gives Blocked,
                // a cancel by the user or end timer keeps Finished, and anything else means the
                // source closed early.
                if (accessDenied) {
                    status = "Blocked";
                    message = "App access or the managed DNS policy does not allow this recording. Open the app to check your service.";
                } else if (!canceled) {
                    status = "Interrupted";
                    message = "The provider ended the stream before the selected duration.";
                }
            }
        } catch (GeneralSecurityException error) {
            status = "Blocked";
            message = "App access or the managed DNS policy does not allow this recording. Open the app to check your service.";
        } catch (RecordingTransfer.FormatException error) {
            status = "Unsupported";
            message = "This stream is not a supported direct MPEG-TS stream. HLS recording is not included yet.";
        } catch (RecordingTransfer.SpaceException error) {
            status = "Stopped";
            message = "Storage is low or the 4 GB recording limit was reached.";
        } catch (Exception error) {
            // When canceled was set, a failure such as a read broken by cancel's disconnect still
            // counts as a Finished recording.
            status = canceled ? "Finished" : "Interrupted";
            message = canceled ? "" : "Connection or storage failure. Any captured portion has been kept.";
        } finally {
            // A Finished status after onDestroy becomes Interrupted, because the cancel then came
            // from the system shutting down the service.
            if (destroyed && status.equals("Finished")) {
                status = "Interrupted";
                message = "The device stopped the recording service.";
            }
            try {
                File file = store.file(id);
                // File.length() is 0 both for an empty file and a missing one. Such a file is
                // deleted, and a recording that would be Finished with no data becomes Canceled.
                if (file.length() == 0) {
                    file.delete();
                    if (status.equals("Finished")) status = "Canceled";
                }
                row.put("status", status).put("message", message)
                        .put("ended", System.currentTimeMillis()).put("bytes", file.length());
                store.save(row);
            } catch (Exception ignored) {}
            scheduleStatus(intent, status, message);
            // Cleanup runs on the main thread, where onStartCommand and the end timer also run, so
            // they cannot interleave with it.
            handler.post(() -> {
                active = "";
                startedAt = 0;
                endsAt = 0;
                // Drops the pending end-of-recording cancel.
                handler.removeCallbacksAndMessages(null);
                if (wake != null && wake.isHeld()) wake.release();
                Intent next = queued;
                queued = null;
                // The queued intent starts only after active is cleared, so running() is false and
                // it takes the normal start path.
                if (next != null && !destroyed) onStartCommand(next, 0, 0);
                else {
                    stopForeground(true);
                    stopSelf();
                }
            });
        }
    }

    void scheduleStatus(Intent intent, String state, String message) {
        if (intent != null && intent.hasExtra("schedule"))
            new RecordingSchedule(this).setStatus(intent.getStringExtra("schedule"), state, message);
    }

    /**
     * The first call after a start checks at once because nextAccessCheck was reset to 0, then at
     * most every 30000 ms. It runs on the worker before the download and from the transfer's
     * stopped() poll.
     */
    boolean recordingAccessAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (now >= nextAccessCheck) {
            nextAccessCheck = now + 30_000L;
            accessDenied = !accessAllowed();
        }
        return !accessDenied;
    }

    /**
     * Any exception denies access. A missing owner also denies it, and so does a standalone owner
     * under managedOnly without standaloneEnabled. Otherwise it passes when activation is not
     * required, or needs a saved token and a lease that AppAccess.validOffline accepts.
     */
    boolean accessAllowed() {
        try {
            JSONObject config = new JSONObject(getSharedPreferences("viewer", 0).getString("config", "{}"));
            JSONArray accounts = recordingAccounts();
            boolean standalone = !managedRecordingAllowed(accounts, recordingOwner);
            if (recordingOwner == null || recordingOwner.isEmpty()) return false;
            if (config.optBoolean("managedOnly") && standalone && !config.optBoolean("standaloneEnabled")) return false;
            if (!(standalone && config.optBoolean("standaloneEnabled"))
                    && !AppAccess.requiresActivation(config, !"https://portal.example/apps".isEmpty())) return true;
            AppAccess.Store store = accessStore();
            JSONObject saved = store.load();
            String token = saved.optString("token");
            if (token.isEmpty()) return false;
            // When a check is due, a successful server reply stores the new lease and both check
            // times. A rejection calls store.deny and denies access. Other errors keep the saved
            // lease for the offline check below.
            if (AppAccess.checkDue(System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                    saved.optLong("checkedWall"), saved.optLong("checkedElapsed"))) {
                try {
                    JSONObject lease = AppAccess.post("/api/device/check",
                            new JSONObject().put("version", "0.1.0-example-preview"), token);
                    saved.put("lease", lease).put("checkedWall", System.currentTimeMillis())
                            .put("checkedElapsed", SystemClock.elapsedRealtime());
                    store.save(saved);
                } catch (AppAccess.Rejected rejected) {
                    store.deny();
                    return false;
                } catch (Exception ignored) {}
            }
            JSONObject lease = saved.optJSONObject("lease");
            return lease != null && AppAccess.validOffline(lease, System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                    saved.optLong("checkedWall"), saved.optLong("checkedElapsed"));
        } catch (Exception ignored) {
            return false;
        }
    }

    JSONArray recordingAccounts() throws Exception {
        return new PlaylistStore(getSharedPreferences("playlist_accounts", 0), new CredentialStore.DeviceCryptography()).accounts();
    }

    AppAccess.Store accessStore() {
        return new AppAccess.Store(getSharedPreferences("app_access", 0), new CredentialStore.DeviceCryptography());
    }

    /**
     * Returns false when the owner is empty or equals the hash of "playlist:" plus some stored
     * account id, and true otherwise; accessAllowed treats false as standalone.
     */
    static boolean managedRecordingAllowed(JSONArray accounts, String owner) throws Exception {
        if (owner == null || owner.isEmpty()) return false;
        for (int index = 0; index < accounts.length(); index++) {
            if (M3uPlaylist.hash("playlist:" + accounts.getJSONObject(index).getString("id")).equals(owner))
                return false;
        }
        return true;
    }

    /**
     * Sends at most six requests, following redirects by hand so that every target passes
     * GuideSourceStore.valid before it is opened. Example: five redirects then a 200 finish on the
     * sixth request; a sixth redirect ends the loop.
     */
    void download(String source, String userAgent, File target) throws Exception {
        String url = source;
        for (int redirect = 0; redirect < 6 && !canceled; redirect++) {
            if (!GuideSourceStore.valid(url)) throw new IOException();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published so cancel can disconnect this request from the main thread while the
            // worker blocks.
            connection = c;
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", PlayerUserAgent.normalize(userAgent));
            try {
                int code = c.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String next = c.getHeaderField("Location");
                    if (next == null) throw new IOException();
                    url = new URI(url).resolve(next).toString();
                    continue;
                }
                if (code != 200) throw new IOException();
                // The target is opened only for a 200 response, so the redirect responses
                // themselves never write to the file.
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    RecordingTransfer.copy(in, out, new RecordingTransfer.Control() {
                        @Override public long freeBytes() {
                            return target.getParentFile().getUsableSpace();
                        }
                        @Override public boolean stopped() {
                            return canceled || !recordingAccessAllowed();
                        }
                    });
                }
                return;
            } finally {
                c.disconnect();
                connection = null;
            }
        }
        // The loop ends here after too many redirects or a cancel; only the first is an error.
        if (!canceled) throw new IOException();
    }
    /**
     * Runs on the main thread; with destroyed set, the worker's finish no longer replays a queued
     * intent, and the waiting one is reported as missed here.
     */
    @Override public void onDestroy() {
        // Lets the worker report the recording as stopped by the system.
        destroyed = true;
        if (queued != null) {
            scheduleStatus(queued, "Missed", "The device stopped the recording service.");
            queued = null;
        }
        cancel();
        // Drops the pending end-of-recording cancel and any finish callback.
        handler.removeCallbacksAndMessages(null);
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

}
