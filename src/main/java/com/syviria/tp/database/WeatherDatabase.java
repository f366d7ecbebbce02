/*
 * Stores the app's locations, forecasts, news articles, warnings, warning provinces, moon phases
 * and name days in one SQLite database that is opened writable through WeatherDbHelper. The
 * constructor opens that database and compiles the reusable insert and update statements, and
 * every method then shares the same handle and statements. Write methods mostly run inside a
 * transaction: table-replacing ones delete everything first, and forecast writers delete per area.
 * Any exception returns false, and the transaction rolls back because it was never marked
 * successful. Read methods query a whole table, map each row onto a model object by column index,
 * and on error return whatever rows were gathered so far. Callers should check isReady or
 * isOpenFailed first, because the statements stay null when opening fails.
 */
package com.syviria.tp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.device.AppUtils;
import com.syviria.tp.models.AstroTimes;
import com.syviria.tp.models.City2;
import com.syviria.tp.models.DataPoint;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.IconInfo;
import com.syviria.tp.models.Location;
import com.syviria.tp.models.Place;
import com.syviria.tp.models.TimedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class WeatherDatabase {
    /**
     * Tag used by every Log.d call in this class.
     */
    private static String LOG_TAG = "Database(TP)";
    /**
     * Placeholder order here is what the forecast writers bind against: position 6 is area_id, 19
     * is is_night and 20 to 25 are the astro columns. This order differs from FORECAST_COLUMNS, so
     * bind positions and read indexes cannot be swapped for one another.
     */
    public static final String INSERT_FORECAST = "INSERT INTO forecast (sign_clouds_cover,signHuman,biomet,termika,wind_direction,area_id,wind_speed,precip,wind_gust,tmp2m,apparent,relhum,pressmsl,forecast_time,temp_min,temp_max,forecast_date,sign,is_night,sunrise,sunset,moonrise,moonset,day_length,night_length) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Nine placeholders in the same order as LOCATION_COLUMNS, bound by insertLocation at
     * positions 1 to 9.
     */
    public static final String INSERT_LOCATION = "INSERT INTO location (id,area,city,sign,temperature,is_home_location,is_detailed_forecast,is_geolocation,location_id) VALUES (?,?,?,?,?,?,?,?,?)";
    /**
     * Placeholder order matches ARTICLE_COLUMNS, so bind position n in insertNews is read back as
     * cursor index n-1 in getAllNews.
     */
    public static final String INSERT_ARTICLE = "INSERT INTO article (id,title,link,photo,thumbnail,description,body,create_at) VALUES (?,?,?,?,?,?,?,?)";
    public static final String INSERT_MOON_PHASES = "INSERT INTO moonpahses (moon_date,moon_icon,moon_name) VALUES (?,?,?)";
    public static final String INSERT_WARNINGS = "INSERT INTO warnings (id,name,description,threats,recommendations,begin,end) VALUES (?,?,?,?,?,?,?)";
    public static final String INSERT_WARNINGS_PROVINCES = "INSERT INTO warnings_provinces (id,name,warning_ids) VALUES (?,?,?)";
    public static final String INSERT_NAMESDAY = "INSERT INTO namesday (namesday_date,namesday_names) VALUES (?,?)";
    /**
     * The tenth placeholder is the WHERE id, so updateLocationRow binds the location id twice:
     * once as the new value and once to find the row.
     */
    public static final String UPDATE_LOCATION = "UPDATE location SET id=?,area=?,city=?,sign=?,temperature=?,is_home_location=?,is_detailed_forecast=?,is_geolocation=?,location_id=? WHERE id=?";
    /**
     * Each statement is compiled once in compileStatements and reused for every row. Callers clear
     * bindings before each row so values from the previous row do not carry over. All of these
     * stay null if the database failed to open.
     */
    private SQLiteStatement namesdayStatement;
    private SQLiteStatement moonPhasesStatement;
    private SQLiteStatement warningsStatement;
    private SQLiteStatement articleStatement;
    private SQLiteStatement warningsProvincesStatement;
    /**
     * Helper that owns the schema and hands out the writable database.
     */
    private WeatherDbHelper dbHelper;
    /**
     * Single handle used by every query, transaction and compiled statement in this class.
     */
    private SQLiteDatabase database;
    private SQLiteStatement forecastStatement;
    private SQLiteStatement insertLocationStatement;
    /**
     * True only once getWritableDatabase has returned; reset to false if anything in the
     * constructor throws.
     */
    private boolean opened;
    private SQLiteStatement updateLocationStatement;
    private static final boolean DEBUG_ENABLED = true;
    /**
     * Set true in the constructor just before the statements are compiled; isReady also requires
     * opened, so a compile failure still reports not ready.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Readers fetch these by position 0 to 8: id, area, city, sign, temperature, home flag,
     * detailed-forecast flag, geolocation flag, location_id.
     */
    private static final String[] LOCATION_COLUMNS = new String[]{
            "id",
            "area",
            "city",
            "sign",
            "temperature",
            "is_home_location",
            "is_detailed_forecast",
            "is_geolocation",
            "location_id"
    };
    /**
     * Twenty-six columns read by position in both forecast readers: index 17 (area_id) becomes the
     * weather code and the grouping key, 19 to 24 are the astro values, and 25 (forecastID)
     * becomes the forecast timestamp.
     */
    private static final String[] FORECAST_COLUMNS = new String[]{
            "sign_clouds_cover",
            "signHuman",
            "biomet",
            "termika",
            "wind_direction",
            "wind_speed",
            "precip",
            "wind_gust",
            "tmp2m",
            "apparent",
            "relhum",
            "pressmsl",
            "forecast_time",
            "temp_min",
            "temp_max",
            "forecast_date",
            "sign",
            "area_id",
            "is_night",
            "sunrise",
            "sunset",
            "moonrise",
            "moonset",
            "day_length",
            "night_length",
            "forecastID"
    };
    /**
     * Read by getAllNews as indexes 0 to 7, matching bind positions 1 to 8 in insertNews.
     */
    private static final String[] ARTICLE_COLUMNS = new String[]{
            "id",
            "title",
            "link",
            "photo",
            "thumbnail",
            "description",
            "body",
            "create_at"
    };
    /**
     * Index 2 holds the pipe-joined tag list written by insertWarningsProvinces.
     */
    private static final String[] WARNINGS_PROVINCES_COLUMNS = new String[]{
            "id",
            "name",
            "warning_ids"
    };
    /**
     * Index 0 (id) doubles as the map key in getWarnings2.
     */
    private static final String[] WARNINGS_COLUMNS = new String[]{
            "id",
            "name",
            "description",
            "threats",
            "recommendations",
            "begin",
            "end"
    };
    /**
     * Read back as timestamp, count and label by getMoonPhases2.
     */
    private static final String[] MOON_PHASES_COLUMNS = new String[]{
            "moon_date",
            "moon_icon",
            "moon_name"
    };
    /**
     * Index 1 holds the pipe-joined tag list written by insertNamesDay2.
     */
    private static final String[] NAMESDAY_COLUMNS = new String[]{
            "namesday_date",
            "namesday_names"
    };

    /**
     * Opens the database with PogodaProcess.getInstance() as the context and version 1. No
     * exception escapes: on failure opened becomes false, and the statement fields stay null for
     * any step not reached.
     */
    public WeatherDatabase() {
        // create instance of dbHelper
        dbHelper = new WeatherDbHelper(PogodaProcess.getInstance(), 1);
        try {
            database = dbHelper.getWritableDatabase();
            opened = true;
            // ready goes true before compiling. If compileStatements then throws, the catch clears
            // opened, and isReady still returns false because it checks opened first.
            ready.set(true);
            compileStatements();
        } catch (Exception e) {
            opened = false;
        }
    }

    /**
     * Must run after database is assigned; each statement is tied to that handle for the life of
     * this object.
     */
    private void compileStatements() {


        updateLocationStatement = database.compileStatement(UPDATE_LOCATION);
        insertLocationStatement = database.compileStatement(INSERT_LOCATION);
        forecastStatement = database.compileStatement(INSERT_FORECAST);
        articleStatement = database.compileStatement(INSERT_ARTICLE);
        warningsProvincesStatement = database.compileStatement(INSERT_WARNINGS_PROVINCES);
        warningsStatement = database.compileStatement(INSERT_WARNINGS);
        moonPhasesStatement = database.compileStatement(INSERT_MOON_PHASES);
        namesdayStatement = database.compileStatement(INSERT_NAMESDAY);
    }

    /**
     * Ready means the open succeeded and the flag was raised; a failed constructor gives false
     * here.
     */
    public boolean isReady() {
        if (!opened) {
            return false;
        } else {
            return ready.get();
        }
    }

    /**
     * Only reflects the constructor's outcome; nothing in the class reopens the database later.
     */
    public boolean isOpenFailed() {
        return !opened;
    }


    //LOCATIONS
    private long countLocations() {
        // Counts rows by running a full query and taking the cursor count. Insert and remove call
        // it inside their own transaction on this same handle, so it sees rows they already
        // deleted or inserted. If the query throws, it falls back to
        // PogodaProcess.dataManager.getLocationCount(), and a null result there leaves the count
        // at 0.
        Cursor c = null;
        long count = 0;
        try {
            // The sort order has no effect on the count.
            c = database.query("location", LOCATION_COLUMNS, null, null, null, null, "area ASC");

            count = c.getCount();

        } catch (Exception e) {
            Log.d(LOG_TAG, "getLocationsCount exp: ", e);
            Integer i = PogodaProcess.dataManager.getLocationCount();
            if (i != null) {
                count = i.intValue();
            }

        } finally {
            // If the query threw, c is still null; the close then throws, and the inner catch logs
            // it so the fallback count is still returned.
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getLocationsCount -> c.close() exp: ", e);
            }
        }
        return count;
    }

    /**
     * Returns articles newest first by create_at. Each row is mapped onto IconInfo by index: id to
     * code, title to url, link to resourcePath, photo to imageData, thumbnail to fileName,
     * description to title, body to mimeType. On an exception the articles mapped so far are
     * returned.
     */
    public Vector<IconInfo> getAllNews() {

        Vector<IconInfo> ret = new Vector<IconInfo>();

        Cursor c = null;
        try {
            c = database.query("article", ARTICLE_COLUMNS, null, null, null, null, "create_at DESC");
            // The loop is driven by the row count; with zero rows moveToFirst simply fails and the
            // loop body never runs.
            int nb = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < nb; i++) {
                IconInfo a = new IconInfo();
                a.code = c.getInt(0);
                a.url = c.getString(1);
                a.resourcePath = c.getString(2);
                // insertNews stores an empty byte array here, so the blob has length 0 until
                // updateNewsPhoto writes the real image.
                a.imageData = c.getBlob(3);
                a.fileName = c.getString(4);
                a.title = c.getString(5);
                a.mimeType = c.getString(6);
                // create_at is written as a long but parsed from its string form. A NULL value
                // gives a null string, parseLong throws, and the list stops at the rows already
                // added.
                a.updatedAt = Long.parseLong(c.getString(7));
                ret.add(a);
                c.moveToNext();
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "getAllNews exp: ", e);

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getAllNews -> c.close exp: ", e);
            }
        }

        return ret;
    }

    /**
     * Overwrites only the photo column of the article whose id equals item.code. The update's row
     * count is not checked, so a code matching no row still returns true. A null code fails in
     * toString, and the method returns false after rolling back.
     */
    public boolean updateNewsPhoto(IconInfo item) {
        boolean ret = true;
        try {
            database.beginTransaction();
            ContentValues c = new ContentValues();
            c.put("photo", item.imageData);
            database.update("article", c, "id = ?", new String[]{item.code.toString()});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "UpdateNews exp: ", e);
            ret = false;
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Replaces the whole article table in one transaction. If any row fails,
     * setTransactionSuccessful is skipped and endTransaction rolls back the delete, so the
     * previous articles survive. The early return false still runs the finally block.
     */
    public boolean insertNews(Vector<IconInfo> news) {
        try {
            database.beginTransaction();
            database.delete("article", null, null);

            for (int i = 0; i < news.size(); i++) {
                IconInfo ev = news.elementAt(i);
                articleStatement.clearBindings();
                // The code is narrowed to int and boxed as Long; a null code throws here and
                // aborts the whole batch.
                bindNullableLong(articleStatement, (1), new Long(ev.code.intValue()));
                bindNullableString(articleStatement, (2), ev.url);
                bindNullableString(articleStatement, (3), ev.resourcePath);
                // Every article starts with an empty photo, so each call to insertNews discards
                // images saved earlier through updateNewsPhoto.
                articleStatement.bindBlob(4, new byte[0]);
                bindNullableString(articleStatement, (5), ev.fileName);
                bindNullableString(articleStatement, (6), ev.title);
                bindNullableString(articleStatement, (7), ev.mimeType);
                // updatedAt lands in create_at, which is what getAllNews sorts on. A null value is
                // stored as NULL.
                bindNullableLong(articleStatement, (8), ev.updatedAt);

                articleStatement.executeInsert();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "insertNews exp: ", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Replaces all provinces atomically: the delete and every insert commit together or not at
     * all, and false is returned on failure.
     */
    public boolean insertWarningsProvinces(ArrayList<City2> provinces) {
        try {
            database.beginTransaction();

            database.delete("warnings_provinces", null, null);
            for (int i = 0; i < provinces.size(); i++) {
                City2 dp = provinces.get(i);

                warningsProvincesStatement.clearBindings();

                bindNullableString(warningsProvincesStatement, (1), dp.name);
                bindNullableString(warningsProvincesStatement, (2), dp.sortKey);
                // The tag list is flattened with AppUtils.joinWithPipe; getWarningsProvinces2
                // rebuilds it with AppUtils.toCharList.
                bindNullableString(warningsProvincesStatement, (3), AppUtils.joinWithPipe(dp.tags));
                warningsProvincesStatement.executeInsert();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "insertWarningsProvinces exp:", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * No ORDER BY is given, so provinces come back in the table's natural order. After a failure
     * mid-read, the list holds the rows read before the error.
     */
    public ArrayList<City2> getWarningsProvinces2() {
        ArrayList<City2> warningsProvinces = new ArrayList<City2>();
        Cursor c = null;
        try {
            c = database.query("warnings_provinces", WARNINGS_PROVINCES_COLUMNS, null, null, null, null, null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                City2 p3 = new City2();
                p3.name = c.getString(0);
                p3.sortKey = c.getString(1);
                p3.tags = AppUtils.toCharList(c.getString(2));
                warningsProvinces.add(p3);
                c.moveToNext();
            }

        } catch (Exception e) {

            Log.d(LOG_TAG, "getWarningsProvinces() exception: ", e);

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getWarningsProvinces() -> vrlCursor.close() exception: ", e);
            }
        }
        return warningsProvinces;
    }

    /**
     * Only the map's values are stored; the keys are dropped. getWarnings2 rebuilds a map keyed by
     * the id column, which is filled from each value's country field.
     */
    public boolean insertWarnings(HashMap<String, Place> warnings) {
        try {
            database.beginTransaction();

            // Clearing inside the transaction means a failed insert later in the loop restores the
            // old warnings.
            database.delete("warnings", null, null);
            for (
                    Place key : warnings.values()
                    ) {
                warningsStatement.clearBindings();

                // Seven positions map Place fields onto the warning columns: country to id, region
                // to name, city to description, latitude to threats, longitude to recommendations,
                // then the from and to timestamps to begin and end.
                bindNullableString(warningsStatement, (1), key.country);
                bindNullableString(warningsStatement, (2), key.region);
                bindNullableString(warningsStatement, (3), key.city);
                bindNullableString(warningsStatement, (4), key.latitude);
                bindNullableString(warningsStatement, (5), key.longitude);
                bindNullableLong(warningsStatement, (6), new Long(key.fromTimestamp));
                bindNullableLong(warningsStatement, (7), new Long(key.toTimestamp));
                warningsStatement.executeInsert();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "insertWarnings exp:", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Rebuilds warnings keyed by their id column. Two rows with the same id collapse, and the
     * later row read replaces the earlier one in the map.
     */
    public HashMap<String, Place> getWarnings2() {
        HashMap<String, Place> warnings = new HashMap<String, Place>();
        Cursor c = null;
        try {
            c = database.query("warnings", WARNINGS_COLUMNS, null, null, null, null, null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                Place p = new Place();
                p.country = c.getString(0);
                p.region = c.getString(1);
                p.city = c.getString(2);
                p.latitude = c.getString(3);
                p.longitude = c.getString(4);
                p.fromTimestamp = c.getLong(5);
                p.toTimestamp = c.getLong(6);

                // The key comes from column 0, the same value insertWarnings took from
                // Place.country.
                warnings.put(p.country, p);
                c.moveToNext();
            }

        } catch (Exception e) {

            Log.d(LOG_TAG, "getWarnings() exception: ", e);

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getWarnings() -> vrlCursor.close() exception: ", e);
            }
        }
        return warnings;
    }

    /**
     * Clears the phase table and inserts each DataPoint as timestamp, count and label in a single
     * transaction; returns false and keeps the old rows on any failure.
     */
    public boolean insertMoonPhases2(ArrayList<DataPoint> phases) {
        try {
            database.beginTransaction();

            database.delete("moonpahses", null, null);
            for (DataPoint dp : phases) {
                moonPhasesStatement.clearBindings();

                bindNullableLong(moonPhasesStatement, (1), dp.timestamp);
                // count is boxed into a Long so it goes through the same null-aware binder as the
                // timestamp.
                bindNullableLong(moonPhasesStatement, (2), new Long(dp.count));
                bindNullableString(moonPhasesStatement, (3), dp.label);
                moonPhasesStatement.executeInsert();
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "insertMoonPhases() exp:", ex);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Maps each row back onto a DataPoint in the table's natural order; an exception returns the
     * phases read so far.
     */
    public ArrayList<DataPoint> getMoonPhases2() {
        ArrayList<DataPoint> moonPhases = new ArrayList<DataPoint>();
        Cursor c = null;
        try {
            c = database.query("moonpahses", MOON_PHASES_COLUMNS, null, null, null, null, null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                DataPoint a = new DataPoint();
                a.timestamp = c.getLong(0);
                a.count = c.getInt(1);
                a.label = c.getString(2);
                moonPhases.add(a);
                c.moveToNext();
            }

        } catch (Exception e) {

            Log.d(LOG_TAG, "getMoonPhases() exception: ", e);

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getMoonPhases() -> vrlCursor.close() exception: ", e);
            }
        }
        return moonPhases;
    }

    /**
     * Same replace-all pattern as the other list writers: delete, insert each entry's timestamp
     * and pipe-joined tags, and commit only if every row succeeded.
     */
    public boolean insertNamesDay2(ArrayList<TimedItem> namesDay) {
        try {
            database.beginTransaction();

            database.delete("namesday", null, null);
            for (TimedItem dp : namesDay) {
                namesdayStatement.clearBindings();

                bindNullableLong(namesdayStatement, (1), dp.timestamp);
                bindNullableString(namesdayStatement, (2), AppUtils.joinWithPipe(dp.tags));
                namesdayStatement.executeInsert();
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "insertNamesDay() exp:", ex);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Reads all name-day rows and splits each tag string back into a list with
     * AppUtils.toCharList.
     */
    public ArrayList<TimedItem> getNamesDay2() {
        ArrayList<TimedItem> namesDay = new ArrayList<TimedItem>();
        Cursor c = null;
        try {
            c = database.query("namesday", NAMESDAY_COLUMNS, null, null, null, null, null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                TimedItem a = new TimedItem();
                a.timestamp = c.getLong(0);
                a.tags = AppUtils.toCharList(c.getString(1));

                namesDay.add(a);
                c.moveToNext();
            }

        } catch (Exception e) {

            Log.d(LOG_TAG, "getNamesDay() exception: ", e);

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getNamesDay() -> vrlCursor.close() exception: ", e);
            }
        }
        // Sorting uses TimedItem's natural ordering and runs even when the read stopped early, so
        // a partial list is still returned sorted.
        Collections.sort(namesDay);
        return namesDay;
    }

    /**
     * Inserts one location row. The home flag depends only on whether the table is empty at that
     * moment: with zero rows it is stored as "true" and also set on the passed object; otherwise
     * "false" is stored, whatever a.getSelected() says. Every exception is caught and turned into
     * false, including the declared NullPointerException.
     */
    public boolean insertLocation(Location a) throws NullPointerException {
        try {
            database.beginTransaction();

            insertLocationStatement.clearBindings();
            // The id is narrowed to int and then boxed; a null id throws and the transaction rolls
            // back.
            bindNullableLong(insertLocationStatement, (1), new Long(a.getId().intValue()));
            bindNullableString(insertLocationStatement, (2), a.getCode());
            bindNullableString(insertLocationStatement, (3), a.getName());
            bindNullableString(insertLocationStatement, (4), a.getState());
            bindNullableString(insertLocationStatement, (5), a.getCountry());
            // countLocations runs inside this transaction, before this row is inserted, so the
            // first location ever added is the one that becomes home.
            if (countLocations() > 0) {
                bindNullableString(insertLocationStatement, (6), "false");
            } else {
                bindNullableString(insertLocationStatement, (6), "true");
                a.setSelected("true");
            }
            // Boolean-like and order fields are stored as their toString text, and the readers
            // pass that text back to the matching setters.
            bindNullableString(insertLocationStatement, (7), a.getVisible().toString());
            bindNullableString(insertLocationStatement, (8), a.getPinned().toString());
            bindNullableString(insertLocationStatement, (9), a.getSortOrder().toString());
            insertLocationStatement.executeInsert();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "insertLocation exp: ", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Returns the location whose city sorts first, or null when the table is empty or the query
     * fails. removeLocation uses it to choose a replacement home.
     */
    private Location getFirstLocation() {
        Cursor c = null;
        Location loc = null;
        try {
            c = database.query("location", LOCATION_COLUMNS, null, null, null, null, "city ASC");
            if (c.getCount() > 0) {
                c.moveToFirst();
                loc = new Location();
                loc.setId(c.getString(0));
                loc.setCode(c.getString(1));
                loc.setName(c.getString(2));
                loc.setState(c.getString(3));
                loc.setCountry(c.getString(4));
                loc.setSelected(c.getString(5));
                loc.setVisible(c.getString(6));
                loc.setPinned(c.getString(7));
                loc.setSortOrder(c.getString(8));
                if (loc.getPinned()) { // geolocation entries use a fixed id
                    loc.setId(-1000);
                }
                // Closing here and again in the finally block relies on close being harmless on an
                // already closed cursor.
                c.close();
                return loc;
            } else {
                return loc;
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "getFirstLocation exp: ", e);
        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getFirstLocation -> c.close() exp: ", e);
            }
        }
        return null;

    }

    /**
     * Rewrites all nine columns of the row whose id matches, without opening a transaction of its
     * own, so inside setHomeLocation or removeLocation it joins theirs. It returns true unless an
     * exception is thrown, even when no row matched.
     */
    public boolean updateLocationRow(Location a) {
        boolean ret = true;
        try {
            updateLocationStatement.clearBindings();
            bindNullableLong(updateLocationStatement, (1), new Long(a.getId().intValue()));
            bindNullableString(updateLocationStatement, (2), a.getCode());
            bindNullableString(updateLocationStatement, (3), a.getName());
            bindNullableString(updateLocationStatement, (4), a.getState());
            bindNullableString(updateLocationStatement, (5), a.getCountry());
            // A null selection flag throws on toString, which is reported as false rather than
            // propagated.
            bindNullableString(updateLocationStatement, (6), a.getSelected().toString());
            bindNullableString(updateLocationStatement, (7), a.getVisible().toString());
            bindNullableString(updateLocationStatement, (8), a.getPinned().toString());
            bindNullableString(updateLocationStatement, (9), a.getSortOrder().toString());
            // Position 10 feeds the WHERE id, which is bound to the same id as position 1, so the
            // row keeps its key.
            bindNullableString(updateLocationStatement, (10), a.getId().toString());
            updateLocationStatement.executeInsert();
        } catch (Exception e) {
            Log.d(LOG_TAG, "insertLocation exp: ", e);
            ret = false;
        }
        return ret;
    }

    /**
     * Marks a as home and b as not home, and writes both rows in one transaction. If either update
     * reports false, the early return skips setTransactionSuccessful and the finally block rolls
     * back a's row as well. The in-memory flags on a and b stay changed either way, and no other
     * row's flag is touched.
     */
    public boolean setHomeLocation(Location a, Location b) {
        boolean ret = false;
        try {
            database.beginTransaction();
            a.setSelected("true");
            b.setSelected("false");
            if (!updateLocationRow(a)) {
                return ret;
            }
            if (!updateLocationRow(b)) {
                return ret;
            }
            database.setTransactionSuccessful();
            ret = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "database, setHomeLocation ex", e);
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Deletes the row with a's id. When that row was home and others remain, the city that sorts
     * first is promoted: for example, deleting home city A from A, B and C leaves B as home. The
     * count and the lookup run in the same transaction, so they already see the deletion. The
     * promoting update's result is not checked.
     */
    public boolean removeLocation(Location a) {
        boolean ret = true;
        try {
            Log.d(LOG_TAG, "removeLocation");
            database.beginTransaction();
            database.delete("location", "id = ?", new String[]{a.getId().toString()});
            if (a.getSelected()) {
                if (countLocations() > 0) {

                    Location newHome = getFirstLocation();
                    if (newHome != null) {
                        newHome.setSelected("true");
                        updateLocationRow(newHome);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "database, removeLocation Locations ex", e);
            ret = false;
        } finally {
            database.endTransaction();
        }

        return ret;
    }

    /**
     * Merges incoming locations into the table: an id already stored is rewritten with the new
     * values but keeps its stored home flag, and an unknown id is inserted. Stored rows absent
     * from the input are left alone. It all commits as one transaction or rolls back and returns
     * false.
     */
    public boolean insertOrUpdateLocations(Vector<Location> locations) {
        try {
            database.beginTransaction();

            // locations already stored
            Vector<Location> oldLocationsVector = getAllLocations();

            for (int i = 0; i < locations.size(); i++) {
                Location loc = locations.get(i);

                boolean exist = false;
                for (int j = 0; j < oldLocationsVector.size(); j++) {
                    Location oldLoc = oldLocationsVector.get(j);
                    if (loc.getId().equals(oldLoc.getId())) {
                        exist = true;
                        // Copies the stored home flag onto the caller's object, so the update
                        // below cannot change which location is home.
                        loc.setSelected(oldLoc.getSelected().toString());
                        break;
                    }
                }

                if (exist) {
                    ContentValues c = new ContentValues();
                    c.put("id", loc.getId());
                    c.put("area", loc.getCode());
                    c.put("city", loc.getName());
                    c.put("sign", loc.getState());
                    c.put("temperature", loc.getCountry());

                    c.put("is_home_location", loc.getSelected().toString());
                    c.put("is_detailed_forecast", loc.getVisible().toString());
                    c.put("is_geolocation", loc.getPinned().toString());
                    c.put("location_id", loc.getSortOrder().toString());
                    database.update("location", c, "id = ?", new String[]{loc.getId().toString()});
                } else {
                    ContentValues c = new ContentValues();
                    c.put("id", loc.getId());
                    c.put("area", loc.getCode());
                    c.put("city", loc.getName());
                    c.put("sign", loc.getState());
                    c.put("temperature", loc.getCountry());
                    // The count sees inserts made earlier in this call. For example, [X, Y] into
                    // an empty table makes X home (count 0) and Y not home (count 1).
                    if (countLocations() > 0) {
                        c.put("is_home_location", "false");
                    } else {
                        c.put("is_home_location", "true");
                        loc.setSelected("true");
                    }

                    c.put("is_detailed_forecast", loc.getVisible().toString());
                    c.put("is_geolocation", loc.getPinned().toString());
                    c.put("location_id", loc.getSortOrder().toString());
                    database.insert("location", null, c);
                }
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d(LOG_TAG, "database, insertOrUpdate Locations ex", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }


    /**
     * Same row mapping as getAllLocations, but keyed by id. Every pinned row gets id -1000, so two
     * pinned rows share one key and only the later one in query order stays in the map; the
     * HashMap also discards the query's ordering.
     */
    public HashMap<Integer, Location> getAllLocationsById() {
        HashMap<Integer, Location> rv = new HashMap<Integer, Location>();
        Cursor c = null;
        try {

            c = database.query("location", LOCATION_COLUMNS, null, null, null, null, "is_home_location DESC, area ASC");

            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                Location l = new Location();
                l.setId(c.getString(0));
                l.setCode(c.getString(1));
                l.setName(c.getString(2));
                l.setState(c.getString(3));
                l.setCountry(c.getString(4));
                l.setSelected(c.getString(5));
                l.setVisible(c.getString(6));
                l.setPinned(c.getString(7));
                l.setSortOrder(c.getString(8));
                if (l.getPinned()) { // geolocation entries use a fixed id
                    l.setId(-1000);
                }
                rv.put(l.getId(), l);
                c.moveToNext();
            }

        } catch (Exception e) {

            Log.d(LOG_TAG, "getAllLocationsOld() exp: ", e);

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getAllLocationsOld() cursor close exp: ", e);
            }
        }
        return rv;
    }

    /**
     * Returns locations with the home row first and then sorted by area. The flag is stored as
     * text, so DESC puts "true" before "false" because 't' sorts after 'f'. On error, the rows
     * read before the failure are returned.
     */
    public Vector<Location> getAllLocations() {
        Vector<Location> rv = new Vector<Location>();
        Cursor c = null;
        try {

            c = database.query("location", LOCATION_COLUMNS, null, null, null, null, "is_home_location DESC, area ASC");

            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                Location l = new Location();
                l.setId(c.getString(0));
                l.setCode(c.getString(1));
                l.setName(c.getString(2));
                l.setState(c.getString(3));
                l.setCountry(c.getString(4));
                l.setSelected(c.getString(5));
                l.setVisible(c.getString(6));
                l.setPinned(c.getString(7));
                l.setSortOrder(c.getString(8));
                if (l.getPinned()) { // geolocation entries use a fixed id
                    l.setId(-1000);
                }
                rv.add(l);
                c.moveToNext();
            }

        } catch (Exception e) {

            Log.d(LOG_TAG, "getAllLocationsOld() exp: ", e);

        } finally {
            try {
                c.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getAllLocationsOld() cursor close exp: ", e);
            }
        }
        return rv;

    }

    /**
     * Reads every forecast row by FORECAST_COLUMNS index and keys it by forecastID. The astro
     * block has its own try, so a failure there only leaves astro unset and keeps the row.
     * AstroTimes is attached only when it is not empty.
     */
    public HashMap<Long, Forecast> getForecastsById() {
        HashMap<Long, Forecast> map = new HashMap<Long, Forecast>();
        Cursor rcv = null;
        try {
            rcv = database.query("forecast", FORECAST_COLUMNS, null, null, null, null, null);
            int count = rcv.getCount();
            rcv.moveToFirst();
            for (int i = 0; i < count; i++) {
                Forecast f = new Forecast();
                f.setSummary(rcv.getString(0));
                f.setPressure(rcv.getString(1));
                f.setWindSpeed(rcv.getString(2));
                f.setWindDirection(rcv.getString(3));
                f.setHumidity(rcv.getString(4));
                f.setCloudCover(rcv.getString(5));
                f.setPrecipitation(rcv.getString(6));
                f.setDewPoint(rcv.getString(7));
                f.setTemperature(rcv.getString(8));
                f.setFeelsLike(rcv.getString(9));
                f.setUvIndex(rcv.getString(10));
                f.setVisibility(rcv.getString(11));
                f.setStartMillis(rcv.getLong(12));
                f.setSunset(rcv.getString(13));
                f.setSunrise(rcv.getString(14));
                f.setEndMillis(rcv.getLong(15));
                f.setMoonPhase(rcv.getString(16));
                f.setWeatherCode(rcv.getInt(17));
                f.setDaytimeValue(rcv.getInt(18));

                try {
                    AstroTimes at = new AstroTimes();
                    at.sunrise = rcv.getLong(19);
                    at.sunset = rcv.getLong(20);
                    at.moonrise = rcv.getLong(21);
                    at.moonset = rcv.getLong(22);
                    at.dayLength = rcv.getInt(23);
                    at.nightLength = rcv.getInt(24);
                    if (!at.isEmpty()) {
                        f.setAstro(at);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "getAllForecastsOld ASTRO exp:", e);
                }

                // Column 25 is forecastID, and setTimestamp stores it so getTimestamp can serve as
                // the map key on the next line; rows sharing an id overwrite one another.
                f.setTimestamp(rcv.getLong(25));
                map.put(f.getTimestamp(), f);
                rcv.moveToNext();
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "getAllForecastsOld, ex", e);

        } finally {
            try {
                rcv.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getAllForecastsOld, ex", e);
            }

        }
        return map;
    }

    /**
     * For each area key, deletes that area's rows and inserts its list; areas missing from the map
     * keep their forecasts. All areas share one transaction, so one failing row undoes every area
     * and returns false. A null list for a key throws and is handled the same way.
     */
    public boolean insertForecastsWithAstro(HashMap<Integer, ArrayList<Forecast>> map) {
        boolean ret = true;
        // Fill in forecasts

        try {
            database.beginTransaction();

            for (Integer key : map.keySet()) {
                database.delete("forecast", "area_id = ?", new String[]{key.toString()});
                ArrayList<Forecast> vrl = map.get(key);

                for (int i = 0; i < vrl.size(); i++) {

                    Forecast forecast = vrl.get(i);
                    forecastStatement.clearBindings();
                    bindNullableString(forecastStatement, (1), forecast.getSummary());
                    bindNullableString(forecastStatement, (2), forecast.getPressure());
                    bindNullableString(forecastStatement, (3), forecast.getWindSpeed());
                    bindNullableString(forecastStatement, (4), forecast.getWindDirection());
                    bindNullableString(forecastStatement, (5), forecast.getHumidity());
                    // Position 6 is area_id, filled from the forecast's weather code rather than
                    // from the map key, so getForecastsByArea groups rows by this bound value.
                    bindNullableLong(forecastStatement, (6), new Long(forecast.getWeatherCode().intValue()));
                    bindNullableString(forecastStatement, (7), forecast.getCloudCover());
                    bindNullableString(forecastStatement, (8), forecast.getPrecipitation());
                    bindNullableString(forecastStatement, (9), forecast.getDewPoint());
                    bindNullableString(forecastStatement, (10), forecast.getTemperature());
                    bindNullableString(forecastStatement, (11), forecast.getFeelsLike());
                    bindNullableString(forecastStatement, (12), forecast.getUvIndex());
                    bindNullableString(forecastStatement, (13), forecast.getVisibility());
                    bindNullableLong(forecastStatement, (14), forecast.getStartTime());
                    bindNullableString(forecastStatement, (15), forecast.getSunset());
                    bindNullableString(forecastStatement, (16), forecast.getSunrise());
                    bindNullableLong(forecastStatement, (17), forecast.getEndTime());
                    bindNullableString(forecastStatement, (18), forecast.getMoonPhase());
                    // Position 19 is is_night, filled from the daytime value.
                    bindNullableLong(forecastStatement, (19), new Long(forecast.getDaytimeValue()));

                    AstroTimes at = forecast.getAstro();
                    // Positions 20 to 25 are bound only when astro data is present and non-empty;
                    // otherwise clearBindings has already left them NULL for this row.
                    if (at != null && !at.isEmpty()) {
                        bindNullableLong(forecastStatement, (20), forecast.getAstro().sunrise);
                        bindNullableLong(forecastStatement, (21), forecast.getAstro().sunset);
                        bindNullableLong(forecastStatement, (22), forecast.getAstro().moonrise);
                        bindNullableLong(forecastStatement, (23), forecast.getAstro().moonset);
                        // Day and night lengths are stored as text; the readers fetch them back
                        // with getInt.
                        bindNullableString(forecastStatement, (24), String.valueOf(forecast.getAstro().dayLength));
                        bindNullableString(forecastStatement, (25), String.valueOf(forecast.getAstro().nightLength));
                    }


                    // executeInsert returns the new rowid, or -1 on failure. Only a real rowid is
                    // written back as the forecast's timestamp, so the caller's objects end up
                    // holding their stored row ids.
                    long id = forecastStatement.executeInsert();
                    if (id != -1) {
                        forecast.setTimestamp(id);
                    }
                    ContentValues c = new ContentValues();
                    c.put("area_id", forecast.getWeatherCode());


                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "putForecastsOld exp:", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Groups every forecast row into per-area lists keyed by column 17 (area_id), which also
     * becomes each forecast's weather code. Rows within a list keep the query's natural order, and
     * an exception returns the groups built so far.
     */
    public HashMap<Integer, ArrayList<Forecast>> getForecastsByArea() {
        HashMap<Integer, ArrayList<Forecast>> map = new HashMap<Integer, ArrayList<Forecast>>();
        Cursor rcv = null;
        try {
            rcv = database.query("forecast", FORECAST_COLUMNS, null, null, null, null, null);
            int count = rcv.getCount();
            rcv.moveToFirst();
            for (int i = 0; i < count; i++) {
                Forecast f = new Forecast();
                f.setSummary(rcv.getString(0));
                f.setPressure(rcv.getString(1));
                f.setWindSpeed(rcv.getString(2));
                f.setWindDirection(rcv.getString(3));
                f.setHumidity(rcv.getString(4));
                f.setCloudCover(rcv.getString(5));
                f.setPrecipitation(rcv.getString(6));
                f.setDewPoint(rcv.getString(7));
                f.setTemperature(rcv.getString(8));
                f.setFeelsLike(rcv.getString(9));
                f.setUvIndex(rcv.getString(10));
                f.setVisibility(rcv.getString(11));
                f.setStartMillis(rcv.getLong(12));
                f.setSunset(rcv.getString(13));
                f.setSunrise(rcv.getString(14));
                f.setEndMillis(rcv.getLong(15));
                f.setMoonPhase(rcv.getString(16));
                f.setWeatherCode(rcv.getInt(17));
                f.setDaytimeValue(rcv.getInt(18));

                try {
                    AstroTimes at = new AstroTimes();
                    at.sunrise = rcv.getLong(19);
                    at.sunset = rcv.getLong(20);
                    at.moonrise = rcv.getLong(21);
                    at.moonset = rcv.getLong(22);
                    at.dayLength = rcv.getInt(23);
                    at.nightLength = rcv.getInt(24);
                    if (!at.isEmpty()) {
                        f.setAstro(at);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "getAllForecastsOld ASTRO exp:", e);
                }
                // The first row seen for an area creates its list, and later rows for that area
                // append to it.
                if (map.get(f.getWeatherCode()) == null) {
                    ArrayList<Forecast> newVrl = new ArrayList<Forecast>();
                    newVrl.add(f);
                    map.put(f.getWeatherCode(), newVrl);
                } else {
                    map.get(f.getWeatherCode()).add(f);
                }

                rcv.moveToNext();
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "getAllForecastsOld, ex", e);

        } finally {
            try {
                rcv.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "getAllForecastsOld, ex", e);
            }

        }
        return map;
    }

    /**
     * Deletes every forecast row whose area_id equals the location's id, outside any transaction.
     * It returns true even when nothing matched, and false for a null location or when the delete
     * throws.
     */
    public boolean removeForecastsForLocation(Location a) {
        boolean ret = true;
        Log.d(LOG_TAG, "removeForecastsForLocation");
        if (a != null) {
            try {
                database.delete("forecast", "area_id = ?", new String[]{a.getId().toString()});
                return ret;
            } catch (Exception e) {
                Log.d(LOG_TAG, "removeForecastsForLocation exp: ", e);
            }
        }
        return false;
    }

    /**
     * Same per-area delete-and-insert as insertForecastsWithAstro in one transaction, but the
     * inserted rowids are discarded, so the caller's forecasts keep their existing timestamps.
     */
    public boolean insertForecasts(HashMap<Integer, ArrayList<Forecast>> map) {
        boolean ret = true;
        // Fill in forecasts

        try {
            database.beginTransaction();

            for (Integer key : map.keySet()) {
                database.delete("forecast", "area_id = ?", new String[]{key.toString()});
                ArrayList<Forecast> vrl = map.get(key);

                for (int i = 0; i < vrl.size(); i++) {

                    Forecast forecast = vrl.get(i);
                    forecastStatement.clearBindings();
                    bindNullableString(forecastStatement, (1), forecast.getSummary());
                    bindNullableString(forecastStatement, (2), forecast.getPressure());
                    bindNullableString(forecastStatement, (3), forecast.getWindSpeed());
                    bindNullableString(forecastStatement, (4), forecast.getWindDirection());
                    bindNullableString(forecastStatement, (5), forecast.getHumidity());
                    // As in the astro variant, area_id comes from each forecast's weather code; a
                    // null code throws and rolls back the whole batch.
                    bindNullableLong(forecastStatement, (6), new Long(forecast.getWeatherCode().intValue()));
                    bindNullableString(forecastStatement, (7), forecast.getCloudCover());
                    bindNullableString(forecastStatement, (8), forecast.getPrecipitation());
                    bindNullableString(forecastStatement, (9), forecast.getDewPoint());
                    bindNullableString(forecastStatement, (10), forecast.getTemperature());
                    bindNullableString(forecastStatement, (11), forecast.getFeelsLike());
                    bindNullableString(forecastStatement, (12), forecast.getUvIndex());
                    bindNullableString(forecastStatement, (13), forecast.getVisibility());
                    bindNullableLong(forecastStatement, (14), forecast.getStartTime());
                    bindNullableString(forecastStatement, (15), forecast.getSunset());
                    bindNullableString(forecastStatement, (16), forecast.getSunrise());
                    bindNullableLong(forecastStatement, (17), forecast.getEndTime());
                    bindNullableString(forecastStatement, (18), forecast.getMoonPhase());
                    bindNullableLong(forecastStatement, (19), new Long(forecast.getDaytimeValue()));

                    // Astro columns left unbound stay NULL because clearBindings ran at the start
                    // of this row.
                    AstroTimes at = forecast.getAstro();
                    if (at != null && !at.isEmpty()) {
                        bindNullableLong(forecastStatement, (20), forecast.getAstro().sunrise);
                        bindNullableLong(forecastStatement, (21), forecast.getAstro().sunset);
                        bindNullableLong(forecastStatement, (22), forecast.getAstro().moonrise);
                        bindNullableLong(forecastStatement, (23), forecast.getAstro().moonset);
                        bindNullableString(forecastStatement, (24), String.valueOf(forecast.getAstro().dayLength));
                        bindNullableString(forecastStatement, (25), String.valueOf(forecast.getAstro().nightLength));
                    }


                    forecastStatement.executeInsert();
                    ContentValues c = new ContentValues();
                    c.put("area_id", forecast.getWeatherCode());
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(LOG_TAG, "putForecastsOld exp:", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return ret;
    }


    /**
     * Maps a Java null to SQL NULL, because SQLiteStatement.bindString rejects a null value; every
     * string column bound in this class goes through here.
     */
    private void bindNullableString(SQLiteStatement stmt, int field, String value) {
        if (value != null) {
            stmt.bindString(field, value);
        } else {
            stmt.bindNull(field);
        }
    }

    /**
     * Unboxes only non-null values, so a missing Long is stored as NULL instead of throwing during
     * unboxing.
     */
    private void bindNullableLong(SQLiteStatement stmt, int field, Long value) {
        if (value != null) {
            stmt.bindLong(field, value);
        } else {
            stmt.bindNull(field);
        }
    }
}
