/*
 * Feeds CalendarParser calendar documents and checks its Object[] result, which holds the moon
 * phases as a list of DataPoint at index 0 and the name days as a list of TimedItem at index 1. A
 * name day keeps its names in order as tags; a phase keeps its name as label and its icon as the
 * int count.
 */
package com.syviria.tp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syviria.tp.models.DataPoint;
import com.syviria.tp.models.TimedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarParserTest {

    private static Object[] parse(String xml) {
        return new CalendarParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The casts are unchecked because the parser hands the two lists back as plain Objects.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void readsNameDaysAndMoonPhases() {
        Object[] result = parse("<calendar><namedays><nameday><date>2026-12-16</date>"
                + "<names><name>Albina</name><name>Zdzisława</name></names></nameday></namedays>"
                + "<moonphases><phase><name>Pełnia</name><icon>4</icon><date>2026-12-20T14:00:00+0100</date></phase>"
                + "</moonphases></calendar>");
        ArrayList<DataPoint> phases = (ArrayList<DataPoint>) result[0];
        ArrayList<TimedItem> nameDays = (ArrayList<TimedItem>) result[1];
        assertEquals(1, nameDays.size());
        // A date without time is expected at midnight in the default time zone, as
        // GregorianCalendar builds it.
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 16).getTimeInMillis(), (long) nameDays.get(0).timestamp);
        assertEquals(Arrays.asList("Albina", "Zdzisława"), nameDays.get(0).tags);
        assertEquals(1, phases.size());
        assertEquals("Pełnia", phases.get(0).label);
        assertEquals(4, phases.get(0).count);
        assertEquals(1797771600000L, (long) phases.get(0).timestamp);
    }

    @Test
    public void iconThatIsNoNumberFailsTheParse() {
        // The second phase is valid, yet the whole result is null: one icon that is no number
        // fails the parse rather than just that phase.
        assertNull(parse("<calendar><moonphases><phase><name>Nów</name><icon>x</icon></phase>"
                + "<phase><name>Pełnia</name><icon>4</icon></phase></moonphases></calendar>"));
    }
}
