/*
 * Holds one forecast entry: weather readings kept as strings, an optional start and end time, a
 * day/night flag and astronomical times. Date and time text comes from shared static formatters
 * and Polish day-name tables. The day label, short date and short time are computed on first
 * request and cached in fields. Each time-based label takes its instant from getTimeMillis, which
 * prefers the start time and falls back to the end time.
 */
package com.syviria.tp.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Forecast {
	
	private static final String TAG = "Forecast";
	private static final boolean DEBUG = false;
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * These formatters are static and shared by every instance, and since none is given a locale
	 * or zone they use the device defaults.
	 */
	public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM");
	public static SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat timeFormatDot = new SimpleDateFormat("HH.mm");
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE");
	public static SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
	public static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Indexed from 0 for Sunday, which is Calendar.DAY_OF_WEEK minus one (Sunday is 1, Saturday is
	 * 7).
	 */
	public static final String[] dayNames = new String[]{"Niedziela", "Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota"};
	public static final String[] dayNamesUpper = new String[]{"NIEDZIELA", "PONIEDZIAŁEK", "WTOREK", "ŚRODA", "CZWARTEK", "PIĄTEK", "SOBOTA"};
	public static final String[] dayShortNames = new String[]{"ND", "PON", "WT", "ŚR", "CZW", "PT", "SOB"};
	
	protected long timestamp;
	
	/**
	 * Lazy caches: dayLabel is shared by getDayHeader, getDayShort and getDayDetailed, so
	 * whichever of them runs first fixes the text that all three return afterwards.
	 */
	protected String dayLabel, dateCache, timeCache;
	
	private AstroTimes astro;
	
	/**
	 * Epoch milliseconds; null means unset, which hasTime and the label getters check.
	 */
	private Long startTime;
	private Long endTime;
	
	private String summary;
	private String windSpeed;
	private String windDirection;
	private String pressure;
	private String humidity;
	private String cloudCover;
	private String precipitation;
	private String dewPoint;
	private String temperature;
	
	private String feelsLike;
	private String uvIndex;
	private String visibility;
	private String sunrise;
	private String sunset;
	private String moonPhase;
	private Integer weatherCode;
	
	// night / day spec
	private Long duration;
	private boolean daytime;
	
	public AstroTimes getAstro() {
		return astro;
	}

	public Long getDuration() {
		return duration==null ? Long.valueOf(0) : duration;
	}

	public String getSummary() {
		return summary;
	}

	public String getWindSpeed() {
		return windSpeed;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public String getPressure() {
		return pressure;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getCloudCover() {
		return cloudCover;
	}

	public String getPrecipitation() {
		return precipitation;
	}

	public String getDewPoint() {
		return dewPoint;
	}

	public String getTemperature() {
		return temperature;
	}

	public String getFeelsLike() {
		return feelsLike;
	}

	public String getUvIndex() {
		return uvIndex;
	}

	public String getVisibility() {
		return visibility;
	}

	public String getSunrise() {
		return sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public String getMoonPhase() {
		return moonPhase;
	}

	public Integer getWeatherCode() {
		return weatherCode;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}
	
	public void setAstro(AstroTimes astro) {
		this.astro = astro;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setWindSpeed(String windSpeed) {
		this.windSpeed = windSpeed;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public void setPressure(String pressure) {
		this.pressure = pressure;
	}

	public void setHumidity(String pHumidity) {
		this.humidity = pHumidity;
	}

	public void setCloudCover(String cloudCover) {
		this.cloudCover = cloudCover;
	}

	public void setPrecipitation(String precipitation) {
		this.precipitation = precipitation;
	}

	public void setDewPoint(String dewPoint) {
		this.dewPoint = dewPoint;
	}

	/**
	 * Cuts at the first dot rather than rounding: "21.7" is stored as "21" and "-0.4" as "-0"; a
	 * value with no dot, or null, is kept as is.
	 */
	public void setTemperature(String temperature) {
		if(temperature!=null) {
			int dot = temperature.indexOf('.');
			if(dot!=-1) {
				temperature = temperature.substring(0, dot);
			}
		}
		this.temperature = temperature;
	}

	public void setFeelsLike(String feelsLike) {
		this.feelsLike = feelsLike;
	}

	public void setUvIndex(String uvIndex) {
		this.uvIndex = uvIndex;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}

	public void setSunset(String sunset) {
		this.sunset = sunset;
	}

	public void setMoonPhase(String moonPhase) {
		this.moonPhase = moonPhase;
	}

	public void setWeatherCode(Integer weatherId) {
		this.weatherCode = weatherId;
	}
	
	/**
	 * The Date must be non-null; only its millisecond value is kept.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime.getTime();
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime.getTime();
	}
	
	public void setStartMillis(long startTime) {
		this.startTime = startTime;
	}

	public void setEndMillis(long endTime) {
		this.endTime = endTime;
	}
	
	public boolean hasTime() {
		return this.endTime!=null || this.startTime!=null;
	}

	public boolean isDaytime() {
		return daytime;
	}
	
	/**
	 * Only a value of exactly 1 changes the flag, to true; null or any other value leaves the
	 * current flag as it was, so clearing it takes setDaytime(false).
	 */
	public void setDaytimeValue(Integer daytime) {
		if(daytime!=null && daytime==1) {
			this.daytime = true;
		}
	}

	public int getDaytimeValue() {
		return (daytime) ? 1 : 0;
	}
	
	public void setDaytime(boolean daytime) {
		this.daytime = daytime;
	}
	
	/**
	 * The start time is used unless it is null or 0; otherwise the end time, and 0 when both are
	 * null. Example: start 0 and end 1700000000000 give 1700000000000.
	 */
	public long getTimeMillis() {
		return ( (this.startTime!=null && this.startTime!=0) ? this.startTime : 
			   ( (this.endTime!=null) ? this.endTime : 0 ) );
	}
	
	/**
	 * Computed only when a start time exists, otherwise null until something fills the cache. A
	 * Tuesday gives DAY_OF_WEEK 3, index 2, so "WTOREK, " with its trailing comma and space.
	 */
	public String getDayHeader() {		
		if(dayLabel==null && startTime!=null) {
			Calendar calendar = Calendar.getInstance(new Locale("PL", "pl"));
			calendar.setTimeInMillis(getTimeMillis());
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			dayOfWeek--;
			dayLabel = dayNamesUpper[dayOfWeek]+", ";
		}
		return dayLabel;
	}
	
	public String getDayShort() {		
		if(dayLabel==null && startTime!=null) {
			Calendar calendar = Calendar.getInstance(new Locale("PL", "pl"));
			calendar.setTimeInMillis(getTimeMillis());
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			dayOfWeek--;
			dayLabel = dayShortNames[dayOfWeek];
		}
		return dayLabel;
	}
	
	/**
	 * Joins the day name, the forecast's dd.MM.yyyy date and the HH:mm of the current moment, not
	 * of the forecast, separated by spaces.
	 */
	public String getDayDetailed() {		
		if(dayLabel==null && startTime!=null) {
			Calendar calendar = Calendar.getInstance(new Locale("PL", "pl"));
			calendar.setTimeInMillis(getTimeMillis());
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			dayOfWeek--;
			dayLabel = dayNames[dayOfWeek]+" "+formatDate(getTimeMillis())+" "+timeFormat.format(new Date());
		}
		return dayLabel;
	}
	
	/**
	 * Stays null until a start time is set; after the first result the cached text is returned
	 * even if the times change.
	 */
	public String getDateShort() {
		if(dateCache==null && startTime!=null) {
			Date date = new Date(getTimeMillis());
			dateCache = shortDateFormat.format(date);
		}
		return dateCache;
	}		

	/**
	 * Any formatting exception is swallowed and yields an empty string; formatTime below behaves
	 * the same way.
	 */
	public static String formatDate(long value) {
		String formatted = "";		
		try {
			Date date = new Date(value);
			formatted = fullDateFormat.format(date);
		} catch(Exception e) {				
		}
		return formatted;
	}		

	public static String formatTime(long value) {
		String formatted = "";		
		try {
			Date date = new Date(value);
			formatted = timeFormat.format(date);
		} catch(Exception e) {				
		}
		return formatted;
	}	

	/**
	 * Unlike the other cached labels this needs no start time: with neither time set it formats
	 * instant 0.
	 */
	public String getTimeShort() {
		if(timeCache==null) {
			Date date = new Date(getTimeMillis());
			timeCache = timeFormatDot.format(date);
		}
		return timeCache;
	}

}
