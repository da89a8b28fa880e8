/*
 * Feeds GuideProgram.parse five short-EPG listings that mix stamp forms, text encodings and broken
 * times, then checks which listings survive and how they are ordered and decoded.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GuideProgramTest {
    /**
     * Uses the platform default charset, which is enough here because the test strings are plain
     * ASCII.
     */
    static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes()); }

    @Test
    public void parsesShortEpgTimesAndTextAndDropsBadEntries() throws Exception {
        JSONObject json = new JSONObject().put("epg_listings", new JSONArray()
                // Seconds, an end only in end_timestamp, base64 text.
                .put(new JSONObject().put("start_timestamp", "1700003600").put("end_timestamp", "1700007200")
                        .put("title", b64("Late news")).put("description", b64("Headlines\nand weather")))
                // Milliseconds, and a title that is not base64 text.
                .put(new JSONObject().put("start_timestamp", "1700000000000").put("stop_timestamp", "1700003600000")
                        .put("title", "News"))
                // No stamps: the text times are read in the guide's zone (UTC+2).
                .put(new JSONObject().put("start", "2023-11-15 01:00:00").put("end", "2023-11-15 02:00:00")
                        .put("title", "Film"))
                // Ends before it starts, and an impossible date: both dropped.
                .put(new JSONObject().put("start_timestamp", "1700007200").put("stop_timestamp", "1700003600"))
                .put(new JSONObject().put("start", "2023-02-30 10:00:00").put("end", "2023-02-30 11:00:00")));

        // Only the listings with text times depend on this zone; the numeric stamps come back
        // unshifted.
        List<GuideProgram> programs = GuideProgram.parse(json, TimeZone.getTimeZone("GMT+02:00"));

        assertEquals(3, programs.size());
        // Results come back sorted by start, not in input order: News at 1_700_000_000_000, Film
        // at 1_700_002_800_000, Late news at 1_700_003_600_000.
        assertEquals("News", programs.get(0).title);
        assertEquals(1_700_000_000_000L, programs.get(0).start);
        assertEquals("Film", programs.get(1).title);
        // 01:00 at UTC+2 is 23:00 UTC, which is 2800 s after 22:13:20, hence 1_700_002_800_000.
        assertEquals(1_700_002_800_000L, programs.get(1).start);
        assertEquals("Late news", programs.get(2).title);
        assertEquals("Headlines\nand weather", programs.get(2).description);
        // The end is given in seconds, 1700007200, and is scaled by 1000 like the start.
        assertEquals(1_700_007_200_000L, programs.get(2).end);
    }
}
