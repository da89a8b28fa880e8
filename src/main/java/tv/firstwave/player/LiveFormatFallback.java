/*
 * Counts stalls, meaning returns to buffering after the player was seen playing. observe() returns
 * true when three stalls fall within 60 s of the first; non-live formats, paused playback or an
 * error reset the count.
 */
package tv.firstwave.player;

import androidx.media3.common.Player;

/** Reports when a live stream keeps stalling after it has started playing. */
final class LiveFormatFallback {
    static final int STALL_LIMIT = 3;
    static final long WINDOW_MS = 60_000;

    private boolean played;
    private int stalls;
    private long windowStart;

    void reset() { played = false; stalls = 0; windowStart = 0; }

    boolean observe(Player player, boolean liveFormat, long now) {
        if (!liveFormat || !player.getPlayWhenReady() || player.getPlayerError() != null) { reset(); return false; }
        int state = player.getPlaybackState();
        if (state == Player.STATE_READY) {
            if (player.isPlaying()) played = true;
            return false;
        }
        if (state != Player.STATE_BUFFERING) { played = false; return false; }
        if (!played) return false;
        played = false;
        // Stalls at 0 s, 30 s and 55 s count 1, 2, 3 and return true; a stall at 70 s after one at
        // 0 s starts a new window at 1.
        if (stalls == 0 || now - windowStart > WINDOW_MS) { stalls = 0; windowStart = now; }
        return ++stalls >= STALL_LIMIT;
    }
}
