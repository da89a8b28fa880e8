/*
 * Schedules delayed reconnects on one Handler, backing off 1, 3, 5, 10, 20 and then 30 s, with one
 * reconnect pending at a time. schedule(error, action) retries only errors transientFailure
 * accepts. observe(), fed player state, also reconnects after 20 s of error-free buffering or at
 * STATE_ENDED, and clears the attempt count after 60 s of uninterrupted playing. Each timer is
 * cancelled once the player leaves the state that armed it; cancel() keeps the attempt count and
 * reset() clears it.
 */
package tv.firstwave.player;

import android.os.Handler;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Bounded reconnection policy for one live stream loaded by a Media3 player. */
final class LivePlaybackRetry {
    static final long BUFFER_TIMEOUT_MS = 20_000;
    static final long HEALTHY_RESET_MS = 60_000;
    /**
     * Indexed by attempts, capped at the last entry, so every attempt from the sixth on waits 30
     * s.
     */
    private static final long[] DELAYS_MS = {1_000, 3_000, 5_000, 10_000, 20_000, 30_000};
    final Handler handler;
    Runnable pending, buffering, healthy;
    int attempts;

    LivePlaybackRetry(Handler handler) { this.handler = handler; }

    /**
     * A non-transient error cancels every timer and returns false for the caller to handle. HTTP
     * 429 waits at least 30 s: on the first attempt max(30000, 1000) = 30000.
     */
    boolean schedule(PlaybackException error, Runnable action) {
        if (!transientFailure(error)) { cancel(); return false; }
        schedule(action, httpStatus(error) == 429 ? 30_000 : 0);
        return true;
    }

    /**
     * While a reconnect is pending, a new request is dropped without counting an attempt, and the
     * pending one keeps its delay.
     */
    private void schedule(Runnable action, long floorMs) {
        cancelWatchers();
        if (pending != null) return;
        long delay = Math.max(floorMs, DELAYS_MS[Math.min(attempts, DELAYS_MS.length - 1)]);
        attempts = Math.min(attempts + 1, DELAYS_MS.length);
        // pending is cleared before the action runs, so the action may schedule the next
        // reconnect.
        pending = () -> { pending = null; action.run(); };
        handler.postDelayed(pending, delay);
    }

    /**
     * Inactive or paused playback cancels all timers but keeps attempts, so the backoff resumes
     * where it was.
     */
    void observe(Player player, BooleanSupplier active, Runnable reconnect) {
        if (!active.getAsBoolean() || !player.getPlayWhenReady()) { cancel(); return; }
        int state = player.getPlaybackState();
        // Ready playback makes a pending reconnect or buffering timer pointless. The health timer
        // is armed only after failures, and clears attempts only if the stream is still active and
        // playing when it fires.
        if (state == Player.STATE_READY) {
            if (pending != null) handler.removeCallbacks(pending);
            pending = null;
            if (buffering != null) handler.removeCallbacks(buffering);
            buffering = null;
            if (!player.isPlaying()) { cancelWatchers(); return; }
            if (attempts > 0 && healthy == null) {
                healthy = () -> { healthy = null; if (active.getAsBoolean() && player.isPlaying()) attempts = 0; };
                handler.postDelayed(healthy, HEALTHY_RESET_MS);
            }
            return;
        }
        // Any state other than READY cancels the health timer, so attempts clear only after 60 s
        // of READY playing in one stretch.
        if (healthy != null) handler.removeCallbacks(healthy);
        healthy = null;
        // Error-free buffering arms a single 20 s watcher unless a reconnect is already pending.
        // When it fires it checks that buffering persists before scheduling a reconnect with no
        // floor.
        if (state == Player.STATE_BUFFERING && player.getPlayerError() == null) {
            if (buffering == null && pending == null) {
                buffering = () -> {
                    buffering = null;
                    if (active.getAsBoolean() && player.getPlayWhenReady()
                            && player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayerError() == null)
                        schedule(() -> {
                            if (active.getAsBoolean() && player.getPlayWhenReady()) reconnect.run();
                        }, 0);
                };
                handler.postDelayed(buffering, BUFFER_TIMEOUT_MS);
            }
            return;
        }
        if (buffering != null) handler.removeCallbacks(buffering);
        buffering = null;
        if (state == Player.STATE_ENDED) schedule(() -> {
            if (active.getAsBoolean() && player.getPlayWhenReady()) reconnect.run();
        }, 0);
        else if (player.getPlayerError() == null) {
            if (pending != null) handler.removeCallbacks(pending);
            pending = null;
        }
    }

    private void cancelWatchers() {
        if (buffering != null) handler.removeCallbacks(buffering);
        buffering = null;
        if (healthy != null) handler.removeCallbacks(healthy);
        healthy = null;
    }

    void cancel() {
        cancelWatchers();
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    void reset() { cancel(); attempts = 0; }

    /**
     * Walks the cause chain, using an identity set to stop on cycles, and returns the first
     * InvalidResponseCodeException's code, or 0 if there is none.
     */
    static int httpStatus(PlaybackException error) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = error; cause != null && visited.add(cause); cause = cause.getCause())
            if (cause instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
        return 0;
    }

    static boolean transientFailure(PlaybackException error) {
        int status = httpStatus(error);
        // HTTP 404, 408, 429 and every 5xx retry; other codes such as 403 do not. Error codes are
        // consulted only when no HTTP status was found.
        if (status != 0) return status == 404 || status == 408 || status == 429 || status >= 500 && status <= 599;
        switch (error.errorCode) {
            // Decoding failures retry only when a MediaCodecDecoderException appears among the
            // causes.
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
                for (Throwable cause = error.getCause(); cause != null && visited.add(cause); cause = cause.getCause())
                    if (cause instanceof MediaCodecDecoderException) return true;
                return false;
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
            case PlaybackException.ERROR_CODE_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                return true;
            default:
                return false;
        }
    }
}
