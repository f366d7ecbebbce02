/*
 * Feeds ForecastParser city documents and checks the map it returns from each numeric city id to
 * that city's forecasts in document order. The Forecast getters do not match the elements they are
 * filled from, so the first test records the mapping element by element. Temperatures come back as
 * rounded whole numbers, wind values cut to one decimal and pressure cut to a whole number, all as
 * strings; a city id or day length that is no number leaves the map empty in the cases tested.
 */
package com.syviria.tp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syviria.tp.models.Forecast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ForecastParserTest {

    private static HashMap<Integer, ArrayList<Forecast>> parse(String xml) {
        return new ForecastParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps one forecast in city 1 and asserts that city got exactly one forecast back.
     */
    private static Forecast only(String forecast) {
        ArrayList<Forecast> forecasts = parse("<city id=\"1\">" + forecast + "</city>").get(1);
        assertEquals(1, forecasts.size());
        return forecasts.get(0);
    }

    @Test
    public void readsEachForecastOfTheCity() {
        HashMap<Integer, ArrayList<Forecast>> result = parse("<city id=\"756135\">"
                + "<forecast id=\"1\"><date type=\"datetime\">2026-12-16T12:00:00+0100</date>"
                + "<temp_feels>-2.6</temp_feels><temp_max>3.5</temp_max><temp_min>-1.4</temp_min>"
                + "<wind_speed>12.37</wind_speed><wind_direction>NW</wind_direction>"
                + "<sign>pochmurno</sign><sign_desc>Pochmurno</sign_desc><pressmsl>1013.8</pressmsl>"
                + "<wind_gust>20.55</wind_gust><biomet>2</biomet><thermal>3</thermal><sign_size>duży</sign_size>"
                + "<relhum>81</relhum><precip>0.4</precip>"
                + "<astro><sunrise>2026-12-16T07:30:00+0100</sunrise><sunset>2026-12-16T15:40:00+0100</sunset>"
                + "<day_length>29400</day_length><night_length>57000</night_length></astro></forecast>"
                + "<forecast id=\"2\"><date>2026-12-17</date><temp_max>4</temp_max><temp-min>-0.6</temp-min></forecast>"
                + "</city>");
        ArrayList<Forecast> forecasts = result.get(756135);
        assertEquals(2, forecasts.size());
        Forecast first = forecasts.get(0);
        // temp_feels, temp_max and temp_min land in getFeelsLike, getSunrise and getSunset,
        // rounded: -2.6 to -3, 3.5 to 4, -1.4 to -1.
        assertEquals("-3", first.getFeelsLike());
        assertEquals("4", first.getSunrise());
        assertEquals("-1", first.getSunset());
        // wind_direction, sign and sign_desc come back unchanged as getHumidity, getMoonPhase and
        // getPressure.
        assertEquals("NW", first.getHumidity());
        assertEquals("pochmurno", first.getMoonPhase());
        assertEquals("Pochmurno", first.getPressure());
        assertEquals(1797418800000L, (long) first.getStartTime());
        // wind_speed and wind_gust are cut, not rounded, to one decimal (12.37 to 12.3, 20.55 to
        // 20.5), and pressmsl to a whole number (1013.8 to 1013).
        assertEquals("12.3", first.getCloudCover());
        assertEquals("20.5", first.getDewPoint());
        assertEquals("1013", first.getVisibility());
        // biomet, thermal, sign_size, relhum and precip fill getWindSpeed, getWindDirection,
        // getSummary, getUvIndex and getPrecipitation as written.
        assertEquals("2", first.getWindSpeed());
        assertEquals("3", first.getWindDirection());
        assertEquals("duży", first.getSummary());
        assertEquals("81", first.getUvIndex());
        assertEquals("0.4", first.getPrecipitation());
        // getWeatherCode holds the id of the city the forecast belongs to, not the forecast's own
        // id.
        assertEquals(756135, (int) first.getWeatherCode());
        assertFalse(first.isDaytime());
        assertEquals(1797402600000L, (long) first.getAstro().sunrise);
        assertEquals(1797432000000L, (long) first.getAstro().sunset);
        assertEquals(29400, (int) first.getAstro().dayLength);
        assertEquals(57000, (int) first.getAstro().nightLength);
        Forecast second = forecasts.get(1);
        // The second forecast has a plain date, read as local midnight, and spells its minimum
        // temp-min; -0.6 still rounds to -1.
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17).getTimeInMillis(), second.getTimeMillis());
        assertEquals("4", second.getSunrise());
        assertEquals("-1", second.getSunset());
    }

    @Test
    public void forecastZeroIsTheNight() {
        Forecast night = only("<forecast id=\"0\"><date>2026-12-16</date></forecast>");
        // Of the ids tested, only 0 makes isDaytime true, and its plain date is handled
        // differently from the id 2 forecast above.
        assertTrue(night.isDaytime());
        // The date gets 3:00 at +0200 appended.
        assertEquals(1797382800000L, night.getTimeMillis());
    }

    @Test
    public void forecastWithoutIdIsKeptAsDay() {
        Forecast forecast = only("<forecast><sign>słońce</sign></forecast>");
        assertFalse(forecast.isDaytime());
        assertEquals("słońce", forecast.getMoonPhase());
    }

    @Test
    public void temperatureThatIsNoNumberIsKeptCutAfterTheDot() {
        // When the value is no number, the text is kept up to one character after the dot.
        assertEquals("brak.d", only("<forecast id=\"1\"><temp_feels>brak.danych</temp_feels></forecast>").getFeelsLike());
    }

    @Test
    public void badDatetimeLeavesTimeZero() {
        assertEquals(0L, only("<forecast id=\"1\"><date type=\"datetime\">jutro</date></forecast>").getTimeMillis());
    }

    @Test
    public void cityWithoutNumericIdIsDropped() {
        // The only city is dropped for its id x, so the map comes back empty even though its
        // forecast is well formed.
        HashMap<Integer, ArrayList<Forecast>> result = parse("<city id=\"x\"><forecast id=\"1\"/></city>");
        assertTrue(result.isEmpty());
    }

    @Test
    public void dayLengthThatIsNoNumberEndsTheParse() {
        HashMap<Integer, ArrayList<Forecast>> result = parse("<city id=\"1\"><forecast id=\"1\">"
                + "<astro><day_length>długi</day_length></astro></forecast></city>");
        // A day_length that is no number leaves the map empty, so the city and its forecast are
        // lost too.
        assertTrue(result.isEmpty());
    }
}
