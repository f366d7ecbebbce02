/*
 * Parses the weather-warnings XML feed into a LocationSet of two collections, using android.sax
 * listeners. Each warnings/states/state element becomes a City2 whose tags collect the text of its
 * nested warnings elements. Each warnings/warnings/warning element becomes a Place filled from its
 * child texts and begin/end times, stored by id. The listeners share currentWarning and
 * currentState, relying on SAX calling start before the child text listeners and end after them.
 */
package com.syviria.tp.parsers;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.syviria.tp.device.AppUtils;
import com.syviria.tp.models.City2;
import com.syviria.tp.models.Forecast;
import com.syviria.tp.models.LocationSet;
import com.syviria.tp.models.Place;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Parser dla XML z ostrzeżeniami pogodowymi.
 */
public class WarningsParser {
	/**
	 * Element tree wired once in the constructor; its content handler drives every listener.
	 */
	private RootElement root;
	/**
	 * Filled during parse and handed to LocationSet; it is never cleared, so a second parse on the
	 * same instance appends to it.
	 */
	private ArrayList<City2> warningList;
	/**
	 * Keyed by the warning element's id attribute; a repeated id replaces the earlier Place.
	 */
	private HashMap<String, Place> stateMap;
	private City2 currentWarning;
	private Place currentState;

	private boolean debug = false;
	public static final String WARNINGS_URL = "http://api.weather.example/feed/warnings";
	private static final String LOG_TAG = "WarningsParser";

	private static final String TAG_WARNINGS = "warnings";

	private static final String TAG_WARNING = "warning";

	private static final String TAG_STATES = "states";
	private static final String TAG_STATE = "state";
	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_THREATS = "threats";
	private static final String TAG_RECOMMENDATIONS = "recommendations";
	private static final String TAG_BEGIN = "begin";
	private static final String TAG_END = "end";

	/**
	 * Konstruktor - tworzy parser
	 */
	public WarningsParser() {
		warningList = new ArrayList<City2>(16);
		stateMap = new HashMap<String, Place>(5);
		root = new RootElement(TAG_WARNINGS);
		// Two branches under the root: states/state with nested warnings text, and
		// warnings/warning with its text children.
		Element stateElement = root.getChild(TAG_STATES).getChild(TAG_STATE);
		Element stateWarningsElement = stateElement.getChild(TAG_WARNINGS);
		Element warningParentElement = root.getChild(TAG_WARNINGS);
		Element warningElement = warningParentElement.getChild(TAG_WARNING);
		Element stateNameElement = warningElement.getChild(ATTR_NAME);
		Element stateDescriptionElement = warningElement.getChild(TAG_DESCRIPTION);
		Element stateThreatsElement = warningElement.getChild(TAG_THREATS);
		Element stateRecommendationsElement = warningElement.getChild(TAG_RECOMMENDATIONS);
		Element stateBeginElement = warningElement.getChild(TAG_BEGIN);
		Element stateEndElement = warningElement.getChild(TAG_END);

		// warningListener is bound to each state element and stateListener to each warning
		// element.
		stateElement.setElementListener(warningListener);
		stateWarningsElement.setEndTextElementListener(warningTextListener);
		warningElement.setElementListener(stateListener);
		stateNameElement.setEndTextElementListener(stateNameListener);
		stateDescriptionElement.setEndTextElementListener(stateDescriptionListener);
		stateThreatsElement.setEndTextElementListener(stateThreatsListener);
		stateRecommendationsElement.setEndTextElementListener(stateRecommendationsListener);
		stateBeginElement.setEndTextElementListener(stateBeginListener);
		stateEndElement.setEndTextElementListener(stateEndListener);
	}

	/**
	 * Poniższy listener jest tworzony dla każdego elementu state
	 */
	private ElementListener warningListener = new ElementListener() {
		// Starts a City2 from the state's id and name attributes; a missing attribute gives null.
		public void start(Attributes attributes) {
			currentWarning = new City2();
			currentWarning.name = attributes.getValue(ATTR_ID);
			currentWarning.sortKey = attributes.getValue(ATTR_NAME);
		}

		// Appended only when the element closes, after its tags are collected.
		public void end() {
			warningList.add(currentWarning);
		}
	};

