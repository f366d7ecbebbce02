/*
 * Fetches an advert XML feed on a background thread and parses it with SAX, acting as its own
 * content handler through a lazily created shared instance. downloadAdverts builds the request URL
 * from advertUrl, performs one GET on a shared HTTP client and, on a 200 answer, hands the body to
 * parseAdverts. parseAdverts replaces the adverts list and drives the callbacks below. They use
 * state to accept video and banner elements only inside resp, gather srcreq items into
 * currentAdvert, and keep an advert on close when it reports ready. The listener hears
 * onDownloaded whether the request and parse succeed or fail, and getAdverts returns whatever the
 * last parse produced.
 */
package com.syviria.tp.parsers;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.syviria.tp.AppConfig;
import com.syviria.tp.models.Advert;
import com.syviria.tp.services.HttpClientProvider;

public class AdvertParser extends DefaultHandler 
{
	/**
	 * Holds the one shared parser handed out by getInstance.
	 */
	protected static AdvertParser instance;

	private static final String TAG 					= "AdvertParser";
	
	private static final String ELEMENT_RESP 			= "resp";
	private static final String ELEMENT_VIDEO_ADVERT 	= "ado_videoadv_def";
	private static final String ELEMENT_BANNER_ADVERT 	= "ado_640x100_def";
	private static final String ELEMENT_SRCREQ 			= "srcreq";
	private static final String ATTR_ON_EMITTED 		= "on_emitted";
	private static final String ATTR_TYPE 				= "type";
	private static final String ATTR_IMG_URL 			= "img_url";
	private static final String ATTR_URL 				= "url";
	
	/**
	 * Passed through AppConfig.serverUrl before every request; it is public and non-final, so it
	 * can be reassigned before a download.
	 */
	public static String advertUrl 		= "http://tp.hit.stat24.com/"+
											  "ad.xml?id=AD_ID_PLACEHOLDER";
	
	private boolean debug 				= false;
	
	/**
	 * Null until the first resp start, so advert elements seen before any resp are ignored;
	 * ADVERT_RESP means inside resp between adverts, ADVERT inside an advert, ADVERT_ENDED after
	 * resp closes.
	 */
	protected AdvertState state;
	protected DefaultHttpClient httpClient;
	/**
	 * Replaced by a new Vector at the start of each parse; after a failed parse it holds the
	 * adverts completed before the error.
	 */
	protected Vector<Advert> adverts;
	protected Advert currentAdvert;
	/**
	 * Set only from a 200 response's parse result; errors leave the previous value.
	 */
	protected boolean downloaded;
	/**
	 * Created in startDocument, emptied at every end tag and nulled in endDocument, so it holds
	 * only the text since the last closing tag.
	 */
	protected StringBuilder textBuffer;
	
	private AdvertListener listener;
	
	protected AdvertParser(){}

	public static AdvertParser getInstance() 
	{
		if(instance == null)
			instance = new AdvertParser();
		
		return instance;
	}
	
	public interface AdvertListener
	{
		public void onDownloaded();
	}
	
	public void setListener(AdvertListener listener)
	{
		this.listener = listener;
	}
	
	public boolean hasNoListener()
	{
		return listener == null;
	}
	
