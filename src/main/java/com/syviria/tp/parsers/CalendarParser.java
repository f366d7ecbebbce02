/*
 * Parses a calendar XML document into name days and moon phases. The constructor builds the
 * android.sax element tree once and attaches the listener fields to it. During parse, each nameday
 * or phase start creates a fresh TimedItem or DataPoint in nameDay or moonPhase, child text
 * listeners fill it, and its end appends it to nameDays or moonPhases. parse returns the two lists
 * in an array, or null on an error. The lists are created only in the constructor and never
 * cleared, so a second parse on the same instance appends to the first call's results.
 */
package com.syviria.tp.parsers;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.syviria.tp.device.AppUtils;
import com.syviria.tp.models.DataPoint;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.TimedItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;

public class CalendarParser 
{
  private static final String TAG 		= "CalendarParser";

  public static final String CALENDAR_URL	= "http://api.weather.example/calendar";
  private static final String ELEMENT_CALENDAR	= "calendar";
  private static final String ELEMENT_NAMEDAYS	= "namedays";
  private static final String ELEMENT_NAMEDAY	= "nameday";
  private static final String ELEMENT_DATE		= "date";
  private static final String ELEMENT_NAMES		= "names";
  private static final String ELEMENT_NAME		= "name";
  private static final String ELEMENT_MOONPHASES= "moonphases";
  private static final String ELEMENT_PHASE		= "phase";
  private static final String ELEMENT_ICON		= "icon";

  private boolean debug = false;
  /**
   * The item being filled; replaced at each nameday start and read by the date and name listeners
   * until its end.
   */
  private TimedItem nameDay;
  private DataPoint moonPhase;
  
  private ElementListener nameDayListener = new 
  ElementListener() 
  {
	  public void end() 
	  {
		  // Appended at the end tag, after every child listener has filled it.
		  nameDays.add(nameDay);
	  }
	  
	  public void start(Attributes attributes) 
	  {
		  nameDay = new TimedItem();
	  }
  };
  
  private EndTextElementListener nameDayDateListener = new 
  EndTextElementListener()
  {
	  public void end(String body) 
      {
		  // Name day dates use Forecast.isoDateFormat, while moon phase dates use
		  // Forecast.isoFormat.
		  nameDay.timestamp = AppUtils.parseDateToMillis(body, Forecast.isoDateFormat, TAG);
      }
  };

  private EndTextElementListener nameListener = new 
  EndTextElementListener() 
  {
      public void end(String body) 
      {
    	  // Every name element inside names adds a tag, so one name day can carry several names.
    	  nameDay.tags.add(body);
      }
  };

  private ElementListener moonPhaseListener = new 
  ElementListener() 
  {
	  public void end() 
	  {
		  moonPhases.add(moonPhase);
	  }
	  
	  public void start(Attributes attributes) 
	  {
		  moonPhase = new DataPoint();
	  }
  };
  
  private EndTextElementListener moonPhaseDateListener = new 
  EndTextElementListener() 
  {
	  public void end(String body) 
      {
		  moonPhase.timestamp = AppUtils.parseDateToMillis(body, Forecast.isoFormat, TAG);
      }
  };
  
  private EndTextElementListener moonPhaseNameListener = new 
  EndTextElementListener() 
  {
	  public void end(String name) 
      {
		  moonPhase.label = name;
      }
  };
  
  private EndTextElementListener moonPhaseIconListener = new 
  EndTextElementListener() 
  {
	  public void end(String body) 
      {
		  // The icon text must be an integer; otherwise the exception stops the parse and parse
		  // returns null.
		  moonPhase.count = Integer.parseInt(body);
      }
  };
  
  /**
   * Assigned in the constructor, after the listener fields are built; the listeners read these
   * fields only while parse runs, by which time they are set.
   */
  private ArrayList<TimedItem> nameDays;
  private ArrayList<DataPoint> moonPhases;
  private RootElement root;
  
  public CalendarParser()
  {
	  // Initial capacities only; both lists grow as needed.
	  nameDays = new ArrayList<TimedItem>(10);
	  moonPhases = new ArrayList<DataPoint>(6);
	  
	    /* Calendar ************************************************************/
	    root = new RootElement(ELEMENT_CALENDAR);

		// NAMEDAYS -----------------------------------------
	    Element nameDay = root.getChild(ELEMENT_NAMEDAYS).getChild(ELEMENT_NAMEDAY);
	    Element nameDate = nameDay.getChild(ELEMENT_DATE);
	    Element name = nameDay.getChild(ELEMENT_NAMES).getChild(ELEMENT_NAME);

	    // MOONPHASES ---------------------------------------
	    Element moonPhase = root.getChild(ELEMENT_MOONPHASES).getChild(ELEMENT_PHASE);
	    Element moonName = moonPhase.getChild(ELEMENT_NAME);
	    Element moonIcon = moonPhase.getChild(ELEMENT_ICON);
	    Element moonDate = moonPhase.getChild(ELEMENT_DATE);
			    
	    // An ElementListener handles both the start and end tag, creating the item and then
	    // storing it.
	    nameDay.setElementListener(nameDayListener);
		nameDate.setEndTextElementListener(nameDayDateListener);
		name.setEndTextElementListener(nameListener);

		moonPhase.setElementListener(moonPhaseListener);
		moonName.setEndTextElementListener(moonPhaseNameListener);
		moonIcon.setEndTextElementListener(moonPhaseIconListener);
		moonDate.setEndTextElementListener(moonPhaseDateListener);
  }
	
  public Object[] parse(InputStream input)
  {
	  if(debug) Log.d(TAG, "parse()");
	  
	  try
	  { 
		  Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());

		  if(debug)
		  {
			  CalendarParser.logNameDays(nameDays, TAG);
			  CalendarParser.logMoonPhases(moonPhases, TAG);
		  }
	  }
	  catch(Exception e)
	  {
		  Log.d(TAG, "Xml.parse, exception: ", e);
		  // On error the lists still hold the items completed before it, but the caller gets only
		  // null.
		  return null;
	  }
	  
	  // Moon phases come first at index 0 and name days at index 1; callers must cast each entry
	  // back to its list type.
	  return new Object[] { moonPhases, nameDays };
  }

  /**
   * Prints a separator, then each phase's label, icon number and date.
   */
  public static void logMoonPhases(ArrayList<DataPoint> moonPhases, String tag)
  {
	  for(DataPoint phase: moonPhases)
	  {
		  Log.d(tag, "-------------------");
		  Log.d(tag, "phase name: "+phase.label);
		  Log.d(tag, "phase icon: "+phase.count);
		  AppUtils.logDateDebug(phase.timestamp, tag);
	  }
  }
  
  /**
   * Prints a separator and the date for each name day, then one line per name.
   */
  public static void logNameDays(ArrayList<TimedItem> nameDays, String tag)
  {
	  for(TimedItem nameDay: nameDays)
	  {
		  Log.d(tag, "-------------------");
		  AppUtils.logDateDebug(nameDay.timestamp, tag);
		  for(Iterator<String> it = nameDay.tags.iterator(); it.hasNext();)
			  Log.d(tag, "name: "+it.next());
	  }
  }
  
}