	private EndTextElementListener warningTextListener = new EndTextElementListener() {
		public void end(String text) {
			// One tag per nested warnings element, in document order.
			currentWarning.tags.add(text);
		}
	};

	/**
	 * Poniższy listener jest tworzony dla każdego elementu warning
	 */
	private ElementListener stateListener = new ElementListener() {
		public void start(Attributes attributes) {
			// A new Place for each warning element, with its id attribute kept in country.
			currentState = new Place();
			currentState.country = attributes.getValue(ATTR_ID);
		}

		public void end() {
			// Stored under that id when the element closes, after its child texts are set.
			stateMap.put(currentState.country, currentState);
		}
	};

	/**
	 *  Listenery parsuje dane kluczowe dla odpowiednich obiektów
	 */
	private EndTextElementListener stateNameListener = new EndTextElementListener() {
		public void end(String text) {
			// Each text listener writes into currentState: name goes to region, description to
			// city, threats to latitude and recommendations to longitude.
			currentState.region = text;
		}
	};
	private EndTextElementListener stateDescriptionListener = new EndTextElementListener() {
		public void end(String text) {
			currentState.city = text;
		}
	};
	private EndTextElementListener stateThreatsListener = new EndTextElementListener() {
		public void end(String text) {
			currentState.latitude = text;
		}
	};
	private EndTextElementListener stateRecommendationsListener = new EndTextElementListener() {
		public void end(String text) {
			currentState.longitude= text;
		}
	};
	private EndTextElementListener stateBeginListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			// begin and end are turned into milliseconds by AppUtils.parseDateToMillis with
			// Forecast.isoFormat.
			currentState.fromTimestamp = AppUtils.parseDateToMillis(body, Forecast.isoFormat, "WarningsParser");
		}
	};
	private EndTextElementListener stateEndListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			currentState.toTimestamp = AppUtils.parseDateToMillis(body, Forecast.isoFormat, "WarningsParser");
		}
	};

	/**
	 * Reads the whole stream into a string, strips entities and runs the SAX handler. An exception
	 * is only logged, and whatever was collected before it is still returned.
	 */
	public LocationSet parse(InputStream stream) {
		if (debug) {
			Log.d(LOG_TAG, "parse()");
		}
		if (debug) {
			Log.d(LOG_TAG, "stream:\n");
		}
		try {
			String eventTrack = AppUtils.readStreamFirstChar(stream);
			// &nbsp; is not predefined in XML and would abort the parse.
			eventTrack = removeEntities(eventTrack);
			Xml.parse(eventTrack, root.getContentHandler());
			if (debug) {
				logWarnings(warningList, LOG_TAG);
				logStates(stateMap, LOG_TAG);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Xml.parse, exception: ", e);
		}
		return new LocationSet(warningList, stateMap); 
	}

	/**
	 * Debug dump of each Place, with fields labelled by the XML element they came from.
	 */
	public static void logStates(HashMap<String, Place> states, String tag) {
		for (Place p : states.values()) {
			Log.d(tag, "-------------------");
			Log.d(tag, "vrcWarningList id: " + p.country);
			Log.d(tag, "vrcWarningList name: " + p.region);
			Log.d(tag, "vrcWarningList description: " + p.city);
			Log.d(tag, "vrcWarningList threats: " + p.latitude);
			Log.d(tag, "vrcWarningList recommendations: " + p.longitude);
			AppUtils.logDateDebug(p.fromTimestamp, tag);
			AppUtils.logDateDebug(p.toTimestamp, tag);
		}
	}

	/**
	 * Debug dump of each City2 and its collected tags.
	 */
	public static void logWarnings(ArrayList<City2> locations, String tag) {
		for (City2 l : locations) {
			Log.d(tag, "-------------------");
			Log.d(tag, "id in array list: " + l.name);
			Log.d(tag, "name in array list: " + l.sortKey);
			Log.d(tag, "warnings size: " + l.tags.size());
			for (String w : l.tags) {
				Log.d(tag, "warning id: " + w);
			}
		}
	}

	/**
	 * Deletes the entity text rather than decoding it: "A&amp;B&nbsp;C" becomes "ABC".
	 */
	public static String removeEntities(String eventTrack) {
		return eventTrack.replaceAll("&nbsp;", "").replaceAll("&amp;", "");
	}
}
