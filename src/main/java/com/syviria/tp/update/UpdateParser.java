/*
 * Parses the update XML into a PriceInfo with the platform SAX helpers. The instance initializer
 * attaches one end-text listener per child of the root update element, and each listener writes
 * its element's text into the result field that parse creates afresh before each run. Children
 * with no attached listener, such as type and link_gp, are ignored.
 */
package com.syviria.tp.update;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

public class UpdateParser {
	public static final String PLUS_URL = "https://updates.example/TwojaPogoda/androidupdate_plus.xml";
	public static final String GOOGLE_PLAY_URL = "https://updates.example/TwojaPogoda/androidupdate_google_play.xml";

	public static final String VALUE_ON = "on";
	public static final String VALUE_OFF = "off";
	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_FORCE = "force";

	private static final boolean DEBUG = false;
	private static final String TAG = UpdateParser.class.getSimpleName();

	private static final String TAG_UPDATE	= "update";
	private static final String TAG_STATUS = "status";
	private static final String TAG_TYPE = "type";
	private static final String TAG_VERSION_TEXT = "versiontext";
	private static final String TAG_VERSION	= "version";
	private static final String TAG_TEXT = "text";
	private static final String TAG_LINK = "link";
	private static final String TAG_BUTTON1_TEXT = "button1text";
	private static final String TAG_BUTTON2_TEXT = "button2text";
	private static final String TAG_SUBSCRIPTION_PRICE = "subscriptionprice";
	private static final String TAG_FORCE_UPDATE_VERSION = "forceupdateversion";
	private static final String TAG_LINK_GP = "link_gp";

	/**
	 * Replaced at the start of every parse, and the listeners write into whichever object it
	 * holds, so one instance cannot parse two streams at the same time.
	 */
	private PriceInfo result;
	private EndTextElementListener statusListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			// Case-insensitive: "on" or "ON" enables, and any other text, including off, disables.
			result.active = body.equalsIgnoreCase(VALUE_ON);
		}
	};
	private EndTextElementListener typeListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
		}
	};
	private EndTextElementListener versionTextListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			result.versionText = body;
		}
	};
	private EndTextElementListener versionListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			// A non-numeric body throws here; the exception ends the parse and is swallowed in
			// parse, so later elements are left unread.
			int version = Integer.parseInt(body);
			result.version = version;
		}
	};
	private EndTextElementListener textListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			result.text = body;
		}
	};
	private EndTextElementListener linkListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			result.link = body;
		}
	};
	private EndTextElementListener button1Listener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			result.button1Text = body;
		}
	};
	private EndTextElementListener button2Listener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			result.button2Text = body;
		}
	};
	private EndTextElementListener priceListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			result.subscriptionPrice = body;
		}
	};
	private EndTextElementListener ignoredListener = new EndTextElementListener() {	// ignores link_gp
		@Override
		public void end(String body) {
		}
	};
	private EndTextElementListener forceVersionListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			// Same parsing rule as version; LoadUpdateAsyncTask compares this value with 325 to
			// choose the forced dialog.
			result.forceUpdateVersion = Integer.parseInt(body);
		}
	};

	/**
	 * getChild matches only direct children of update, so elements nested deeper get no listener.
	 */
	private RootElement rootElement = new RootElement(TAG_UPDATE);
	{
		Element status = rootElement.getChild(TAG_STATUS);
		Element versionText = rootElement.getChild(TAG_VERSION_TEXT);
		Element version = rootElement.getChild(TAG_VERSION);
		Element text = rootElement.getChild(TAG_TEXT);
		Element link = rootElement.getChild(TAG_LINK);
		Element button1Text = rootElement.getChild(TAG_BUTTON1_TEXT);
		Element button2Text = rootElement.getChild(TAG_BUTTON2_TEXT);
		Element priceText = rootElement.getChild(TAG_SUBSCRIPTION_PRICE);
		Element forceVersion = rootElement.getChild(TAG_FORCE_UPDATE_VERSION);

		status.setEndTextElementListener(statusListener);
		versionText.setEndTextElementListener(versionTextListener);
		version.setEndTextElementListener(versionListener);
		text.setEndTextElementListener(textListener);
		link.setEndTextElementListener(linkListener);
		button1Text.setEndTextElementListener(button1Listener);
		button2Text.setEndTextElementListener(button2Listener);
		priceText.setEndTextElementListener(priceListener);
		forceVersion.setEndTextElementListener(forceVersionListener);
	}

	/**
	 * Errors are swallowed, so the caller receives a PriceInfo holding only the fields seen before
	 * the failure; fields never reached keep PriceInfo's defaults.
	 */
	public PriceInfo parse(InputStream is) {
		try {
			result = new PriceInfo();
			Xml.parse(is, Xml.Encoding.UTF_8, rootElement.getContentHandler());
		} catch (Exception e) {
		}

		return result;
	}
}
