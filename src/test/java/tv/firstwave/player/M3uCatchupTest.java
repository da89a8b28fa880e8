/*
 * Checks M3uCatchup.build against fixed instants, and M3uCatchup.supported against catch-up
 * attributes it cannot honour. The channel helper builds a channel object whose live URL already
 * carries a query.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class M3uCatchupTest {
    // 2023-11-14 22:13:20 UTC, one hour long, watched one hour after its end.
    static final long START = 1_700_000_000_000L, STOP = START + 3_600_000L, NOW = STOP + 3_600_000L;

    /**
     * Takes key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    static JSONObject channel(String... pairs) throws Exception {
        JSONObject item = new JSONObject().put("direct_url", "http://tv.test/live/1.ts?token=a");
        for (int i = 0; i < pairs.length; i += 2) item.put(pairs[i], pairs[i + 1]);
        return item;
    }

    @Test
    public void expandsProviderTemplateWithCorrectedUtcDateParts() throws Exception {
        // {duration:60} is 3600 s divided by 60, giving 60, and ${offset} is NOW minus the
        // corrected start: 7200 + 5400 = 12600 s.
        JSONObject item = channel("catchup", "default", "catchup-days", "3", "catchup-correction", "-1.5",
                "catchup-source", "http://tv.test/arc/{Y}-{m}-{d}/{H}{M}{S}.ts?len={duration:60}&back=${offset}");
        // The correction moves the window 90 minutes earlier: start 20:43:20 UTC.
        assertEquals("http://tv.test/arc/2023-11-14/204320.ts?len=60&back=12600",
                M3uCatchup.build(item, START, STOP, NOW));
    }

    @Test
    public void timeshiftAppendsUtcQueryToTheLiveUrl() throws Exception {
        // With timeshift set and no catchup mode, the source template goes unused.
        JSONObject item = channel("timeshift", "2", "catchup-source", "ignored");
        // utc is START in seconds and lutc is NOW, 7200 s later; & joins them because the URL
        // already has a query.
        assertEquals("http://tv.test/live/1.ts?token=a&utc=1700000000&lutc=1700007200",
                M3uCatchup.build(item, START, STOP, NOW));
    }

    @Test
    public void refusesArchivesItCannotBuild() throws Exception {
        assertTrue(M3uCatchup.supported(channel("catchup", "append", "catchup-days", "1",
                "catchup-source", "&start={utc}")));
        // No start-based placeholder, an unknown placeholder, no archive days, a bad correction.
        assertFalse(M3uCatchup.supported(channel("catchup", "append", "catchup-days", "1",
                "catchup-source", "&end={utcend}")));
        assertFalse(M3uCatchup.supported(channel("catchup", "default", "catchup-days", "1",
                "catchup-source", "http://tv.test/{utc}/{channel}")));
        // Zero archive days is refused even when a timeshift value is present.
        assertFalse(M3uCatchup.supported(channel("catchup", "default", "catchup-days", "0", "timeshift", "5",
                "catchup-source", "http://tv.test/{utc}")));
        assertFalse(M3uCatchup.supported(channel("catchup", "default", "catchup-days", "1",
                "catchup-correction", "30", "catchup-source", "http://tv.test/{utc}")));
    }
}
