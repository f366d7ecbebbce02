/*
 * Stores per-widget location and forecast data in private SharedPreferences files, and provides
 * small drawing helpers for widget views. Location records and the shown flag live in a file named
 * by the widget id, with an optional sublocation suffix. Each forecast slot gets its own file,
 * named by the widget id plus a weather index. Save methods write through an editor and commit,
 * while load methods always build a fresh model object and fill defaults for absent keys, so they
 * never return null. renderText draws a string into a bitmap with a bundled font, dpToPx converts
 * sizes for it, and getWidgetHostType reports where a widget is hosted.
 */
package com.syviria.tp.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.models.AstroTimes;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.Location;

public class WidgetPreferences
{
	/**
	 * Stored in the same file as a location with sublocation 0 or below, so clearing that location
	 * also resets this flag.
	 */
	public static final String widgetStateKey = "widgetdemo_prefs_abc_state";

	/**
	 * Key strings do not describe the Location fields they hold; saveLocation and loadLocation
	 * pair each key with the same field, so any re-pairing has to be made in both.
	 */
	public static final String locationAreaKey = "PREFS_LOCATION_AREA_KEY";
	public static final String locationCityKey = "PREFS_LOCATION_CITY_KEY";
	public static final String locationSignKey = "PREFS_LOCATION_SIGN_KEY";
	public static final String locationTemperatureKey = "PREFS_LOCATION_TEMPERATURE_KEY";
	public static final String locationIsHomeKey = "PREFS_LOCATION_IS_HOME_LOCATION_KEY";
	public static final String locationIsDetailedForecastKey = "PREFS_LOCATION_IS_DETAILED_FORECAST_KEY";
	public static final String locationIsGeolocationKey = "PREFS_LOCATION_IS_GEOLOCATION";
	public static final String locationIdKey = "PREFS_LOCATION_ID_KEY";
	public static final String locationLocationIdKey = "PREFS_LOCATION_LOCATION_ID";

	public static final String intentLocationKey = "INTENT_LOCATION_KEY";
	public static final String intentHasLocationKey = "INTENT_HAS_LOCATION_KEY";
	public static final String intentFromWidgetForecastNumberKey = "INTENT_FROM_WIDGET_FORECAST_NUMBER_KEY";

	/**
	 * Base name for per-widget files; widget id 12 gives "widgetdemo_prefs_file12", and
	 * sublocation 2 gives "widgetdemo_prefs_file12_2".
	 */
	public static final String prefsFileName = "widgetdemo_prefs_file";
	/**
	 * Forecast files always carry both suffixes, so widget 12 with weather 0 uses
	 * "widgetdemo_prefs_forecast_file12_0".
	 */
	public static final String forecastFileName = "widgetdemo_prefs_forecast_file";

	public static final String forecastSignCloudsCoverKey = "PREFS_FORECAST_SIGN_CLOUDS_COVER";
	public static final String forecastBiometKey = "PREFS_FORECAST_BIOMET";
	public static final String forecastTermikaKey = "PREFS_FORECAST_TERMIKA";
	public static final String forecastSignHumanKey = "PREFS_FORECAST_SIGN_HUMAN";
	public static final String forecastWindSpeedKey = "PREFS_FORECAST_WIND_SPEED";
	public static final String forecastPrecipKey = "PREFS_FORECAST_PRECIP";
	public static final String forecastTmp2mKey = "PREFS_FORECAST_TMP2M";
	public static final String forecastWindDirectionKey = "PREFS_FORECAST_WIND_DIRECTION";
	public static final String forecastWindGustKey = "PREFS_FORECAST_WIND_GUST";
	/**
	 * Used as a complete key for the feels-like value, not joined with anything.
	 */
	public static final String forecastApparentPrefix = "PREFS_FORECASTAPPARENT_";
	public static final String forecastRelhumKey = "PREFS_FORECAST_RELHUM";
	public static final String forecastPressmslKey = "PREFS_FORECAST_PRESSMSL";
	public static final String forecastTempMaxKey = "PREFS_FORECAST_TEMP_MAX";
	public static final String forecastTempMinKey = "PREFS_FORECAST_TEMP_MIN";
	public static final String forecastSignKey = "PREFS_FORECAST_SIGN";
	public static final String forecastAreaIdKey = "PREFS_FORECAST_AREA_ID";

