/*
 * Checks FullEpg.time, which turns XMLTV stamps into epoch milliseconds, and safeDeclaration,
 * which vets the text of a doctype.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FullEpgTest {
    @Test
    public void readsXmltvTimesWithOffsetOrAsUtc() {
        // 00:13:20 at +02:00 and the unzoned 22:13:20 on the next line, read as UTC, are the same
        // instant.
        assertEquals(1_700_000_000_000L, FullEpg.time("20231115001320 +0200"));
        assertEquals(1_700_000_000_000L, FullEpg.time(" 20231114221320 "));
        // Month 13 and null both give 0 rather than an exception.
        assertEquals(0, FullEpg.time("20231314221320"));
        assertEquals(0, FullEpg.time(null));
    }

    @Test
    public void acceptsOnlyThePlainXmltvDoctype() {
        assertTrue(FullEpg.safeDeclaration("tv SYSTEM \"xmltv.dtd\""));
        assertTrue(FullEpg.safeDeclaration("tv"));
        assertFalse(FullEpg.safeDeclaration("tv SYSTEM \"xmltv.dtd'"));
        // An internal subset that declares an entity is refused even though it is well formed.
        assertFalse(FullEpg.safeDeclaration("tv [<!ENTITY x SYSTEM \"file:///etc/passwd\">]"));
    }
}
