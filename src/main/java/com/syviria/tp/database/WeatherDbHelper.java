/*
 * Defines the SQLite schema for articles, locations, forecasts, warnings, warning provinces, moon
 * phases and namesday as SQL strings plus column-name constants. SQLiteOpenHelper uses these to
 * create the schema or migrate it to DB_VERSION. onCreate builds every table for a new file;
 * onUpgrade either rebuilds everything or applies staged steps, depending on the stored version.
 * Two boolean flags, need-to-refresh and refreshing, live in SharedPreferences so they survive
 * restarts; the upgrade path and static accessors read and write them.
 */
package com.syviria.tp.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syviria.tp.PogodaProcess;

public class WeatherDbHelper extends SQLiteOpenHelper {

    /**
     * Column-name constants must match the spellings in the CREATE statements, because queries are
     * built from them.
     */
    public static final String PRESSURE_MSL = "pressmsl";
    public static final String FORECAST_TIME = "forecast_time";
    public static final String TEMP_MAX = "temp_max";
    public static final String FORECAST_DATE = "forecast_date";
    public static final String TEMP_MIN = "temp_min";
    public static final String SIGN_HUMAN = "signHuman";
    public static final String IS_NIGHT = "is_night";
    public static final String SUNRISE = "sunrise";
    public static final String SUNSET = "sunset";
    public static final String MOONRISE = "moonrise";
    public static final String MOONSET = "moonset";
    public static final String DAY_LENGTH = "day_length";
    public static final String NIGHT_LENGTH = "night_length";
    public static final String FORECAST_ID = "forecastID";
    public static final String AREA = "area";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    public static final String SIGN = "sign";
    public static final String TEMPERATURE = "temperature";
    public static final String IS_HOME_LOCATION = "is_home_location";
    public static final String IS_DETAILED_FORECAST = "is_detailed_forecast";
    public static final String IS_GEOLOCATION = "is_geolocation";
    public static final String LOCATION_ID = "location_id";
    public static final String ID = "id";
    public static final String NAME = "name";

    public static final String TABLE_ARTICLE = "article";

    /**
     * The table name is spelled moonpahses here and in TABLE_MOON_PHASES, and both must stay
     * identical for queries to find the table.
     */
    private static final String CREATE_MOON_PHASES_TABLE =
            "CREATE TABLE moonpahses (moon_date TEXT, moon_icon TEXT, moon_name TEXT);";

    private static final String CREATE_NAMESDAY_TABLE =
            "CREATE TABLE namesday (namesday_date TEXT, namesday_names TEXT);";

    public static final String WARNING_IDS = "warning_ids";
    /**
     * Warnings reuse the generic id and name columns, so WARNING_ID and ID are the same string.
     */
    public static final String WARNING_ID = ID;
    public static final String WARNING_NAME = NAME;
    public static final String WARNING_DESCRIPTION = "description";
    public static final String RECOMMENDATIONS = "recommendations";
    public static final String THREATS = "threats";
    public static final String BEGIN = "begin";
    public static final String END = "end";

    public static final String MOON_NAME = "moon_name";
    public static final String MOON_ICON = "moon_icon";
    public static final String MOON_DATE = "moon_date";
    public static final String NAMESDAY_DATE = "namesday_date";
    public static final String NAMESDAY_NAMES = "namesday_names";

