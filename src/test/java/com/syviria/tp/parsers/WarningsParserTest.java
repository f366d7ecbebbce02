/*
 * Feeds WarningsParser warning documents and checks the LocationSet: provinces as City2 entries in
 * getCities, and warnings as Place entries in getPlaces keyed by warning id. The field names do
 * not match their content, so the first test records which element lands where; dates with an
 * offset become epoch millis, and a date that cannot be read gives 0.
 */
package com.syviria.tp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syviria.tp.models.City2;
import com.syviria.tp.models.LocationSet;
import com.syviria.tp.models.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WarningsParserTest {

    private static LocationSet parse(String xml) {
        return new WarningsParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsProvincesAndWarnings() {
        LocationSet set = parse("<warnings><states><state id=\"7\" name=\"Mazowieckie\">"
                + "<warnings>w1</warnings><warnings>w2</warnings></state></states>"
                + "<warnings><warning id=\"w1\"><name>Mróz</name><description>Silny&nbsp;mróz &amp; wiatr</description>"
                + "<threats>Wychłodzenie</threats><recommendations>Ubierz się ciepło</recommendations>"
                + "<begin>2026-12-16T12:00:00+0100</begin><end>2026-12-17T08:00:00+0100</end></warning></warnings>"
                + "</warnings>");
        assertEquals(1, set.getCities().size());
        City2 province = set.getCities().get(0);
        // A province's id attribute goes to name, its name attribute to sortKey, and the text of
        // each of its warnings elements to tags, in order.
        assertEquals("7", province.name);
        assertEquals("Mazowieckie", province.sortKey);
        assertEquals(Arrays.asList("w1", "w2"), province.tags);
        Place warning = set.getPlaces().get("w1");
        assertEquals("Mróz", warning.region);
        // The &nbsp; and &amp; entities are removed rather than turned into characters, leaving
        // both spaces around the ampersand: Silny&nbsp;mróz &amp; wiatr becomes Silnymróz  wiatr.
        assertEquals("Silnymróz  wiatr", warning.city);
        assertEquals("Wychłodzenie", warning.latitude);
        assertEquals("Ubierz się ciepło", warning.longitude);
        assertEquals(1797418800000L, (long) warning.fromTimestamp);
        assertEquals(1797490800000L, (long) warning.toTimestamp);
    }

    @Test
    public void badDateGivesZero() {
        LocationSet set = parse("<warnings><warnings><warning id=\"w1\"><begin>jutro</begin></warning></warnings></warnings>");
        assertEquals(0L, (long) set.getPlaces().get("w1").fromTimestamp);
    }

    @Test
    public void brokenDocumentKeepsWhatWasRead() {
        LocationSet set = parse("<warnings><states><state id=\"7\" name=\"Mazowieckie\"/></states>"
                + "<warnings><warning id=\"w1\"><name>Mróz");
        // The province read before the cut is kept, while the warning still open at the end of the
        // input is not added.
        assertEquals(1, set.getCities().size());
        assertTrue(set.getPlaces().isEmpty());
    }
}
