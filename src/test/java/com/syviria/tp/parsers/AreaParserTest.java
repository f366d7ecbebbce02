/*
 * Feeds AreaParser small <cities> documents built in memory and checks the City list it returns.
 * Name and id are read as given, while region and kind come back upper-cased, and which of them
 * becomes state or country depends on the kind. A city with no id is skipped and parsing goes on;
 * a city without kind or with an id that is no number stops the parse, keeping the cities read
 * before it.
 */
package com.syviria.tp.parsers;

import static org.junit.Assert.assertEquals;

import com.syviria.tp.models.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AreaParserTest {

    /**
     * A valid entry placed around bad ones, so the count shows whether parsing went on past them.
     */
    private static final String WARSAW = "<city id=\"756135\"><name>Warszawa</name><kind>polska</kind><region>mazowieckie</region></city>";

    private static List<City> parse(String cities) {
        String xml = "<cities>" + cities + "</cities>";
        return new AreaParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTheFoundCities() {
        List<City> cities = parse(WARSAW
                + "<city id=\"2950159\"><name>Berlin</name><kind>świat</kind><region>Niemcy</region></city>");
        assertEquals(2, cities.size());
        City warsaw = cities.get(0);
        assertEquals(756135, (int) warsaw.getId());
        assertEquals("Warszawa", warsaw.getName());
        assertEquals("MAZOWIECKIE", warsaw.getState());
        assertEquals("POLSKA", warsaw.getCountry());
        City berlin = cities.get(1);
        // With kind świat the roles swap against Warsaw: the kind becomes the state and the region
        // the country.
        assertEquals("ŚWIAT", berlin.getState());
        assertEquals("NIEMCY", berlin.getCountry());
    }

    @Test
    public void cityWithoutIdIsSkipped() {
        assertEquals(1, parse("<city><name>Nigdzie</name><kind>świat</kind><region>Niemcy</region></city>" + WARSAW).size());
    }

    @Test
    public void cityWithoutKindEndsTheParse() {
        // Only the first Warsaw is kept: the count of 1 shows the parse stopped at the city
        // without kind.
        assertEquals(1, parse(WARSAW + "<city id=\"1\"><name>Bez rodzaju</name></city>" + WARSAW).size());
    }

    @Test
    public void idThatIsNoNumberEndsTheParse() {
        assertEquals(1, parse(WARSAW + "<city id=\"x\"><kind>polska</kind></city>" + WARSAW).size());
    }
}
