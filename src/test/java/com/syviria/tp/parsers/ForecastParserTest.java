package com.syviria.tp.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syviria.tp.models.Forecast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ForecastParserTest {

    private static HashMap<Integer, ArrayList<Forecast>> parse(String xml) {
        return new ForecastParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsEachForecastOfTheCity() {
        HashMap<Integer, ArrayList<Forecast>> result = parse("<city id=\"756135\">"
                + "<forecast id=\"1\"><date type=\"datetime\">2026-12-16T12:00:00+0100</date>"
                + "<temp_feels>-2.6</temp_feels><temp_max>3.5</temp_max><temp_min>-1.4</temp_min>"
                + "<wind_speed>12.37</wind_speed><wind_direction>NW</wind_direction>"
                + "<sign>pochmurno</sign><sign_desc>Pochmurno</sign_desc><pressmsl>1013.8</pressmsl></forecast>"
                + "<forecast id=\"2\"><date>2026-12-17</date><temp_max>4</temp_max></forecast>"
                + "</city>");
        ArrayList<Forecast> forecasts = result.get(756135);
        assertEquals(2, forecasts.size());
        Forecast first = forecasts.get(0);
        assertEquals("-3", first.getFeelsLike());
        assertEquals("4", first.getSunrise());
        assertEquals("-1", first.getSunset());
        assertEquals("NW", first.getHumidity());
        assertEquals("pochmurno", first.getMoonPhase());
        assertEquals("Pochmurno", first.getPressure());
        assertTrue(first.getStartTime() > 0);
    }
}
