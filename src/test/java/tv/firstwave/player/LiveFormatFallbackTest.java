/*
 * Drives LiveFormatFallback.observe with a fake player and checks when it reports. A stall is a
 * drop from playing to buffering, and buffering at start-up does not count as one. Three stalls
 * inside one minute trip the fallback, and a pause clears the count.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveFormatFallbackTest {
    /** A Player answering only the four calls the live policies make. */
    static final class FakePlayer {
        boolean playWhenReady = true, playing;
        int state = Player.STATE_IDLE;
        PlaybackException error;
        /**
         * A dynamic proxy that throws on any other method makes the test fail if the policy starts
         * reading more of the player.
         */
        final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[]{Player.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPlayWhenReady": return playWhenReady;
                        case "getPlaybackState": return state;
                        case "isPlaying": return playing;
                        case "getPlayerError": return error;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });

        /**
         * Returns this, so a state change and the proxy can be passed in one expression.
         */
        FakePlayer set(int state, boolean playing) { this.state = state; this.playing = playing; return this; }
    }

    final FakePlayer fake = new FakePlayer();
    final LiveFormatFallback fallback = new LiveFormatFallback();

    /**
     * Reports playing first and then buffering at the same instant, so each call records exactly
     * one stall.
     */
    boolean stallAt(long now) {
        fallback.observe(fake.set(Player.STATE_READY, true).player, true, now);
        return fallback.observe(fake.set(Player.STATE_BUFFERING, false).player, true, now);
    }

    @Test
    public void reportsTheThirdStallAfterPlaybackWithinOneMinute() {
        // Buffering before anything played is the start-up, not a stall.
        assertFalse(fallback.observe(fake.set(Player.STATE_BUFFERING, false).player, true, 0));
        assertFalse(stallAt(0));
        assertFalse(stallAt(30_000));
        // 70 s after the first stall a new window opens with this stall as its first.
        assertFalse(stallAt(70_000));
        // A sliding minute would already hold the stalls at 30, 70 and 80 s; false here shows the
        // window stays anchored at its first stall, so the third stall comes at 90 s.
        assertFalse(stallAt(80_000));
        assertTrue(stallAt(90_000));
    }

    @Test
    public void pausingClearsTheCount() {
        assertFalse(stallAt(0));
        assertFalse(stallAt(1_000));
        fake.playWhenReady = false;
        // Without this reset, the stall at 3_000 would already be the third.
        assertFalse(fallback.observe(fake.player, true, 2_000));
        fake.playWhenReady = true;
        assertFalse(stallAt(3_000));
        assertFalse(stallAt(4_000));
        assertTrue(stallAt(5_000));
    }
}
