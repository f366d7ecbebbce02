/*
 * Stores each timestamp used by the info check in its own private SharedPreferences file, one key
 * per file, through the app's process singleton. Getters return -2 for the info query values and
 * -1 for the refresh times when nothing has been saved. Setters write with commit, so the value is
 * on disk before they return. roundToHalfHour gives the start of the half-hour slot that
 * InfoApiClient compares query times against.
 */
package com.syviria.tp.services;

import android.content.SharedPreferences;

import com.syviria.tp.PogodaProcess;

import java.util.Calendar;

public class InfoPreferences {

    /**
     * Mode 0 is MODE_PRIVATE. The -2 default is below any real epoch time, so a never-queried
     * state always looks old.
     */
    public static long getInfoLastQueried() {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "HTTP_INFO_LAST_TIME_QUERIED_FILE", 0);
        return settings.getLong(
                "HTTP_INFO_LAST_TIME_QUERIED_KEY", -2);
    }
    
    public static void setInfoLastQueried(long infoLastQueried) {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "HTTP_INFO_LAST_TIME_QUERIED_FILE", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(
                "HTTP_INFO_LAST_TIME_QUERIED_KEY",
                infoLastQueried);
        // commit is synchronous, so a getter called right after this returns the new value.
        editor.commit();
    }
    
    public static long getWeatherTime() {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "HTTP_INFO_WEATHER_TIME_FILE", 0);
        return settings.getLong(
                "HTTP_INFO_WEATHER_TIME_KEY", -2);
    }
    
    public static void setWeatherTime(long weatherTime) {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "HTTP_INFO_WEATHER_TIME_FILE", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(
                "HTTP_INFO_WEATHER_TIME_KEY",
                weatherTime);
        editor.commit();
    }
    
    public static long getNewsId() {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "HTTP_INFO_MOST_RECENT_NEWS_ID_FILE", 0);
        return settings.getLong(
                "HTTP_INFO_MOST_RECENT_NEWS_ID_KEY", -2);
    }
    
    public static void setNewsId(long newsId) {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "HTTP_INFO_MOST_RECENT_NEWS_ID_FILE", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(
                "HTTP_INFO_MOST_RECENT_NEWS_ID_KEY",
                newsId);
        editor.commit();
    }
    
    /**
     * Floors to the start of the half-hour in the device's default time zone: 14:47:12.345 becomes
     * 14:30:00.000 and 14:12 becomes 14:00. Year, month, day and hour are copied from the input,
     * and the smaller fields are rebuilt.
     */
    public static long roundToHalfHour(long timestamp) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTimeInMillis(timestamp);
        // Starts as the current time, but every field from year down to millisecond is then
        // overwritten, so nothing of the present moment remains.
        Calendar calHalfHour = Calendar.getInstance();
        calHalfHour.set(Calendar.YEAR, calTime.get(Calendar.YEAR));
        calHalfHour.set(Calendar.MONTH, calTime.get(Calendar.MONTH));
        calHalfHour.set(Calendar.DATE, calTime.get(Calendar.DATE));
        calHalfHour.set(Calendar.HOUR_OF_DAY,
                calTime.get(Calendar.HOUR_OF_DAY));
        if (calTime.get(Calendar.MINUTE) >= 30) {
            calHalfHour.set(Calendar.MINUTE, 30);
        } else {
            calHalfHour.set(Calendar.MINUTE, 0);
        }
        calHalfHour.set(Calendar.SECOND, 0);
        calHalfHour.set(Calendar.MILLISECOND, 0);
        return calHalfHour.getTimeInMillis();
    }
    
    /**
     * With the -1 default, no weather time above zero counts as older than the last refresh until
     * a refresh is saved.
     */
    public static long getLastWeatherRefreshed() {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "LAST_TIME_WEATHER_REFRESHED_FILE", 0);
        return settings.getLong(
                "LAST_TIME_WEATHER_REFRESHED_KEY", -1);
    }
    
    public static void setLastWeatherRefreshed(long timestamp) {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "LAST_TIME_WEATHER_REFRESHED_FILE", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(
                "LAST_TIME_WEATHER_REFRESHED_KEY",
                timestamp);
        editor.commit();
    }
    
    /**
     * Same -1 default rule as the weather refresh time; isNewsStale reads this value.
     */
    public static long getLastNewsRefreshed() {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "LAST_TIME_NEWS_REFRESHED_FILE", 0);
        return settings.getLong(
                "LAST_TIME_NEWS_REFRESHED_KEY", -1);
    }
    
    public static void setLastNewsRefreshed(long timestamp) {
        SharedPreferences settings = PogodaProcess.getInstance().getSharedPreferences(
                "LAST_TIME_NEWS_REFRESHED_FILE", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(
                "LAST_TIME_NEWS_REFRESHED_KEY",
                timestamp);
        editor.commit();
    }

}
