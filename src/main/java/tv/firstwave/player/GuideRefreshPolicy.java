/*
 * Decides whether a cached guide should be fetched again, based on fetch time, invalidation time
 * and whether its programs cover now and the end of the visible window.
 */
package tv.firstwave.player;

import java.util.List;

// Decides when a cached guide needs to be fetched again.
final class GuideRefreshPolicy {
    static final long RETRY_MS = 60_000, VISIBLE_MS = 300_000;
    static boolean covers(List<GuideProgram> programs, long time) {
        if (programs != null) for (GuideProgram program : programs) if (program.start <= time && program.end > time) return true;
        return false;
    }
    static boolean due(List<GuideProgram> programs, long fetched, long now, long windowEnd, long invalidated) {
        // A fetch is forced when nothing was fetched, the fetch predates invalidation, or the
        // fetch is stamped later than now; otherwise data under a minute old is never refetched.
        if (fetched <= 0 || fetched < invalidated || fetched > now) return true;
        long age = now - fetched;
        if (age < RETRY_MS) return false;
        return age >= VISIBLE_MS || !covers(programs, now) || !covers(programs, Math.max(now, windowEnd));
    }
}
