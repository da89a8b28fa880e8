/*
 * Tests how LivePlaybackRetry classifies failures, its delayed retries posted to the main looper,
 * and its buffering watchdog. Robolectric's paused main looper lets idle advance time exactly, so
 * each assertion pins a delay to the millisecond. The attempt count can be read directly and drops
 * back to zero after healthy playback.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePlaybackRetryTest {
    final LivePlaybackRetry retry = new LivePlaybackRetry(new Handler(Looper.getMainLooper()));
    final AtomicInteger runs = new AtomicInteger();

    /**
     * The status sits one level down, inside an IOException, so transientFailure has to look
     * through the cause chain to tell 503 from 403.
     */
    static PlaybackException http(int status) {
        IOException wrapped = new IOException(new HttpDataSource.InvalidResponseCodeException(status, null, null,
                Map.of(), new DataSpec(Uri.parse("http://tv.test/1.ts")), new byte[0]));
        return new PlaybackException("source", wrapped, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }

    /**
     * Advances the main looper's clock and runs every post that falls due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void retriesOnlyTransientFailures() {
        assertTrue(LivePlaybackRetry.transientFailure(http(503)));
        assertTrue(LivePlaybackRetry.transientFailure(http(404)));
        assertFalse(LivePlaybackRetry.transientFailure(http(403)));
        assertTrue(LivePlaybackRetry.transientFailure(new PlaybackException("net", null,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)));
        assertFalse(LivePlaybackRetry.transientFailure(new PlaybackException("decode", null,
                PlaybackException.ERROR_CODE_DECODING_FAILED)));
        // The same decoding error code counts as transient when its cause is a
        // MediaCodecDecoderException.
        assertTrue(LivePlaybackRetry.transientFailure(new PlaybackException("decode",
                new MediaCodecDecoderException(new IllegalStateException(), null),
                PlaybackException.ERROR_CODE_DECODING_FAILED)));
    }

    @Test
    public void backsOffWithoutStackingAndWaitsLongerOnTooManyRequests() {
        assertTrue(retry.schedule(http(503), runs::incrementAndGet));
        // A second schedule before the first one fires still leaves a single pending run, as the
        // count after 1000 ms shows.
        assertTrue(retry.schedule(http(503), runs::incrementAndGet));
        idle(999);
        assertEquals(0, runs.get());
        idle(1);
        assertEquals(1, runs.get());
        // The next retry waits 3 s, and the 429 below waits 30 s.
        retry.schedule(http(503), runs::incrementAndGet);
        idle(2_999);
        assertEquals(1, runs.get());
        idle(1);
        assertEquals(2, runs.get());
        retry.schedule(http(429), runs::incrementAndGet);
        idle(29_999);
        assertEquals(2, runs.get());
        idle(1);
        assertEquals(3, runs.get());
        // A non-transient failure is refused with false.
        assertFalse(retry.schedule(http(403), runs::incrementAndGet));
    }

    @Test
    public void reconnectsAfterLongBufferingAndForgetsAttemptsAfterAHealthyMinute() {
        LiveFormatFallbackTest.FakePlayer fake = new LiveFormatFallbackTest.FakePlayer();
        retry.observe(fake.set(Player.STATE_BUFFERING, false).player, () -> true, runs::incrementAndGet);
        // One second past the buffering timeout gives the watchdog its reconnect, which counts as
        // attempt 1.
        idle(LivePlaybackRetry.BUFFER_TIMEOUT_MS + 1_000);
        assertEquals(1, runs.get());
        assertEquals(1, retry.attempts);
        retry.observe(fake.set(Player.STATE_READY, true).player, () -> true, runs::incrementAndGet);
        idle(LivePlaybackRetry.HEALTHY_RESET_MS);
        assertEquals(0, retry.attempts);
    }
}
