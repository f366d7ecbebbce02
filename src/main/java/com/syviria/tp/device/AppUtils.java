/*
 * Static helpers for an Android app, in four groups: boolean and long flags kept in private
 * SharedPreferences files reached through the PogodaProcess instance; millisecond timestamps
 * turned into zero-padded strings through a fresh default Calendar; pipe- and comma-separated
 * lists split and joined; and chunked debug logging, launcher shortcut broadcasts and message
 * digests. The class holds no state. Each preference getter pairs with a setter that uses the same
 * file name and key, so the two must change together or reads will fall back to their defaults.
 */
package com.syviria.tp.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Looper;
import android.util.Log;

import com.syviria.tp.PogodaProcess;
import com.syviria.tp.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Scanner;

public class AppUtils 
{
	public static boolean isMainThread()
	{
		// A thread without a Looper gets null from myLooper and so counts as not the main thread.
		return Looper.myLooper() == Looper.getMainLooper(); //isMainThread
	}
	
	public static boolean isSplashScreenShown()
	{
		// A missing key reads as false, so the splash screen counts as not shown until
		// setSplashScreenShown(true) has been committed.
		SharedPreferences mPrefs = PogodaProcess.getInstance().getSharedPreferences("splashscreeninfo", Context.MODE_PRIVATE);
		return mPrefs.getBoolean("splashscreenshown", false);
	}
	