    private static final String LOG_TAG = "DBHelper";
    private static final String DATABASE_NAME = "twojapogoda3.db";
    /**
     * Articles keep the photo as a BLOB; every other column except the integer id is TEXT.
     */
    private static final String CREATE_ARTICLE_TABLE =
            "CREATE TABLE article (id INTEGER PRIMARY KEY, title TEXT, link TEXT, photo BLOB, thumbnail TEXT, description TEXT, body TEXT, create_at TEXT);";
    /**
     * Created with is_geolocation and location_id already present. That is why onUpgrade returns
     * before the version-102 ALTER step after a full rebuild.
     */
    private static final String CREATE_LOCATION_TABLE =
            "CREATE TABLE location (id INTEGER PRIMARY KEY, area TEXT, city TEXT, sign TEXT, temperature TEXT, is_home_location BOOLEAN, is_detailed_forecast BOOLEAN, is_geolocation BOOLEAN, location_id INTEGER);";
    /**
     * Only a prefix; onUpgrade appends the column name and type.
     */
    private static final String ALTER_LOCATION_ADD_COLUMN =
            "ALTER TABLE location ADD COLUMN ";
    private static final String UPDATE_LOCATION_ID =
            "UPDATE location SET location_id = id";
    /**
     * Writes the text 'false' rather than 0 into every row, and SQLite keeps it as text in a
     * BOOLEAN column.
     */
    private static final String UPDATE_LOCATION_GEOLOCATION =
            "UPDATE location SET is_geolocation = 'false'";
    /**
     * forecastID is the only key and is AUTOINCREMENT. Nearly every measurement is stored as TEXT,
     * with only is_night as INTEGER.
     */
    private static final String CREATE_FORECAST_TABLE =
            "CREATE TABLE forecast (sign_clouds_cover TEXT, signHuman TEXT, biomet TEXT, termika TEXT, wind_direction TEXT, area_id TEXT, wind_speed TEXT, precip TEXT, wind_gust TEXT, tmp2m TEXT, apparent TEXT, relhum TEXT, pressmsl TEXT, forecast_time TEXT, temp_min TEXT, temp_max TEXT, forecast_date TEXT, sign TEXT, is_night INTEGER, sunrise TEXT, sunset TEXT, moonrise TEXT, moonset TEXT, day_length TEXT, night_length TEXT, forecastID INTEGER primary key AUTOINCREMENT );";
    private static final String ALTER_FORECAST_ADD_COLUMN =
            "ALTER TABLE forecast ADD COLUMN ";
    private static final String CREATE_WARNINGS_PROVINCES_TABLE =
            "CREATE TABLE warnings_provinces (id INTEGER PRIMARY KEY, name TEXT, warning_ids TEXT);";
    private static final String CREATE_WARNINGS_TABLE =
            "CREATE TABLE warnings (id INTEGER PRIMARY KEY, name TEXT, description TEXT, threats TEXT, recommendations TEXT, begin TEXT, end TEXT);";

    private static final String TAG = WeatherDbHelper.class.getSimpleName();
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it runs
     * onUpgrade with the old value, so each new step needs a matching oldVersion guard there.
     */
    private static final Integer DB_VERSION = 102;
    private static boolean DEBUG = false;
    public static final String TABLE_LOCATION = "location";
    public static final String TABLE_FORECAST = "forecast";
    public static final String TABLE_WARNINGS_PROVINCES = "warnings_provinces";
    public static final String TABLE_WARNINGS = "warnings";
    public static final String TABLE_MOON_PHASES = "moonpahses";
    public static final String TABLE_NAMESDAY = "namesday";
    public static final String COLUMN_ID = "id";
    public static final String TITLE = "title";
    public static final String LINK = "link";
    public static final String PHOTO = "photo";
    public static final String THUMBNAIL = "thumbnail";
    public static final String DESCRIPTION = "description";
    public static final String BODY = "body";
    public static final String CREATED_AT = "create_at";
    public static final String AREA_ID = "area_id";
    public static final String SIGN_CLOUDS_COVER = "sign_clouds_cover";
    public static final String BIOMET = "biomet";
    public static final String TERMIKA = "termika";
    public static final String WIND_DIRECTION = "wind_direction";
    public static final String WIND_SPEED = "wind_speed";
    public static final String PRECIP = "precip";
    public static final String WIND_GUST = "wind_gust";
    public static final String TMP_2M = "tmp2m";
    public static final String APPARENT = "apparent";
    public static final String REL_HUM = "relhum";