	public static final String forecastTimeKey = "PREFS_FORECAST_FORECAST_TIME";
	public static final String forecastIsNightKey = "PREFS_FORECAST_IS_NIGHT";
	public static final String forecastDateKey = "PREFS_FORECAST_FORECAST_DATE";
	public static final String firstHoursTimeKey = "PREFS_FORECAST_FIRST_HOURS_TIME";
	public static final String forecastIdKey = "PREFS_FORECAST_FORECAST_ID";

	public static final String astroSunriseKey = "PREFS_FORECAST_ASTRO_SUNRISE";
	public static final String astroSunsetKey = "PREFS_FORECAST_ASTRO_SUNSET";
	public static final String astroMoonriseKey = "PREFS_FORECAST_ASTRO_MOONRISE";
	public static final String astroDayLengthKey = "PREFS_FORECAST_ASTRO_DAY_LENGTH";
	public static final String astroMoonsetKey = "PREFS_FORECAST_ASTRO_MOONSET";
	public static final String astroNightLengthKey = "PREFS_FORECAST_ASTRO_NIGHT_LENGHT";

	/**
	 * A null location writes nothing and leaves any earlier record in place.
	 */
	public static void saveLocation(Location location, Context context, int widgetId, int sublocation)
	{
		if (location != null)
		{
			// Any sublocation of 0 or below maps to the bare widget file, so 0 and -1 address the
			// same record.
			SharedPreferences.Editor editor = context.getSharedPreferences(sublocation <= 0 ? prefsFileName + widgetId :
					(prefsFileName + widgetId + "_" + sublocation), Context.MODE_PRIVATE).edit();


			editor.putInt(locationIdKey, location.getId());
    		editor.putString(locationAreaKey, location.getCode());
            editor.putString(locationCityKey, location.getName());
            editor.putString(locationSignKey, location.getState());
            editor.putString(locationTemperatureKey, location.getCountry());
            editor.putBoolean(locationIsHomeKey, location.getSelected());
			editor.putBoolean(locationIsDetailedForecastKey, location.getVisible());
			editor.putBoolean(locationIsGeolocationKey, location.getPinned());
			editor.putInt(locationLocationIdKey, location.getSortOrder());

			// commit writes synchronously before returning, so a load that runs right afterwards
			// sees the new values; its boolean result is not checked.
			editor.commit();
		}
	}

    /**
     * Missing keys produce id 0, empty strings and false flags, so a location that was never saved
     * comes back as a blank object rather than null.
     */
    public static Location loadLocation(Context context, int widgetId, int sublocation)
    {
        // The file name must be built exactly as in saveLocation, or the load reads a different,
        // empty file.
        SharedPreferences prefs = context.getSharedPreferences(sublocation <= 0 ? prefsFileName + widgetId :
				(prefsFileName + widgetId + "_" + sublocation), Context.MODE_PRIVATE);
        Location location = new Location();

		location.setId(prefs.getInt(locationIdKey, 0));
    	location.setCode(prefs.getString(locationAreaKey, ""));
        location.setName(prefs.getString(locationCityKey, ""));
        location.setState(prefs.getString(locationSignKey, ""));
        location.setCountry(prefs.getString(locationTemperatureKey, ""));
        location.setSelected(prefs.getBoolean(locationIsHomeKey, false));
		location.setVisible(prefs.getBoolean(locationIsDetailedForecastKey, false));
		location.setPinned(prefs.getBoolean(locationIsGeolocationKey, false));
		location.setSortOrder(prefs.getInt(locationLocationIdKey, 0));

		// Geolocated entries always get the fixed id -1000
		if (location.getPinned())
			location.setId(-1000);
        
        return location;
    }