	protected DefaultHttpClient getHttpClient()
	{
		// Built on first use and then shared by every download; the thread-safe connection manager
		// lets requests from several download threads use the one client, and
		// NoConnectionReuseStrategy closes each connection after its response.
		if(httpClient == null)
		{
			BasicHttpParams params = new BasicHttpParams();
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();  
			Scheme httpScheme = new Scheme("http", new PlainSocketFactory(), 80);  
			Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);  
			schemeRegistry.register(httpScheme);  
			schemeRegistry.register(httpsScheme);  
	
			ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);  
			httpClient = new DefaultHttpClient(connManager, params);  
			httpClient.setReuseStrategy(new NoConnectionReuseStrategy());  
		}
		return httpClient;
	}

	public void downloadAdverts()
	{
		if(debug) Log.d(TAG, "advertDownload() invoked");
		
		// The request and parse run off the caller's thread, and the listener is called on this
		// new thread.
		new Thread(
			new Runnable(){				
				public void run() 
				{
					HttpResponse response;
					DefaultHttpClient httpClient = getHttpClient();
					
					// one request; on any answer other than 200 or on an exception the listener is told after
					// the loop, and the next scheduled refresh tries again
					boolean breakLoop = false;
					while(!breakLoop)
					{
						try  
						{  
							// Appending the current milliseconds makes each URL distinct, so
							// together with the no-cache header a cached answer is not returned.
							String _advertUrl = AppConfig.serverUrl(advertUrl)+"&unused="+System.currentTimeMillis();
							HttpGet httpGet = new HttpGet(_advertUrl);
							httpGet.addHeader("Cache-control", "no-cache");
							
							if(debug) Log.d(TAG, "advertDownload(): "+_advertUrl);
							
							if(debug) Log.d(TAG, "HTTP GET");
							response = httpClient.execute(httpGet);  
							if(debug) Log.d(TAG, "HTTP EXECUTE");
							if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
							{  
								// parseAdverts closes the content stream itself, whatever the
								// outcome.
								downloaded = parseAdverts(response.getEntity().getContent());
								
								if(downloaded)
								{
									if(debug) Log.d(TAG, "advertDownload() -> iAdvertsDownloaded");
									if(listener!=null)
										listener.onDownloaded();
									
								}
								else
								{
									if(debug) Log.d(TAG, "Parsowanie reklam nie udalo sie");
									if(listener!=null)
										listener.onDownloaded();
								}
								
								// Releases the entity after parsing; if this throws, breakLoop is
								// still false and the catch below ends the loop, so the listener
								// is called again after it.
								response.getEntity().consumeContent();
								
								if(debug) Log.d(TAG, "Wykonano pobranie reklamy");
									
								breakLoop = true;
							} 
							else  
							{
								if(debug) Log.d(TAG, "wykonano pobranie reklamy, ale wystopil blad");
								if(response.getEntity() != null)
									response.getEntity().consumeContent();
								// Leaves breakLoop false, so the listener is told after the loop.
								break;
							}
						}  
						catch (ClientProtocolException e)   
						{  
							if(debug) Log.d(TAG, "Blad przy probie pobrania reklam (ClientProtocolException): ", e);
							break;
						}  
						catch (IOException ex)   
						{   
							if(debug) Log.d(TAG, "Blad przy probie pobrania reklam (IOException): ", ex);
							break;
						}
						catch(Throwable ex)
						{
							if(debug) Log.d(TAG, "Blad przy probie pobrania reklam (Throwable): ", ex);
							break;
						}
					}
					
					// every way out of the loop but a handled 200 answer ends here
					if(!breakLoop && listener!=null)
						listener.onDownloaded();
				}
	
			}
		).start();
	}
	
	public Vector<Advert> getAdverts()
	{
		return adverts;
	}
	
	/**
	 * Returns true only when the whole document parsed without an exception; malformed XML, a
	 * failed parser setup or an exception from a callback, such as a non-numeric type attribute,
	 * all give false.
	 */
	private boolean parseAdverts(InputStream inputStream) 
	{
		if(debug) Log.d(TAG, "AdvertParser");

		adverts = new Vector<Advert>();
		
		boolean ret = false;
		try 
		{
			// prepare parsers
			SAXParserFactory factory 	= SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which every callback compares; without
			// it localName may be empty and no element would match.
			factory.setNamespaceAware(true);
			SAXParser parser 			= factory.newSAXParser();
			
			// The callbacks below run synchronously on this thread during this call.
			parser.parse(inputStream, this);
			ret = true;
			
		} 
		catch(Exception ex)
		{
			if(debug) Log.d(TAG, "Proba przeczytania danych zakonczya sie bledem", ex);
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException igored) {}
		}

		return ret;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		super.characters(ch, start, length);
		textBuffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
					throws SAXException 
	{
		super.endElement(uri, localName, qName);
		
		// Element names are matched ignoring case.
		if(localName.equalsIgnoreCase(ELEMENT_RESP))
		{
			state = AdvertState.ADVERT_ENDED;
		}
		else if(localName.equalsIgnoreCase(ELEMENT_VIDEO_ADVERT)
				|| localName.equalsIgnoreCase(ELEMENT_BANNER_ADVERT))
		{
			// Only adverts that report ready are kept; returning to ADVERT_RESP lets the next
			// advert element start a new one.
			if(currentAdvert.isReady())
				adverts.add(currentAdvert);
			
			state = AdvertState.ADVERT_RESP;
		}
		
		// empty buffer
		textBuffer.setLength(0);
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
		super.startDocument();
		textBuffer = new StringBuilder();
	}
	
	@Override
	public void endDocument() throws SAXException 
	{
		super.endDocument();
		textBuffer = null;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		
		if(localName.equalsIgnoreCase(ELEMENT_RESP))
		{
			state = AdvertState.ADVERT_RESP;
		}
		else if(state == AdvertState.ADVERT_RESP &&
				(localName.equalsIgnoreCase(ELEMENT_VIDEO_ADVERT)
				|| localName.equalsIgnoreCase(ELEMENT_BANNER_ADVERT))
			)
		{
			state = AdvertState.ADVERT;

			// create an advert
			if(currentAdvert!=null)
			{
				currentAdvert = null;
			}
			currentAdvert = new Advert();

			// check whether an on_emitted is present
			String onEmitted = attributes.getValue(ATTR_ON_EMITTED);
			if(onEmitted != null)
			{
				if(debug) Log.d("AdverParser", "parsed on emitted: "+onEmitted+", so we hit on emitted here");
				currentAdvert.setUrl(onEmitted);
				
				HttpClientProvider.sendHit(currentAdvert.getUrl());
				
				currentAdvert.setUrl(null);
			}

		}
		else if(state == AdvertState.ADVERT &&
				localName.equalsIgnoreCase(ELEMENT_SRCREQ)
				&& currentAdvert!=null)
		{
			Advert.AdvertItem item = currentAdvert.new AdvertItem();
			
			String type = attributes.getValue(ATTR_TYPE);
			if(type != null)
				item.setType(Integer.parseInt(type));

			String imgUrl = attributes.getValue(ATTR_IMG_URL);
			if(imgUrl != null)
				item.setUrl(imgUrl);
			
			// When both img_url and url are present, url is applied after img_url.
			String url = attributes.getValue(ATTR_URL);
			if(url != null)
				item.setUrl(url);
	
			currentAdvert.addItem(item);
		}
		
	}

	enum AdvertState { ADVERT_RESP, ADVERT, ADVERT_ENDED }
}
