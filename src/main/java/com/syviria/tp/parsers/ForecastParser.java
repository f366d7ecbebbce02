/*
 * Turns one city's forecast XML into a map from city id to that city's list of Forecast objects,
 * using Android's SAX element listeners. parse builds a listener tree under a root element named
 * city. The root's start opens a fresh list and reads the id attribute, each forecast child opens
 * a Forecast that its child elements fill in, and the root's end stores the list under the id. The
 * listeners share state through instance fields (city id, list, current Forecast, current
 * AstroTimes and a date-type flag), so parses on one instance must not overlap. Below API 26 the
 * XML is parsed on the calling thread; from API 26 it runs through a BackgroundTask whose result
 * is awaited.
 */
package com.syviria.tp.parsers;

import android.os.Build;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.syviria.tp.device.AppUtils;
import com.syviria.tp.device.BackgroundTask;
import com.syviria.tp.models.AstroTimes;
import com.syviria.tp.models.Forecast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class ForecastParser {
    /**
     * Element and attribute names, each passed to getChild or getValue below, so changing a
     * constant changes which XML tag or attribute is read.
     */
    private static final String ASTRO = "astro";
    private static final String SUNRISE = "sunrise";
    private static final String SUNSET = "sunset";
    private static final String MOONRISE = "moonrise";
    private static final String MOONSET = "moonset";
    private static final String DAY_LENGTH = "day_length";
    private static final String NIGHT_LENGTH = "night_length";

    private static final boolean DEBUG = false;
    /**
     * TAG is handed to AppUtils.parseDateToMillis for the astro times.
     */
    private static final String TAG = "ForecastParser";

    private static final String ID = "id";
    private static final String CITIES = "cities";
    private static final String CITY = "city";
    private static final String FORECAST = "forecast";
    private static final String DATE = "date";
    private static final String DATETIME = "datetime";
    private static final String TEMP_FEELS = "temp_feels";
    private static final String BIOMET = "biomet";
    private static final String PRECIP = "precip";
    private static final String PRESSMSL = "pressmsl";
    private static final String RELHUM = "relhum";
    private static final String SIGN = "sign";
    private static final String SIGN_SIZE = "sign_size";
    private static final String SIGN_DESC = "sign_desc";
    private static final String TEMP_MAX = "temp_max";
    private static final String THERMAL = "thermal";
    private static final String WIND_DIRECTION = "wind_direction";
    private static final String WIND_GUST = "wind_gust";
    private static final String WIND_SPEED = "wind_speed";
    private static final String TYPE = "type";
    private static final String TEMP_MIN = "temp_min";
    /**
     * The hyphenated spellings are registered as separate children and feed the same setters as
     * temp_max and temp_min, so either spelling in the feed fills the same Forecast fields.
     */
    private static final String TEMP_MIN_DASH = "temp-min";
    private static final String TEMP_MAX_DASH = "temp-max";

    /**
     * Set by the date start listener from its type attribute and read by the date end listener, so
     * it only describes the date element currently open.
     */
    private boolean isDateTime = false;
    /**
     * The Forecast being filled: created at each forecast start, written by the child listeners,
     * and set to null once it has been appended at forecast end.
     */
    private Forecast currentForecast;
    /**
     * List for the city being parsed; replaced at each root start and put into forecastsByCity at
     * root end.
     */
    private ArrayList<Forecast> cityForecasts;

    /**
     * Result map, recreated on each parse call; it gets at most one entry, because an XML document
     * has a single root element.
     */
    private HashMap<Integer, ArrayList<Forecast>> forecastsByCity;
    /**
     * Id parsed from the root's id attribute; it stays null until an id parses, and it is not
     * reset between parse calls.
     */
    private Integer cityId;
    /**
     * Created at each astro start and handed to the current Forecast at astro end; the sunrise to
     * night_length listeners write into it in between.
     */
    private AstroTimes currentAstro;

    /**
     * Kept as a field, so each parse call reattaches its listeners to the same root, and the
     * background task below reads it from inside its anonymous class.
     */
    final RootElement root = new RootElement(CITY);
    /**
     * Registers every listener, then parses the stream and returns the map. It returns null when
     * Xml.parse or the background call throws, and an empty map when the root has no usable id
     * while cityId is still null.
     */
    public HashMap<Integer, ArrayList<Forecast>> parse(InputStream in) {
        forecastsByCity = new HashMap<Integer, ArrayList<Forecast>>();

        root.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                try {
                    // The list is made before the id is read, so a missing or non-numeric id still
                    // leaves a list to collect forecasts; the exception from parseInt is swallowed
                    // and cityId keeps its previous value.
                    cityForecasts = new ArrayList<Forecast>();
                    String cid = attributes.getValue(ID);
                    cityId = Integer.parseInt(cid);
                } catch (Exception e) {
                }
            }
        });

        root.setEndElementListener(new EndElementListener() {
            public void end() {
                try {
                    // Without a city id nothing is stored, and the forecasts gathered under this
                    // root are dropped.
                    if (cityId != null) forecastsByCity.put(cityId, cityForecasts);
                } catch (Exception e) {
                }
            }
        });

        Element forecast = root.getChild(FORECAST);
        forecast.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                try {
                    // Each forecast starts with start and end millis of 0 and the city id as its
                    // weather code. If the id attribute is missing, getValue returns null and the
                    // call throws inside the try, but the Forecast already exists, so it is still
                    // kept, as a non-daytime entry.
                    currentForecast = new Forecast();
                    currentForecast.setWeatherCode(cityId);

                    currentForecast.setEndMillis(0L);
                    currentForecast.setStartMillis(0L);

                    // An id of "0" marks the daytime forecast, which later forces its date through
                    // the datetime path.
                    if(attributes.getValue(ID).equalsIgnoreCase("0")) {
                        currentForecast.setDaytime(true);
                    }
                } catch (Exception e) {
                }
            }
        });

        forecast.setEndElementListener(new EndElementListener() {
            public void end() {
                try {
                    // Only a non-null Forecast is appended; clearing the field afterwards means a
                    // later forecast's listeners cannot write into this one.
                    if(currentForecast != null)
                        cityForecasts.add(currentForecast);
                    currentForecast = null;
                } catch (Exception e) {
                }
            }
        });

        Element dateElem = forecast.getChild(DATE);
        dateElem.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                try {
                    // Reset on every date element, so a date with no type attribute, or with a
                    // type other than datetime (trimmed, case ignored), takes the plain-date path.
                    isDateTime = false;
                    String type = attributes.getValue(TYPE);
                    if(type != null) {
                        if(type.trim().equalsIgnoreCase(DATETIME)) {
                            isDateTime = true;
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        dateElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Daytime forecasts get a fixed time and offset appended and are parsed as a
                // datetime, e.g. "YYYY-MM-DD" becomes "YYYY-MM-DDT3:00:00+0200".
                if(currentForecast.isDaytime()) {
                    isDateTime = true;
                    body += "T3:00:00+0200";
                }
                // Datetime bodies are parsed with Forecast.isoFormat. The forced daytime body is
                // 10 + 14 = 24 characters, over 20, so it takes the setStartMillis branch, while a
                // datetime of 20 characters or fewer is stored through setStartTime. A parse
                // failure is swallowed and leaves the start millis at 0.
                if(isDateTime) {
                    try {
                        Date mDate = Forecast.isoFormat.parse(body);
                        if(body.length() > 20) {
                            String tzHours = body.substring(20, 22);
                            boolean positive = (body.indexOf('+') != -1) ? true : false;

                            Integer tzOffset = 0;
                            if(positive) {
                                try {
                                    tzOffset = Integer.parseInt(tzHours);
                                } catch (Exception e) { }
                            }
                            currentForecast.setStartMillis(mDate.getTime());
                        } else {
                            currentForecast.setStartTime(mDate);
                        }
                    } catch (Exception e) { }
                } else {
                    try {
                        // Plain dates are parsed with isoDateFormat and become the end millis; an
                        // unparseable body leaves the 0 set at forecast start.
                        Date mDate = Forecast.isoDateFormat.parse(body);
                        currentForecast.setEndMillis(mDate.getTime());
                    } catch (Exception e) { }
                }
            }
        });

        Element temp_feels = forecast.getChild(TEMP_FEELS);
        temp_feels.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                try {
                    // Numeric text is rounded to a whole number, e.g. "21.6" becomes "22" and
                    // "-0.4" becomes "0". Text that Float.parseFloat rejects is kept, but cut to
                    // one decimal when more follows the dot, e.g. "21.67C" becomes "21.6".
                    Float num = Float.parseFloat(s);
                    currentForecast.setFeelsLike(""+Math.round(num));
                } catch (Exception e) {
                    if(s != null) {
                        try {
                            int di = s.indexOf('.');
                            // The cut applies unless exactly one character follows the dot. With
                            // nothing after the dot, as in "21.", substring(0, di + 2) runs past
                            // the end; the exception is swallowed and no value is set.
                            if ((di != -1) && (di + 1 != (s.length() - 1)))
                                s = s.substring(0, di + 2);
                            currentForecast.setFeelsLike(s);
                        } catch (Exception ie){}
                    }
                }
            }
        });

        Element wind_speed = forecast.getChild(WIND_SPEED);
        wind_speed.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                if(s != null) {
                    try {
                        // Wind speed is not rounded, only cut to one decimal by the same rule,
                        // e.g. "3.456" becomes "3.4", and it is stored through setCloudCover.
                        int di = s.indexOf('.');
                        if ((di != -1) && (di + 1 != (s.length() - 1)))
                            s = s.substring(0, di + 2);
                        currentForecast.setCloudCover(s);
                    } catch (Exception ie){}
                }
            }
        });

        Element wind_gust = forecast.getChild(WIND_GUST);
        wind_gust.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                if(s != null) {
                    try {
                        // Same one-decimal cut as wind_speed, stored through setDewPoint.
                        int di = s.indexOf('.');
                        if ((di != -1) && (di + 1 != (s.length() - 1)))
                            s = s.substring(0, di + 2);
                        currentForecast.setDewPoint(s);
                    } catch (Exception ie){}
                }
            }
        });

        Element windDirection = forecast.getChild(WIND_DIRECTION);
        windDirection.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored unchanged through setHumidity.
            public void end(String s) { try { currentForecast.setHumidity(s); } catch (Exception e) {} }
        });

        Element biomet = forecast.getChild(BIOMET);
        biomet.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored unchanged through setWindSpeed.
            public void end(String s) { try { currentForecast.setWindSpeed(s); } catch (Exception e) {} }
        });

        Element thermal = forecast.getChild(THERMAL);
        thermal.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored unchanged through setWindDirection.
            public void end(String body) { try { currentForecast.setWindDirection(body); } catch (Exception e) {} }
        });

        Element temp_max = forecast.getChild(TEMP_MAX);
        temp_max.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                try {
                    // Same rounding and fallback as temp_feels, stored through setSunrise.
                    Float num = Float.parseFloat(s);
                    currentForecast.setSunrise(""+Math.round(num));
                } catch (Exception e) {
                    if(s != null) {
                        try {
                            int di = s.indexOf('.');
                            if ((di != -1) && (di + 1 != (s.length() - 1)))
                                s = s.substring(0, di + 2);
                            currentForecast.setSunrise(s);
                        } catch (Exception ie){}
                    }
                }
            }
        });

        Element temp_min = forecast.getChild(TEMP_MIN);
        temp_min.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                try {
                    // Same rounding and fallback as temp_feels, stored through setSunset.
                    Float num = Float.parseFloat(s);
                    currentForecast.setSunset(""+Math.round(num));
                } catch (Exception e) {
                    if(s != null) {
                        try {
                            int di = s.indexOf('.');
                            if ((di != -1) && (di + 1 != (s.length() - 1)))
                                s = s.substring(0, di + 2);
                            currentForecast.setSunset(s);
                        } catch (Exception ie){}
                    }
                }
            }
        });

        Element temp_max2 = forecast.getChild(TEMP_MAX_DASH);
        temp_max2.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                try {
                    // Same handling as temp_max; if both spellings appear, whichever comes later
                    // in the document sets the value.
                    Float num = Float.parseFloat(s);
                    currentForecast.setSunrise(""+Math.round(num));
                } catch (Exception e) {
                    if(s != null) {
                        try {
                            int di = s.indexOf('.');
                            if ((di != -1) && (di + 1 != (s.length() - 1)))
                                s = s.substring(0, di + 2);
                            currentForecast.setSunrise(s);
                        } catch (Exception ie){}
                    }
                }
            }
        });

        Element temp_min2 = forecast.getChild(TEMP_MIN_DASH);
        temp_min2.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                try {
                    // Same handling as temp_min; if both spellings appear, whichever comes later
                    // in the document sets the value.
                    Float num = Float.parseFloat(s);
                    currentForecast.setSunset(""+Math.round(num));
                } catch (Exception e) {
                    if(s != null) {
                        try {
                            int di = s.indexOf('.');
                            if ((di != -1) && (di + 1 != (s.length() - 1)))
                                s = s.substring(0, di + 2);
                            currentForecast.setSunset(s);
                        } catch (Exception ie){}
                    }
                }
            }
        });

        Element sign_desc = forecast.getChild(SIGN_DESC);
        sign_desc.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored through setPressure.
            public void end(String s) { try { currentForecast.setPressure(s); } catch (Exception e) {} }
        });

        Element sign_size = forecast.getChild(SIGN_SIZE);
        sign_size.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored through setSummary.
            public void end(String s) { try { currentForecast.setSummary(s); } catch (Exception e) {} }
        });

        Element sign = forecast.getChild(SIGN);
        sign.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored through setMoonPhase.
            public void end(String s) { try { currentForecast.setMoonPhase(s); } catch (Exception e) {} }
        });

        Element relhum = forecast.getChild(RELHUM);
        relhum.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored through setUvIndex.
            public void end(String s) { try { currentForecast.setUvIndex(s); } catch (Exception e) {} }
        });

        Element pressmsl = forecast.getChild(PRESSMSL);
        pressmsl.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                if(s != null) {
                    try {
                        String snum = s;
                        // The fraction is dropped rather than rounded, e.g. "1013.75" becomes
                        // "1013", and the result is stored through setVisibility.
                        int di = s.indexOf('.');
                        if (di != -1)
                            snum = s.substring(0, di);
                        currentForecast.setVisibility(snum);
                    } catch (Exception ie){}
                }
            }
        });

        Element precip = forecast.getChild(PRECIP);
        precip.setEndTextElementListener(new EndTextElementListener() {
            // Raw text, stored through setPrecipitation.
            public void end(String s) { try { currentForecast.setPrecipitation(s); } catch (Exception e) {} }
        });

        Element astro = forecast.getChild(ASTRO);
        // The astro listeners have no try blocks, so an exception thrown in any of them escapes
        // into Xml.parse and ends the parse.
        astro.setElementListener(new ElementListener() {
            public void end() {
                currentForecast.setAstro(currentAstro);
            }
            public void start(Attributes attributes) {
                currentAstro = new AstroTimes();
            }
        });
        Element sunriseElem = astro.getChild(SUNRISE);
        sunriseElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                // Each astro time is converted with AppUtils.parseDateToMillis, using the same
                // isoFormat as the forecast datetimes.
                currentAstro.sunrise = AppUtils.parseDateToMillis(s, Forecast.isoFormat, TAG);
            }
        });

        Element sunsetElem = astro.getChild(SUNSET);
        sunsetElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                currentAstro.sunset = AppUtils.parseDateToMillis(s, Forecast.isoFormat, TAG);
            }
        });

        Element moonriseElem = astro.getChild(MOONRISE);
        moonriseElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                currentAstro.moonrise = AppUtils.parseDateToMillis(s, Forecast.isoFormat, TAG);
            }
        });

        Element moonsetElem = astro.getChild(MOONSET);
        moonsetElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                currentAstro.moonset = AppUtils.parseDateToMillis(s, Forecast.isoFormat, TAG);
            }
        });

        Element dayLengthElem = astro.getChild(DAY_LENGTH);
        dayLengthElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                // Integer.parseInt throws on empty or non-numeric text, and with no catch here
                // that ends the parse.
                currentAstro.dayLength = Integer.parseInt(s);
            }
        });

        Element nightLengthElem = astro.getChild(NIGHT_LENGTH);
        nightLengthElem.setEndTextElementListener(new EndTextElementListener() {
            public void end(String s) {
                currentAstro.nightLength = Integer.parseInt(s);
            }
        });

        try {
            // Below API 26 the parse runs on the caller's thread, so any exception reaches the
            // outer catch and parse returns null.
            if (Build.VERSION.SDK_INT < 26)
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            else
                // parse on a background task and wait for it to finish
                new BackgroundTask() {
                    // Receives the one-element array given to execute and passes it on to
                    // parseInBackground.
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return parseInBackground((InputStream[]) params);
                    }

                    protected Void parseInBackground(InputStream... message) {
                        try {
                            // Errors are caught and logged here, so on this path a malformed
                            // document does not make parse return null. The map comes back without
                            // the entry that the root's end would have stored.
                            Xml.parse(message[0], Xml.Encoding.UTF_8, root.getContentHandler());
                        } catch (Throwable throwable) {
                            Log.e(ForecastParser.class.getSimpleName(), "Parser error", throwable);
                        }
                        return null;
                    }
                }.execute(new InputStream[]{in}).get();
        } catch (Throwable tt) {
            // Any Throwable from parsing, or from execute and get, makes the result null.
            return null;
        }

        // Holds at most the one city stored at the root's end.
        return forecastsByCity;
    }

}
