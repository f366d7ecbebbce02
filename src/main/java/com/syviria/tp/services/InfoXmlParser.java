/*
 * Parses the info XML into an InfoTimes with Android SAX listeners. The constructor binds the
 * listeners to the articles and forecasts children of the info root. parse then resets the result,
 * feeds the stream through and returns whatever the listeners filled in.
 */
package com.syviria.tp.services;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

public class InfoXmlParser {

	public static final String INFO_URL = "http://api.weather-app.example/service/info";
	private static final boolean debug = false;
	private static final String logTag = "HttpApiInfo";
	
	private static final String ROOT_TAG = "info";
	private static final String ARTICLES_TAG = "articles";
	private static final String FORECASTS_TAG = "forecasts";
	
	/**
	 * Replaced at the start of each parse and written by the listeners, so one instance holds only
	 * the latest result.
	 */
	private InfoTimes result;
	
	private RootElement root;
	
	// values arrive in seconds and are stored in milliseconds
	private EndTextElementListener articlesListener = new EndTextElementListener() { 

	    @Override
	    public void end(String body) {
	    	// Appending three zeros multiplies by 1000 without arithmetic, so "1234" becomes
	    	// 1234000. Text that is not a number throws, and parse catches it.
	    	result.articlesTime = Long.parseLong(body + "000");
	    } 
	};
	
	private EndTextElementListener forecastsListener = new EndTextElementListener() { 

	    @Override
	    public void end(String body) { 
	    	result.forecastsTime = Long.parseLong(body + "000");
	    } 
	};
	
	
	public InfoXmlParser() {
		root = new RootElement(ROOT_TAG);
		Element articles = root.getChild(ARTICLES_TAG);
		Element forecasts = root.getChild(FORECASTS_TAG);
		articles.setEndTextElementListener(articlesListener);
		forecasts.setEndTextElementListener(forecastsListener);
	}
    
    /**
     * Always returns the fresh object made here. On malformed input or a read error, the fields
     * not yet reached stay -1.
     */
    public InfoTimes parse(InputStream is) {
    	try {
	    	result = new InfoTimes();
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
    	} catch (Exception e) {
  		}
    	return result;
    }

}