	/**
	 * The weather index selects one forecast slot per widget; a null forecast leaves that slot
	 * untouched.
	 */
	public static void saveForecast(Forecast forecast, Context context, int widgetId, int weather)
	{
		if (forecast != null)
		{
			SharedPreferences.Editor editor = context.getSharedPreferences(forecastFileName + widgetId + "_" + weather, Context.MODE_PRIVATE).edit();

			editor.putString(forecastSignCloudsCoverKey, forecast.getSummary());
			editor.putString(forecastBiometKey, forecast.getWindSpeed());
			editor.putString(forecastTermikaKey, forecast.getWindDirection());
			editor.putString(forecastSignHumanKey, forecast.getPressure());
			editor.putString(forecastWindDirectionKey, forecast.getHumidity());
			editor.putString(forecastWindSpeedKey, forecast.getCloudCover());
			editor.putString(forecastPrecipKey, forecast.getPrecipitation());
			editor.putString(forecastWindGustKey, forecast.getDewPoint());
			editor.putString(forecastTmp2mKey, forecast.getTemperature());
			editor.putString(forecastApparentPrefix, forecast.getFeelsLike());
			editor.putString(forecastRelhumKey, forecast.getUvIndex());
			editor.putString(forecastPressmslKey, forecast.getVisibility());

			// The sunrise, sunset and moon phase strings go under the temp max, temp min and sign
			// keys, matching the reads in loadForecast.
			editor.putString(forecastTempMaxKey, forecast.getSunrise());
			editor.putString(forecastTempMinKey, forecast.getSunset());
			editor.putString(forecastSignKey, forecast.getMoonPhase());
			editor.putInt(forecastAreaIdKey, forecast.getWeatherCode());

			editor.putLong(forecastTimeKey, forecast.getStartTime());
			editor.putLong(forecastDateKey, forecast.getEndTime());
			// The daytime flag is stored under the is-night key, and loadForecast reads it back
			// into setDaytime.
			editor.putBoolean(forecastIsNightKey, forecast.isDaytime());
			editor.putLong(firstHoursTimeKey, forecast.getDuration());
			editor.putLong(forecastIdKey, forecast.getTimestamp());

			AstroTimes astro = forecast.getAstro();
			// When astro data is null or empty, no astro keys are written, so values from an
			// earlier save to this slot stay as they were.
			if (astro != null && !astro.isEmpty())
			{
				editor.putLong(astroSunriseKey, astro.sunrise);
				editor.putLong(astroSunsetKey, astro.sunset);
				editor.putLong(astroMoonriseKey, astro.moonrise);
				editor.putLong(astroMoonsetKey, astro.moonset);
				editor.putInt(astroDayLengthKey, astro.dayLength);
				editor.putInt(astroNightLengthKey, astro.nightLength);
			}

			editor.commit();
		}
	}

	/**
	 * This always builds a Forecast with an attached AstroTimes. Fields that were never written
	 * come back as empty strings or zeros; the temperature, which the parser never fills, comes
	 * back null, so the widgets' temperature chains fall through to the next value.
	 */
	public static Forecast loadForecast(Context context, int widgetId, int weather)
	{
		// Uses the same file naming as saveForecast, so widget id and weather index must match
		// those used when saving.
		SharedPreferences prefs = context.getSharedPreferences(forecastFileName + widgetId + "_" + weather, Context.MODE_PRIVATE);
		Forecast forecast = new Forecast();

		forecast.setSummary(prefs.getString(forecastSignCloudsCoverKey, ""));
		forecast.setWindSpeed(prefs.getString(forecastBiometKey, ""));
		forecast.setWindDirection(prefs.getString(forecastTermikaKey, ""));
		forecast.setPressure(prefs.getString(forecastSignHumanKey, ""));
		forecast.setHumidity(prefs.getString(forecastWindDirectionKey, ""));
		forecast.setCloudCover(prefs.getString(forecastWindSpeedKey, ""));
		forecast.setPrecipitation(prefs.getString(forecastPrecipKey, ""));
		forecast.setDewPoint(prefs.getString(forecastWindGustKey, ""));
		forecast.setTemperature(prefs.getString(forecastTmp2mKey, null));
		forecast.setFeelsLike(prefs.getString(forecastApparentPrefix, ""));
		forecast.setUvIndex(prefs.getString(forecastRelhumKey, ""));
		forecast.setVisibility(prefs.getString(forecastPressmslKey, ""));

		forecast.setSunrise(prefs.getString(forecastTempMaxKey, ""));
		forecast.setSunset(prefs.getString(forecastTempMinKey, ""));
		forecast.setMoonPhase(prefs.getString(forecastSignKey, ""));
		forecast.setWeatherCode(prefs.getInt(forecastAreaIdKey, 0));

		forecast.setStartMillis(prefs.getLong(forecastTimeKey, 0));
		forecast.setEndMillis(prefs.getLong(forecastDateKey, 0));
		forecast.setDaytime(prefs.getBoolean(forecastIsNightKey, false));
		forecast.setDuration(prefs.getLong(firstHoursTimeKey, 0));
		forecast.setTimestamp(prefs.getLong(forecastIdKey, 0));
		// The astro object is always attached; if no astro keys exist, each of its times and
		// lengths reads as 0.
		AstroTimes astro = new AstroTimes();
		astro.sunrise = prefs.getLong(astroSunriseKey, 0);
		astro.sunset = prefs.getLong(astroSunsetKey, 0);
		astro.moonrise = prefs.getLong(astroMoonriseKey, 0);
		astro.moonset = prefs.getLong(astroMoonsetKey, 0);
		astro.dayLength = prefs.getInt(astroDayLengthKey, 0);
		astro.nightLength = prefs.getInt(astroNightLengthKey, 0);
		forecast.setAstro(astro);

		return forecast;
	}

