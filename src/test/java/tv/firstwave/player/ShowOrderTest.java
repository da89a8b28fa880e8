/*
 * ShowOrder.apply sorts a list of items in place. Mode 0 puts the newest last_modified first, and
 * mode 1 sorts by name.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ShowOrderTest {
    static List<JSONObject> shows(String field, String... values) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Each show is named after its input position, so the sorted names show where each one
        // started.
        for (int i = 0; i < values.length; i++) out.add(new JSONObject().put("name", "show" + i).put(field, values[i]));
        return out;
    }

    static String names(List<JSONObject> items) {
        StringBuilder out = new StringBuilder();
        for (JSONObject item : items) out.append(item.optString("name")).append(' ');
        return out.toString().trim();
    }

    @Test
    public void newestFirstReadsSecondsAndMillisecondsAndPutsBadDatesLast() throws Exception {
        // "1700000500000" counts as milliseconds and comes first. The seconds values 1700000100
        // and 1700000000 follow. "bad" and "-5" go last and keep their input order.
        List<JSONObject> items = shows("last_modified", "bad", "1700000000", "1700000500000", "-5", "1700000100");
        ShowOrder.apply(items, 0);
        assertEquals("show2 show4 show1 show0 show3", names(items));
    }

    @Test
    public void nameOrderIgnoresCaseAndKeepsTiesInPlaylistOrder() throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (String name : new String[]{"beta", "Alpha", "BETA", "alpha"}) items.add(new JSONObject().put("name", name));
        ShowOrder.apply(items, 1);
        // Ties keep their input order: Alpha (position 1) before alpha (position 3), and beta
        // (position 0) before BETA (position 2).
        assertEquals("Alpha alpha beta BETA", names(items));
    }
}