    /**
     * Opens the file named by DATABASE_NAME at DB_VERSION. The helper opens lazily, so onCreate or
     * onUpgrade runs on the first getReadableDatabase or getWritableDatabase call.
     */
    public WeatherDbHelper(Context context, int i) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        if(DEBUG)
            Log.d(LOG_TAG, "onCreate");
        try {
            sqLiteDatabase.execSQL(CREATE_ARTICLE_TABLE);
            sqLiteDatabase.execSQL(CREATE_LOCATION_TABLE);
            sqLiteDatabase.execSQL(CREATE_FORECAST_TABLE);
            sqLiteDatabase.execSQL(CREATE_WARNINGS_PROVINCES_TABLE);
            sqLiteDatabase.execSQL(CREATE_WARNINGS_TABLE);
            sqLiteDatabase.execSQL(CREATE_MOON_PHASES_TABLE);
            sqLiteDatabase.execSQL(CREATE_NAMESDAY_TABLE);
            if(DEBUG)
                Log.d(LOG_TAG, "onCreate -> end");
        }
        catch (Throwable th){
            if(DEBUG)
                Log.e(LOG_TAG, TAG, th);
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if(DEBUG) Log.d(LOG_TAG,"onUpgrade, old db version: "+ oldVersion + ", new version: " + newVersion);
        try {
            if(oldVersion < 100){
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTICLE);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_FORECAST);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_WARNINGS);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_WARNINGS_PROVINCES);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_MOON_PHASES);
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAMESDAY);
                // The fresh schema already holds every column, so returning here keeps the ALTER
                // TABLE steps below from adding duplicates.
                this.onCreate(sqLiteDatabase);
                return;
            }
            else if(oldVersion < 101) {
                if(DEBUG)
                    Log.d(LOG_TAG,"Przjescie z bazy danych 2.7 do bazy danych 3.0");
                // Location and article rows are kept; only forecast is dropped. The newer tables
                // use plain CREATE TABLE, which fails if one already exists, and that aborts the
                // upgrade.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_FORECAST);

                sqLiteDatabase.execSQL(CREATE_FORECAST_TABLE);
                sqLiteDatabase.execSQL(CREATE_WARNINGS_PROVINCES_TABLE);
                sqLiteDatabase.execSQL(CREATE_WARNINGS_TABLE);
                sqLiteDatabase.execSQL(CREATE_MOON_PHASES_TABLE);
                sqLiteDatabase.execSQL(CREATE_NAMESDAY_TABLE);
                // Marks data as needing refresh in preferences before the data manager is told of
                // the upgrade. A null PogodaProcess.dataManager would fail the whole upgrade
                // through the catch below.
                setNeedToRefresh(true);
                PogodaProcess.dataManager.onDatabaseUpgrade();
            }
            // Not an else branch: version-100 files reach this step after the block above.
            if(oldVersion < 102) {
                if(DEBUG)
                    Log.d(LOG_TAG, "Update bazy danych (dodanie flagi geolokacji i location_id)");

                sqLiteDatabase.execSQL(ALTER_LOCATION_ADD_COLUMN  + IS_GEOLOCATION + " BOOLEAN;");
                sqLiteDatabase.execSQL(ALTER_LOCATION_ADD_COLUMN  + LOCATION_ID + " INTEGER;");
                // Seeds location_id from the existing primary key so old rows get a value instead
                // of null. This must run after the column has been added.
                sqLiteDatabase.execSQL(UPDATE_LOCATION_ID);
                sqLiteDatabase.execSQL(UPDATE_LOCATION_GEOLOCATION);
            }
        }
        catch (Throwable th) {
            if(DEBUG) Log.e(LOG_TAG, "onUpgrade exp: ", th);
            // Rethrown so the failure reaches the caller opening the database, and
            // SQLiteOpenHelper does not record the new version for a partial migration.
            throw new RuntimeException(th);
        }
    }

    /**
     * Stored in the private preferences file dbhelperdata under needtorefresh. commit writes
     * synchronously, and its success result is ignored.
     */
    public static void setNeedToRefresh(boolean need) {
        if(DEBUG) Log.d(LOG_TAG,"saveNeedToRefresh: " + need);
        String name = "dbhelperdata";
        String key = "needtorefresh";
        SharedPreferences preferences = PogodaProcess.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, need);
        editor.commit();
    }

    /**
     * Reads the same file and key as setNeedToRefresh; returns false when the flag was never
     * written.
     */
    public static boolean isNeedToRefresh() {
        String name = "dbhelperdata";
        String key = "needtorefresh";
        SharedPreferences preferences = PogodaProcess.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        boolean need = preferences.getBoolean(key, false);
        if(DEBUG) Log.d(LOG_TAG,"loadNeedToRefresh, return: " + need);
        return need;
    }

    /**
     * Uses a separate preferences file and key from the need-to-refresh flag, so the two flags
     * change independently.
     */
    public static void setRefreshing(boolean bool) {
        if(DEBUG) Log.d(LOG_TAG,"saveRefreshing: " + bool);
        String name = "DB_HELPER_REFRESHING_FILE";
        String key = "DB_HELPER_REFRESHING_KEY";
        SharedPreferences preferences = PogodaProcess.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, bool);
        editor.commit();
    }

    /**
     * Defaults to false, so a flag never set reads as not refreshing; a value left true survives
     * process restarts.
     */
    public static boolean isRefreshing() {
        String name = "DB_HELPER_REFRESHING_FILE";
        String key = "DB_HELPER_REFRESHING_KEY";
        SharedPreferences preferences = PogodaProcess.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        boolean bool = preferences.getBoolean(key, false);
        if(DEBUG) Log.d(LOG_TAG,"loadIsToRefreshing, return: " + bool);
        return bool;
    }
}