	/**
	 * clear followed by commit empties the whole slot file, including any astro keys left by
	 * earlier saves.
	 */
	public static void clearForecast(Context context, int widgetId, int weather)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(forecastFileName + widgetId + "_" + weather, Context.MODE_PRIVATE).edit();

		editor.clear();
		editor.commit();
	}

	public static void clearLocation(Context context, int widgetId, int sublocation)
	{
		// A sublocation of 0 or below clears the bare widget file, which also removes the widget
		// state flag.
		SharedPreferences.Editor editor = context.getSharedPreferences(sublocation <= 0 ? prefsFileName + widgetId :
				(prefsFileName + widgetId + "_" + sublocation), Context.MODE_PRIVATE).edit();

		editor.clear();
		editor.commit();
	}

	public static void setWidgetState(Context context, int widgetId, boolean isShown)
	{
		// Always writes to the bare widget file with no sublocation suffix, sharing it with the
		// primary location record.
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsFileName + widgetId, Context.MODE_PRIVATE).edit();

		editor.putBoolean(widgetStateKey, isShown);
		editor.commit();
	}

	public static boolean getWidgetState(Context context, int widgetId)
	{
		SharedPreferences prefs = context.getSharedPreferences(prefsFileName + widgetId, Context.MODE_PRIVATE);

		// Defaults to false when the flag has never been set or the file was cleared.
		return prefs.getBoolean(widgetStateKey, false);
	}

	/**
	 * Returns a bitmap sized to fit the text, with a small horizontal padding and extra room below
	 * the baseline.
	 */
	public static Bitmap renderText(Context context, String text, int color, float textSize, boolean bold)
	{
		// The size is in dp; for example 18 dp at density 2.0 gives 36 px.
		int pixels = dpToPx(context, textSize);
		Paint paint = new Paint();
		// Each call loads the font from assets again.
		Typeface typeface = bold ?
				Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Bold.ttf") :
				Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Medium.ttf");
		
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setColor(color);
		paint.setTextSize(pixels);

		// Padding is a ninth of the pixel size on each side; with 36 px that is 4 px, so the width
		// is the measured text width plus 8.
		int padding = pixels / 9;
		int textWidth = (int) (paint.measureText(text) + padding * 2);
		// Height is the pixel size divided by 0.75; 36 px gives 48, leaving 12 px under the
		// baseline for descenders.
		int height = (int) (pixels / 0.75);
		// ARGB_4444 keeps transparency while using two bytes per pixel.
		Bitmap bitmap = Bitmap.createBitmap(textWidth, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);

        // The baseline is placed at y equal to the pixel size, so the glyphs above it fill the top
        // of the bitmap.
        canvas.drawText(text, padding, pixels, paint);

		return bitmap;
	}
	
	/**
	 * Converts using the display density of the given context.
	 */
	public static int dpToPx(Context context, float dp)
	{
	    Resources r = context.getResources();

	    // The cast truncates; 18 dp at density 1.5 gives 27, and 10.5 dp at density 1.0 gives 10.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * Uses the resources of the PogodaProcess instance, not a passed context; decodeResource
	 * returns null when the resource cannot be decoded.
	 */
	public static Bitmap loadResourceBitmap(int resourceId)
	{
		Resources resources = PogodaProcess.getInstance().getResources();

        return BitmapFactory.decodeResource(resources, resourceId);
	}

	public static WidgetHostType getWidgetHostType(Context context, int id)
	{
		try
		{
			// Host category options exist only from API 17 on; older devices are always reported
			// as home screen.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				Bundle myOptions = manager.getAppWidgetOptions(id);
				// The default -1 matches no category, so a missing option yields HOMESCREEN.
				int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);

				// Only the keyguard category is singled out; every other category is treated as
				// the home screen.
				return category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD ?
						WidgetHostType.KEYGUARD :
						WidgetHostType.HOMESCREEN;
			}

			return WidgetHostType.HOMESCREEN;
		} catch (Throwable th)
		{

		}

		// Reached only when the lookup throws, for example if the options call fails for this id.
		return WidgetHostType.UNKNOWN;
	}

	public enum WidgetHostType
	{
		KEYGUARD,
		HOMESCREEN,
		UNKNOWN
	}
}