	public static void setSplashScreenShown(boolean splashScreenShown)
	{
		SharedPreferences mPrefs = PogodaProcess.getInstance().getSharedPreferences("splashscreeninfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("splashscreenshown", splashScreenShown);
		// commit writes synchronously before returning, so a read that follows sees the new value.
		editor.commit();
	}
	
	public static boolean areCookiesShown()
	{
		// The file and key names must match setCookiesShown exactly; any other name reads as a
		// fresh flag that is false.
		SharedPreferences mPrefs = PogodaProcess.getInstance().getSharedPreferences("cookies_v03", Context.MODE_PRIVATE);
		return mPrefs.getBoolean("cookies_shown_v03", false);
	}
	
	public static void setCookiesShown(boolean cookiesShown)
	{
		SharedPreferences mPrefs = PogodaProcess.getInstance().getSharedPreferences("cookies_v03", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("cookies_shown_v03", cookiesShown);
		editor.commit();
	}
	
	public static void logLong(String TAG, String str)
	{
	    // Strings longer than 4000 characters are logged in 4000-character slices through
	    // recursion. A 9000-character string logs slices of 4000, 4000 and 1000.
	    if(str.length() > 4000) 
	    {
	        Log.d(TAG, str.substring(0, 4000));
	        logLong(TAG, str.substring(4000));
	    } 
	    else 
	    {
	        Log.d(TAG, str);
	    }
	}
	
	public static String replaceSpacesAndQuotes(String text)
	{
		// replaceAll takes regular expressions, but space, apostrophe and hyphen have no special
		// meaning here, so each literal occurrence becomes an underscore: "it's a-b" gives
		// "it_s_a_b".
		String temp = text.replaceAll(" ", "_");
		temp = temp.replaceAll("'", "_");
		temp = temp.replaceAll("-", "_");
		return temp;
	}
	
	public static String sanitizeDescription(String original)
	{
		String sanitized = original;
		// Only text that contains both '<' and '>' is changed; any other text is returned as it
		// came in.
		if(original.contains("<") && original.contains(">"))
		{
			int indexOfAssign = original.indexOf("=");
			if(indexOfAssign != -1)
			{
				String firstPart = original.substring(0, indexOfAssign);
				// The word just before the first '=' is kept as it is, and spaces, apostrophes and
				// hyphens in front of it become underscores. For "a b-c d=x<y>", firstPart "a b-c
				// d" becomes "a_b_c" + " d".
				int lastSpaceIndex = firstPart.lastIndexOf(" ");
				if(lastSpaceIndex != -1)
				{
					firstPart =  replaceSpacesAndQuotes(firstPart.substring(0, lastSpaceIndex)) + firstPart.substring(lastSpaceIndex);
				}
				else
				{
					firstPart = replaceSpacesAndQuotes(firstPart);
				}
				// A space is put in front of the '=' part, so the example above ends as "a_b_c d
				// =x<y>".
				sanitized = firstPart + " " + original.substring(indexOfAssign);
			}
			else
			{
				// With no '=', the whole string is underscored, including the tag characters'
				// neighbours: "<a b>" gives "<a_b>".
				sanitized = replaceSpacesAndQuotes(original);
			}
		}
		return sanitized;
	}
	
	public static String readStreamFirstChar(InputStream stream)
	{
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// decoded as UTF-8 as a single token. An empty stream gives "".
		Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
	
	public static void logDateDebug(Long date, String TAG)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		Log.d(TAG, "printDateDebug date long: " + date);
		cal.setTimeInMillis(cal.getTimeInMillis());
		// MONTH is logged zero-based, as Calendar returns it, so January shows as 0.
		Log.d(TAG, "printDateDebug YEAR: " + cal.get(Calendar.YEAR));
		Log.d(TAG, "printDateDebug MONTH: " + cal.get(Calendar.MONTH));
		Log.d(TAG, "printDateDebug DAY_OF_MONTH: " + cal.get(Calendar.DAY_OF_MONTH));
		Log.d(TAG, "printDateDebug HOUR_OF_DAY: " + cal.get(Calendar.HOUR_OF_DAY));
		Log.d(TAG, "printDateDebug MINUTE: " + cal.get(Calendar.MINUTE));
	}
	
	public static String formatDateTime(Long date)			
	{
		final StringBuilder dateString = new StringBuilder();
		
		// Values under 1000 ms return null before any formatting. Otherwise the result is
		// year-MM-dd HH:mm in the default time zone.
		if(date < 1000)
		{
			return null;
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		
		dateString.append(cal.get(Calendar.YEAR));
		dateString.append("-");
		// Calendar months are zero-based, hence the +1. The fifth of March at 9:07 gives "-03-05
		// 09:07" after the year.
		if((cal.get(Calendar.MONTH) + 1) < 10)
		{
			dateString.append("0");
		}
		dateString.append((cal.get(Calendar.MONTH) + 1));
		dateString.append("-");
		if(cal.get(Calendar.DAY_OF_MONTH) < 10)
		{
			dateString.append("0");
		}
		dateString.append(cal.get(Calendar.DAY_OF_MONTH));
		dateString.append(" ");
		if(cal.get(Calendar.HOUR_OF_DAY) < 10)
		{
			dateString.append("0");
		}
		dateString.append(cal.get(Calendar.HOUR_OF_DAY));
		dateString.append(":");
		if(cal.get(Calendar.MINUTE) < 10)
		{
			dateString.append("0");
		}
		dateString.append(cal.get(Calendar.MINUTE));
		
		// Dates in 1970 are treated as unset
		return dateString.length() > 0 && 
				dateString.toString().contains("1970") ?
						null :
						dateString.toString(); 
	}
	
	/**
	 * Same pattern as formatDateTime, but every value, including 0 and dates in 1970, is formatted
	 * and never replaced by null.
	 */
	public static String formatDateTimeRaw(Long date)			
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		
		final StringBuilder dateString = new StringBuilder();
		dateString.append(cal.get(Calendar.YEAR));
		dateString.append("-");
		if((cal.get(Calendar.MONTH) + 1) < 10)
		{
			dateString.append("0");
		}
		dateString.append((cal.get(Calendar.MONTH) + 1));
		dateString.append("-");
		if(cal.get(Calendar.DAY_OF_MONTH) < 10)
		{
			dateString.append("0");
		}
		dateString.append(cal.get(Calendar.DAY_OF_MONTH));
		dateString.append(" ");
		if(cal.get(Calendar.HOUR_OF_DAY) < 10)
		{
			dateString.append("0");
		}
		dateString.append(cal.get(Calendar.HOUR_OF_DAY));
		dateString.append(":");
		if(cal.get(Calendar.MINUTE) < 10)
		{
			dateString.append("0");
		}
		dateString.append(cal.get(Calendar.MINUTE));
		
		return dateString.toString();
	}
	
	public static String getMonthName(int month)
	{
		String monthName = "";
		
		// month must be a zero-based Calendar.MONTH value such as Calendar.JANUARY; getMonthNameOf
		// passes one straight from a Calendar.
		switch(month)
		{
			case Calendar.JANUARY:
				monthName = "";
				break;
			case Calendar.FEBRUARY:
				monthName = "";
				break;
			case Calendar.MARCH:
				monthName = "";
				break;
			case Calendar.APRIL:
				monthName = "";
				break;
			case Calendar.MAY:
				monthName = "";
				break;
			case Calendar.JUNE:
				monthName = "";
				break;
			case Calendar.JULY:
				monthName = "";
				break;
			case Calendar.AUGUST:
				monthName = "";
				break;
			case Calendar.SEPTEMBER:
				monthName = "";
				break;
			case Calendar.OCTOBER:
				monthName = "";
				break;
			case Calendar.NOVEMBER:
				monthName = "";
				break;
			case Calendar.DECEMBER:
				monthName = "";
				break;
			default:
				monthName = "";
				break;
		}
		
		return monthName;
	}
	
	public static String getWeekdayName(int day)
	{
		String dayName = "";
		
		// day must be a Calendar.DAY_OF_WEEK value, where SUNDAY is 1 and SATURDAY is 7;
		// getWeekdayNameOf passes one straight from a Calendar.
		switch(day)
		{
			case Calendar.MONDAY: 
				dayName = "";
				break;
			case Calendar.TUESDAY: 
				dayName = "";
				break;
			case Calendar.WEDNESDAY:
				dayName = "";
				break;
			case Calendar.THURSDAY:
				dayName = "";
				break;
			case Calendar.FRIDAY:
				dayName = "";
				break;
			case Calendar.SATURDAY:
				dayName = "";
				break;
			case Calendar.SUNDAY:
				dayName = "";
				break;
			default:
				dayName = "";
				break;
		}
		
		return dayName;
	}
	
	public static int getDaysInYear(long date)
	{
		Calendar daysInYear = Calendar.getInstance();
		daysInYear.setTimeInMillis(date);
		// The actual maximum of DAY_OF_YEAR is 365 or 366, depending on the year that contains
		// date.
		return daysInYear.getActualMaximum(Calendar.DAY_OF_YEAR);
	}
	
	public static String getDayOfYear(long date)
	{
		Calendar daysInYear = Calendar.getInstance();
		daysInYear.setTimeInMillis(date);
		// Day of year is 1-based, so January 1 gives "1".
		return daysInYear.get(Calendar.DAY_OF_YEAR) + "";
	}
	
	public static String formatTime(long time)			
	{
		StringBuilder dateString = new StringBuilder();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		
		// Only hour and minute, each padded to two digits: 9:05 gives "09:05".
		if(cal.get(Calendar.HOUR_OF_DAY) < 10)
		{
			dateString.append("0");
		}
		
		dateString.append(cal.get(Calendar.HOUR_OF_DAY));
		dateString.append(":");
		
		if(cal.get(Calendar.MINUTE) < 10)
		{
			dateString.append("0");
		}
		
		dateString.append(cal.get(Calendar.MINUTE));
		
		return dateString.toString();
	}
	
	public static String formatDuration(int durationSeconds)			
	{
		StringBuilder durationString = new StringBuilder();
		
		// Both conversions truncate toward zero. For 5430 seconds, hours is 1 and minutes is 90 -
		// 60 = 30; seconds left over are dropped. Each part is then padded to two digits before
		// the "min" suffix.
		int hours = (int)DurationUnit.SECONDS.toHours(durationSeconds);
		int minutes = (int)(DurationUnit.SECONDS.toMinutes(durationSeconds) - (hours*60));
		
		if(hours < 10)
		{
			durationString.append("0");
		}
		
		durationString.append(hours);
		durationString.append("");
		
		if(minutes < 10)
		{
			durationString.append("0");
		}
		
		durationString.append(minutes);
		durationString.append("min");
		
		return durationString.toString();
	}
	
	public static String getDaysLeftInYear(long date)
	{ 
		Calendar daysLeftInYear = Calendar.getInstance();
		daysLeftInYear.setTimeInMillis(date);
		
		// Counts the days after date's day within its year: December 31 in a 365-day year gives
		// "0" and January 1 gives "364".
		return (getDaysInYear(date) - daysLeftInYear.get(Calendar.DAY_OF_YEAR)) + "";
	}
	
	public static String joinWithComma(ArrayList<String> stringList)
	{
		String result = "";
		// A null or empty list gives "".
		if(stringList != null && stringList.size() > 0)
		{
				StringBuilder stringBuilder = new StringBuilder();
				int stringListSize = stringList.size();
				for(int i = 0; i < stringListSize; i++)
				{
					stringBuilder.append(stringList.get(i));
					
					// The separator goes only between items, so ["a","b","c"] gives "a, b, c" with
					// no trailing comma.
					if(i + 1 < stringListSize)
					{
						stringBuilder.append(", ");
					}
				}
				result = stringBuilder.toString();
		}
		return result;
	}
	
	public static String getMonthNameOf(long date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		return getMonthName(cal.get(Calendar.MONTH));
	}
	
	public static String getDayOfMonthPadded(long date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		
		StringBuilder dayOfMonth = new StringBuilder();
		if(cal.get(Calendar.DAY_OF_MONTH) < 10)
		{
			dayOfMonth.append("0");
		}
		
		dayOfMonth.append(cal.get(Calendar.DAY_OF_MONTH));
		return dayOfMonth.toString();
	}
	
	public static String getWeekdayNameOf(long date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		return getWeekdayName(cal.get(Calendar.DAY_OF_WEEK));
	}
	
	public static String formatDayMonth(Long date)			
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		
		StringBuilder dateString = new StringBuilder();
		
		if(cal.get(Calendar.DAY_OF_MONTH) < 10)
		{
			dateString.append("0");
		}
		
		dateString.append(cal.get(Calendar.DAY_OF_MONTH));
		dateString.append(".");
		
		if((cal.get(Calendar.MONTH) + 1) < 10)
		{
			dateString.append("0");
		}
		
		dateString.append((cal.get(Calendar.MONTH) + 1));
		
		return dateString.toString();
	}
	
	public static ArrayList<String> toCharList(String original)
	{
		// Null, empty or whitespace-only input gives an empty mutable list. Otherwise the text is
		// split on a literal '|', escaped because a bare | is regex alternation. String.split
		// drops trailing empty strings, so "a|b|" gives [a, b].
		return original == null || original.trim().equals("") ? new ArrayList<String>() :
			new ArrayList<String>(Arrays.asList(original.split("\\|")));
	}
	
	public static String joinWithPipe(ArrayList<String> stringList)
	{
		StringBuilder stringBuilder = new StringBuilder();
		// The list must not be null, since size() is called without a check. An empty list gives
		// "".
		int stringListSize = stringList.size();
		for(int i = 0; i < stringListSize; i++)
		{
			stringBuilder.append(stringList.get(i));
			
			if(i + 1 < stringListSize)
			{
				stringBuilder.append("|");
			}
		}
		return stringBuilder.toString();
	}
	
	public static Long parseDateToMillis(String date, SimpleDateFormat dateFormat, String TAG)
	{
		Calendar cal = Calendar.getInstance();
		Long dateMillis = 0L;
		try 
		{
			// Null or empty input skips parsing and returns 0. A ParseException also leaves 0, so
			// callers cannot tell missing text from unparseable text.
			if(date != null && !"".equalsIgnoreCase(date))
			{
				cal.setTime(dateFormat.parse(date));
				dateMillis = cal.getTimeInMillis();
			}
		} 
		catch (ParseException e) 
		{
		}
		
		return dateMillis;
	}
	
	public static String buildSqlQuery(String tableName, String[] columns, String where, String[] args, String groupBy, String having, String orderBy)
	{
		// Only builds the SELECT text and runs nothing against a database. The final null argument
		// leaves out any LIMIT clause.
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables(tableName);
		return query.buildQuery(
					columns,
					where,
					args,
					groupBy,
					having,
					orderBy,
					null);
	}
	
	public static String capitalize(String s)
	{
		// s must hold at least one character, or c[0] throws ArrayIndexOutOfBoundsException. Only
		// the first character changes: "hello world" gives "Hello world".
		char[] c = s.toCharArray();
		c[0] = Character.toUpperCase(c[0]);
		return new String(c);
	}
	
	public static void setWarningsState(boolean warningsState)
	{
		// The warnings flag, intent time and warnings time each live in their own preferences
		// file. The getters default to false and 0 when nothing has been stored.
		final SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("WarningsStatePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("WarningsState", warningsState);
		editor.commit();
	}
	
	public static boolean getWarningsState()
	{
		final SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("WarningsStatePrefs", Context.MODE_PRIVATE);
		return sharedPref.getBoolean("WarningsState", false);
	}
	
	public static void setWarningsIntentTime(long warningsTime)
	{
		final SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("WarningsIntentTimePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("WarningsIntentTime", warningsTime);
		editor.commit();
	}
	
	public static long getWarningsIntentTime()
	{
		final SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("WarningsIntentTimePrefs", Context.MODE_PRIVATE);
		return sharedPref.getLong("WarningsIntentTime", 0L);
	}
	
	public static void setWarningsTime(long time)
	{
		final SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("WarningsTimePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("WarningsTime", time);
		editor.commit();
	}
	
	public static long getWarningsTime()
	{
		final SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("WarningsTimePrefs", Context.MODE_PRIVATE);
		return sharedPref.getLong("WarningsTime", 0L);
	}
	
	public static String wrapInColorFont(String originalString, String color)
	{
		final StringBuilder resultBuilder = new StringBuilder();
		// The '#' is added here, so color is passed without it: "ff0000" around "x" gives <font
		// color=#ff0000>x</font>. Neither argument is escaped.
		resultBuilder.append("<font color=#");
		resultBuilder.append(color);
		resultBuilder.append(">");
		
		resultBuilder.append(originalString);
		
		resultBuilder.append("</font>");
		return resultBuilder.toString();
	}
	
	public static boolean isHomeScreenIconShown()
	{
		// Defaults to false until setHomeScreenIconShown stores a value under the same file and
		// key.
		SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("HOME_SCREEN_ICON", Context.MODE_PRIVATE);
		return sharedPref.getBoolean("HOME_SCREEN_ICON_SHOWN_KEY", false);
	}
	
	public static void setHomeScreenIconShown(boolean homeScreenIconShownBoolean)
	{
		SharedPreferences sharedPref = PogodaProcess.getInstance().getSharedPreferences("HOME_SCREEN_ICON", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("HOME_SCREEN_ICON_SHOWN_KEY", homeScreenIconShownBoolean);
		editor.commit();
	}
	
	/** Add a Home screen shortcut to the app */
	public static void addHomeScreenShortcut(Context mContext) 
	{
		// Broadcasts the launcher INSTALL_SHORTCUT action, which only launchers that handle it act
		// on. The shortcut opens a fixed MainActivity component with ACTION_MAIN, and the
		// "duplicate" extra set to false asks the launcher not to add a second copy.
		final Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		ApplicationInfo app = mContext.getApplicationInfo();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getResources().getString(R.string.app_name_alternative));
		shortcutIntent.putExtra("duplicate", false);
	    ComponentName comp = new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity");
	    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
	    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, app.icon));
	    mContext.sendBroadcast(shortcutIntent);
	}
	
	/** Removes the Home screen shortcut from the app */
	public static void removeHomeScreenShortcut(Context mContext) 
	{
		// Launchers match the shortcut to remove by its target intent, which is built the same way
		// as in addHomeScreenShortcut.
		final Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		ApplicationInfo app = mContext.getApplicationInfo();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "");
	    ComponentName comp = new ComponentName("com.syviria.tp", "com.syviria.tp.MainActivity");
	    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
	    mContext.sendBroadcast(shortcutIntent);
	}
	
	public static String hashHex(String text)
	{
		MessageDigest messageDigest;
		try 
		{
			messageDigest = MessageDigest.getInstance("");
		    messageDigest.update(text.getBytes());
		    byte digestBytes[] = messageDigest.digest();
		    StringBuffer hexString = new StringBuffer();
		    for ( int i = 0; i < digestBytes.length; i++ )
		    {
		    	// Masking with 0xFF turns a signed byte into 0..255, so negative bytes print as
		    	// two digits rather than as a sign-extended int. The loop left-pads single digits:
		    	// a byte of 10 gives "a", which becomes "0a".
		    	String hexChar = Integer.toHexString( 0xFF & digestBytes[i] );
		        while( hexChar.length() < 2 )
		        {
		        	hexChar = "0" + hexChar;
		        }
		        hexString.append(hexChar);
		    }
		    return hexString.toString();
		} 
		catch (NoSuchAlgorithmException e) {}
	    // Reached only when MessageDigest reports that the requested algorithm is unavailable.
	    return null;
	}
	
	public static String sha1Digest(String text)
	{
		String sha1 = null;
		try 
		{
			// The text is encoded as UTF-8 before hashing, so the digest does not depend on the
			// platform charset. If either exception is thrown, sha1 stays null and null is
			// returned.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(text.getBytes("UTF-8"));
			sha1 = formatBytes(md.digest());
		}
		catch (NoSuchAlgorithmException e) 	{}
		catch (UnsupportedEncodingException e) {}
		
		return sha1;
	}
	
	private static String formatBytes(byte[] bytes) 
	{
	    // The Formatter gathers the output for every byte into one string and is closed only after
	    // its text has been read.
	    Formatter formatter = new Formatter();

	    for (byte b : bytes) 
	    {
	        formatter.format("", b);
	    }

	    String retValue = formatter.toString();
	    formatter.close();

	    return retValue;
	}
}
