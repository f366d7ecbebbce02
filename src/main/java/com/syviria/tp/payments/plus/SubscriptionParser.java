/*
 * Parses a subscription status XML document into a SubscriptionResponse using Android's SAX helper
 * classes. The constructor attaches one end-text listener to each expected child of the root
 * subscription element. During parse, each listener writes its element's text into the shared
 * response field, which parse replaces with a fresh object before every run. Date and timestamp
 * elements become long numbers, status text is mapped onto the enum ignoring case, test_period
 * becomes a boolean, and any element that is absent leaves the default set by
 * SubscriptionResponse.
 */
package com.syviria.tp.payments.plus;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

public class SubscriptionParser {

	public static final String SUBSCRIPTION_URL = "http://smsmt.example/TwojaPogoda/subscription?imsi=";
	public static final String STP_URL = "http://smsmt.example/Subscriptions/STP/";
	public static final String TS_PARAM = "&ts=";
	public static final String STATUS_PATH_SUFFIX = "/status?ts=";

	private static final boolean DEBUG = false;
	private static final String TAG = "SubscriptionParser";
	
	private static final String SUBSCRIPTION_ELEMENT = "subscription";
	private static final String NAME_ELEMENT = "name";
	private static final String STATUS_ELEMENT = "status";
	private static final String PURCHASE_DATE_ELEMENT = "purchase_date";
	private static final String EXPIRE_DATE_ELEMENT = "expire_date";
	private static final String NEXT_PAYMENT_ELEMENT = "next_payment";
	private static final String TIMESTAMP_ELEMENT = "timestamp";
	private static final String OPERATOR_ELEMENT = "operator";
	private static final String TEST_PERIOD_ELEMENT = "test_period";
	
	private static final String ACTIVE_VALUE = "active";
	private static final String INACTIVE_VALUE = "inactive";
	private static final String CANCELED_VALUE = "canceled";
	
	/**
	 * Target of every listener; because it is reassigned at the start of each parse, one instance
	 * must not run two parses at once, or both would write into the same object.
	 */
	private SubscriptionResponse response;
	
	private EndTextElementListener nameListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			response.name = body;		
	    }		
	};
	
	/**
	 * Text that matches no value, including an empty body, leaves status at its default UNKWNOWN.
	 */
	private EndTextElementListener statusListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			if (ACTIVE_VALUE.equalsIgnoreCase(body)) {
				response.status = SubscriptionResponse.SubscriptionStatus.ACTIVE;
			} else if (INACTIVE_VALUE.equalsIgnoreCase(body)) {
				response.status = SubscriptionResponse.SubscriptionStatus.INACTIVE;
			} else if (CANCELED_VALUE.equalsIgnoreCase(body)) {
				response.status = SubscriptionResponse.SubscriptionStatus.CANCELED;
			}
	    }		
	};
	
	private EndTextElementListener purchaseDateListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			// Empty text is skipped so the field keeps -1; "42" becomes 42, while non-numeric text
			// makes parseLong throw NumberFormatException, which escapes Xml.parse, ends parsing
			// early and is caught in parse.
			if(body != null &&  !"".equalsIgnoreCase(body) && body.length() > 0) {
				response.purchaseDate = Long.parseLong(body);
			}
			
	    }		
	};
	
	private EndTextElementListener expireDateListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			if(body != null &&  !"".equalsIgnoreCase(body) && body.length() > 0) {
				response.expireDate = Long.parseLong(body);
			}
			
	    }		
	};
	
	private EndTextElementListener nextPaymentListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			if(body != null &&  !"".equalsIgnoreCase(body) && body.length() > 0) {
				response.nextPaymentDate = Long.parseLong(body);
			}
			
		}		
	};
	
	private EndTextElementListener timestampListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			if(body != null &&  !"".equalsIgnoreCase(body) && body.length() > 0) {
				response.timestamp = Long.parseLong(body);
			}
			
		}		
	};
	
	private EndTextElementListener operatorListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			// No emptiness check here, unlike the numeric listeners, so the element's text
			// replaces the default whatever it is.
			response.operator = body;
		}
	};
	
	private EndTextElementListener testPeriodListener = new EndTextElementListener() {
		@Override
		public void end(String body) {
			// parseBoolean yields true only for "true" in any letter case; any other non-empty
			// text sets false.
			if(body != null &&  !"".equalsIgnoreCase(body) && body.length() > 0) {
				response.testPeriod = Boolean.parseBoolean(body);
			}
		}
	};
	
	/**
	 * Only elements named directly under a root called subscription reach the listeners; other or
	 * nested elements are ignored.
	 */
	private RootElement root = new RootElement(SUBSCRIPTION_ELEMENT);
	
	/**
	 * Listeners are attached once here and reused by every later parse call on this instance.
	 */
	public SubscriptionParser() {
		Element name = root.getChild(NAME_ELEMENT);
		Element status = root.getChild(STATUS_ELEMENT);
		Element purchaseDate = root.getChild(PURCHASE_DATE_ELEMENT);
		Element expireDate = root.getChild(EXPIRE_DATE_ELEMENT);
		Element nextPaymentDate = root.getChild(NEXT_PAYMENT_ELEMENT);
		Element timestamp = root.getChild(TIMESTAMP_ELEMENT);
		Element operator = root.getChild(OPERATOR_ELEMENT);
		Element testPeriod = root.getChild(TEST_PERIOD_ELEMENT);
		
		name.setEndTextElementListener(nameListener);
	    status.setEndTextElementListener(statusListener);
	    purchaseDate.setEndTextElementListener(purchaseDateListener);
	    expireDate.setEndTextElementListener(expireDateListener);
	    nextPaymentDate.setEndTextElementListener(nextPaymentListener);
	    timestamp.setEndTextElementListener(timestampListener);
	    operator.setEndTextElementListener(operatorListener);
	    testPeriod.setEndTextElementListener(testPeriodListener);
	}
	
	/**
	 * Never throws: any exception while reading or parsing, including one raised inside a
	 * listener, is caught and the response is returned with whatever fields were set before the
	 * failure. Callers can use isValid to check that a recognized status was read.
	 */
	public SubscriptionResponse parse(InputStream inputStream) {
        try {
        	// Created before parsing so listeners fired during this call fill a new object rather
        	// than the previously returned one.
        	response = new SubscriptionResponse();
        	Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
        	return response;
        }
        return response;
	}
}
