/*
 * Turns a cities XML document into a list of City objects using android.sax listeners. Each city
 * element's start creates a City carrying its id attribute, the name, kind and region children
 * fill it, and the element's end normalises it and keeps it only if it has an id. Fields are reset
 * at the start of every parse, so each call returns a new list; on a parse error it logs and
 * returns the cities completed so far.
 */
package com.syviria.tp.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.syviria.tp.models.City;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AreaParser 
{

	static final String ELEMENT_CITIES 	= "cities";
	static final String ELEMENT_CITY 	= "city";
	static final String ATTR_ID 		= "id";
	
	static final String ELEMENT_NAME 	= "name";
	static final String ELEMENT_KIND 	= "kind";
	static final String ELEMENT_REGION	= "region";
	
	private static final boolean DEBUG	= false;
	private static final String TAG 	= "AreaParser";
	
	City city;
	List<City> cities;
	
	public List<City> parse(InputStream in)
	{
		// Reset on every call so earlier results are not mixed into this list.
		city = new City();
		cities = new ArrayList<City>();
		
		RootElement root = new RootElement(ELEMENT_CITIES);
	    Element element = root.getChild(ELEMENT_CITY);
	    element.setStartElementListener(new StartElementListener() 
	    {
    	  public void start(Attributes attributes) 
    	  {
    		  city = new City();
  			  String id = attributes.getValue(ATTR_ID);
  			  if(id!=null)
  				  city.setId(id);
    	  }
	    });
	    element.setEndElementListener(new EndElementListener(){
	    	  public void end() 
	    	  {
	    		  // when the kind holds the country name, kind and region are swapped
	    		  if(city.getState().equalsIgnoreCase("polska"))
	    		  {
	    			  String country = city.getCountry();
	    			  city.setCountry(city.getState());
	    			  city.setState(country);
	    		  }
	    		  
	    		  // A city element without an id attribute is dropped.
	    		  if(city.getId()!=null)
	    		  {
	    			  cities.add(city);
	    		  }
	    	  }
	    });
	    

		element.getChild(ELEMENT_NAME).setEndTextElementListener(
		new EndTextElementListener(){
			  public void end(String body) {
				  city.setName(body);
			  }
		});
		
		element.getChild(ELEMENT_KIND).setEndTextElementListener(
		new EndTextElementListener(){
			  public void end(String body) {
				  // kind is stored as the state and region as the country, both upper-cased.
				  city.setState(body.toUpperCase());
			  }
		});

		element.getChild(ELEMENT_REGION).setEndTextElementListener( 
		new EndTextElementListener(){
			  public void end(String body) {
				  city.setCountry(body.toUpperCase());
			  }
		});

	    try 
        { 
          Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } 
        catch (Exception e) 
        { 
          // The error is logged at verbose level and the cities finished before it are still
          // returned.
          Log.v("WeatherApp", AreaParser.class.getName(), e); 
        } 
        
		return cities;
	}
}
