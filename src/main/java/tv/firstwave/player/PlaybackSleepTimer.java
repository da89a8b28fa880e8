/*
 * Pauses playback once after a chosen number of minutes using a main-thread handler post. It also
 * keeps an elapsedRealtime deadline for reporting the time left. Setting a new time or cancelling
 * drops any pending pause.
 */
package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class PlaybackSleepTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable pause;
    long deadline;
    final Runnable finish = () -> {
        deadline = 0;
        pausePlayback();
    };

    PlaybackSleepTimer(Runnable pause) { this.pause = pause; }
    void pausePlayback() { pause.run(); }

    void setMinutes(int minutes) {
        cancel();
        if (minutes > 0) {
            deadline = SystemClock.elapsedRealtime() + minutes * 60_000L;
            handler.postDelayed(finish, minutes * 60_000L);
        }
    }

    /**
     * Rounds up to whole minutes, so 61 s left reports 2 minutes; no timer reports 0.
     */
    long remainingMinutes() {
        // Rounded up to whole minutes
        return deadline == 0 ? 0
                : Math.max(0, (deadline - SystemClock.elapsedRealtime() + 59_999L) / 60_000L);
    }

    void cancel() {
        handler.removeCallbacks(finish);
        deadline = 0;
    }
}
