/*
 * Writes JSON catalogues through ProviderCache and reads them back. One test checks that a large
 * catalogue full of Unicode, escapes, nulls and mixed value types round-trips unchanged. The other
 * checks that read refuses a file one byte over its size cap. Both tests share one cache built on
 * an activity that is built but not started.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderCacheTest {
    /**
     * The activity is built but never created; only its context goes to the cache.
     */
    final ProviderCache cache = new ProviderCache(Robolectric.buildActivity(MainActivity.class).get());

    @Test public void catalogueWrittenAndReadBackComesBackWhole() throws Exception {
        JSONArray items = new JSONArray();
        // Each row mixes int, long, double, boolean, null, non-ASCII text and a string holding a
        // quote, a backslash and a newline, so every kind of escaping must survive.
        for (int i = 0; i < 20_000; i++)
            items.put(new JSONObject().put("stream_id", i).put("name", "Kanal " + i + " · Ünïcødé ✓")
                    .put("rating", 4.5).put("added", 1_700_000_000_000L + i).put("is_adult", i % 2 == 0)
                    .put("category_id", JSONObject.NULL).put("tags", new JSONArray().put("a\"b\\c\n")));
        JSONObject catalogue = new JSONObject().put("categories", new JSONArray()).put("items", items);
        cache.write("TV", catalogue);
        // Comparing toString output checks key order and number formatting as well as the values.
        assertEquals(catalogue.toString(), cache.read("TV", 60_000L).toString());
    }

    @Test public void fileOnePastTheSizeLimitIsRefused() throws Exception {
        // {"a":"xx…"} is 8 bytes plus the filler: exactly the 32,000,000-byte limit, then one more.
        char[] filler = new char[32_000_000 - 8];
        Arrays.fill(filler, 'x');
        cache.write("limit", new JSONObject().put("a", new String(filler)));
        assertEquals(32_000_000L, cache.file("limit").length());
        // At exactly the limit, the file still reads back in full.
        assertEquals(filler.length, cache.read("limit", 60_000L).getString("a").length());
        cache.write("limit", new JSONObject().put("a", new String(filler) + "x"));
        assertEquals(32_000_001L, cache.file("limit").length());
        // read signals the oversize file by returning null, not by throwing.
        assertNull(cache.read("limit", 60_000L));
    }
}
