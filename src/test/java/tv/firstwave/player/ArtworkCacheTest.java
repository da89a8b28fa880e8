/*
 * Checks ArtworkCache's callback rules against images that StandIns serves. A request fires its
 * callback once, and only after the image is stored. Duplicate, empty, failed and closed requests
 * fire none. Fetch counts come from StandIns.requests, so they hold only because each test starts
 * from a reset.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.firstwave.stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ArtworkCacheTest {
    static final String LOGO = StandIns.PROVIDER + "/images/live/101.png";
    static final String MISSING = StandIns.PROVIDER + "/images/live/999999.png";
    /**
     * Handed to the cache, so the test can read its images and seed an entry of its own.
     */
    final Map<String, Bitmap> shared = new ConcurrentHashMap<>();
    final ArtworkCache art = new ArtworkCache(shared);
    int arrived, extra;

    @Before public void standIns() throws Exception { AppHost.standIns(); }

    static long fetches(String path) { return StandIns.requests().stream().filter(line -> line.contains(path)).count(); }

    @Test public void oneCallbackOnlyAfterTheImageIsStored() {
        art.request(LOGO, () -> { assertNotNull(art.get(LOGO)); arrived++; });
        // A second request for the same URL while the first is still in flight must get no
        // callback of its own and no second fetch.
        art.request(LOGO, () -> extra++);
        assertEquals(0, arrived);
        AppHost.await("the logo", () -> arrived > 0);
        // A request made after the image is stored must not fire either; settle gives any such
        // callback 300 ms to show up.
        art.request(LOGO, () -> extra++);
        AppHost.settle(300);
        assertEquals(1, arrived);
        assertEquals(0, extra);
        assertEquals(1, fetches("/images/live/101.png"));
    }

    @Test public void noCallbackForEmptyOrFailedUrlsOrAfterClose() throws Exception {
        art.request("", () -> extra++);
        art.request(MISSING, () -> extra++);
        AppHost.await("the failed download", art.pending::isEmpty);
        // Repeating the failed URL must not fetch again: the final count for MISSING is 1.
        art.request(MISSING, () -> extra++);
        Bitmap kept = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        shared.put("kept", kept);
        ArtworkCache closed = new ArtworkCache(shared);
        closed.request(LOGO, () -> extra++);
        // Closing right after the request means its download ends after close, when no callback
        // may run; close must also leave other entries in the shared map, such as kept, in place.
        closed.close();
        closed.workers.awaitTermination(10, TimeUnit.SECONDS);
        AppHost.settle(300);
        assertEquals(0, extra);
        assertEquals(1, fetches("/images/live/999999.png"));
        assertSame(kept, shared.get("kept"));
    }
}
