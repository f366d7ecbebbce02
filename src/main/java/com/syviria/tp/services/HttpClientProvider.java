/*
 * Provides process-wide Apache HTTP clients and fires GET requests on background threads without
 * waiting for them. Three static getters each build their client lazily on first call, under the
 * class lock, with a thread-safe connection manager for plain http on port 80 and https on port
 * 443. The two cookie clients share one AppCookieStore, so a cookie set through either is sent by
 * both; the no-reuse client gets no store here and never keeps a connection open. sendHit and
 * pingUntilSuccess start a new thread, send through the first cookie client, and log only when
 * debug is set.
 */
package com.syviria.tp.services;

import android.util.Log;

import com.syviria.tp.AppConfig;
import com.syviria.tp.AppCookieStore;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpClientProvider {

    /**
     * Created on the first getCookieClient call and returned unchanged on every later call.
     */
    private static DefaultHttpClient cookieClient;
    private static DefaultHttpClient secondCookieClient;
    /**
     * Shared by both cookie clients and created by whichever of their getters runs first.
     */
    private static AppCookieStore cookieStore;
    private static DefaultHttpClient noReuseClient;
    private static final String logTag = "Http";
    /**
     * While false, every log call in this class is skipped, so request failures pass silently.
     */
    private static boolean debug = false;

    /**
     * Synchronized so two threads calling at once cannot build two clients. The thread-safe
     * connection manager then lets this single client serve concurrent requests.
     */
    public static synchronized DefaultHttpClient getCookieClient() {
        if (cookieClient == null) {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            Scheme httpScheme = new Scheme("http", new PlainSocketFactory(), 80);
            Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
            schemeRegistry.register(httpScheme);
            schemeRegistry.register(httpsScheme);
            ClientConnectionManager clientConData = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            cookieClient = new DefaultHttpClient(clientConData, params);
            // Reuse the store if getSecondCookieClient already made it, so both clients see the
            // same cookies.
            if (cookieStore == null) {
                cookieStore = new AppCookieStore();
            }
            cookieClient.setCookieStore(cookieStore);
        }
        return cookieClient;
    }
    
    /**
     * Same setup as getCookieClient, but a separate client with its own connection pool, still
     * bound to the shared cookie store.
     */
    public static synchronized DefaultHttpClient getSecondCookieClient() {
        if (secondCookieClient == null) {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            Scheme httpScheme = new Scheme("http", new PlainSocketFactory(), 80);
            Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
            schemeRegistry.register(httpScheme);
            schemeRegistry.register(httpsScheme);
            ClientConnectionManager clientConData = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            secondCookieClient = new DefaultHttpClient(clientConData, params);
            if (cookieStore == null) {
                cookieStore = new AppCookieStore();
            }
            secondCookieClient.setCookieStore(cookieStore);
        }
        return secondCookieClient;
    }
    
    /**
     * Built like the other clients, but with no cookie store set here and a reuse strategy that
     * closes each connection after use, so every request opens a fresh one.
     */
    public static synchronized DefaultHttpClient getNoReuseClient() {
        if (noReuseClient == null) {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            Scheme httpScheme = new Scheme("http", new PlainSocketFactory(), 80);
            Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
            schemeRegistry.register(httpScheme);
            schemeRegistry.register(httpsScheme);
            ClientConnectionManager clientConData = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            noReuseClient = new DefaultHttpClient(clientConData, params);
            noReuseClient.setReuseStrategy(new NoConnectionReuseStrategy());
        }
        return noReuseClient;
    }
    
    /**
     * A null, empty or whitespace-only url is dropped without starting a thread. Otherwise the GET
     * runs on a new thread and this call returns at once.
     */
    public static void sendHit(final String url) {
        if (url != null && url.trim().length() > 0)
        new Thread(new Runnable() {
            public void run() {
                DefaultHttpClient client = getCookieClient();
                try {
                    if (debug) Log.d("AdvertHTTP", "gemiusHit ON_EMITTED: " + url);
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    int res = response.getStatusLine().getStatusCode();
                    if (res == 200) {
                        // Reading the body to its end releases the connection back to the pooled
                        // manager; without it the connection stays leased.
                        response.getEntity().consumeContent();
                        if (debug) Log.d("AdvertHTTP", "gemiusHit ON_EMITTED: HIT SUCCESS");
                    } else {
                        if (response.getEntity() != null) response.getEntity().consumeContent();
                        if (debug) Log.d("AdvertHTTP", "gemiusHit ON_EMITTED: HIT ERROR: " + res);
                    }
                } catch (Exception e) {
                    if (debug) Log.d(logTag, "HIT ERROR", e);
                }
            }
        }).start();
    }
    
    /**
     * Repeats a GET on a new thread until one returns 200. A non-200 status starts the next
     * attempt at once, while any exception stops the loop for good.
     */
    public static void pingUntilSuccess() {
    	new Thread(new Runnable() {
            public void run() {
            	DefaultHttpClient client = getCookieClient();
                boolean success = false;
                // retries on non-200 responses, gives up on an exception
                while (success == false) {
                    try {
                        // Built inside the loop, so each attempt sends a fresh request object.
                        HttpGet get = new HttpGet(
                        		AppConfig.serverUrl("http://pro.hit.gemius.pl/_1341997944116/redot.gif?l=20&id=YOUR_GEMIUS_ID"));
                        HttpResponse response = client.execute(get);
                        int res = response.getStatusLine().getStatusCode();
                        if (res == 200) {
                            success = true;
                            response.getEntity().consumeContent();
                            if (debug) Log.d(logTag, "HIT SUCCESS");
                        } else {
                            if (response.getEntity() != null) response.getEntity().consumeContent();
                            if (debug) Log.d("TwojaPogoda", "HIT ERROR: " + res);
                        }
                    } catch (Exception e) {
                        if (debug) Log.d("TwojaPogoda", "HIT ERROR", e);
                        break;
                    }
                }
            }
        }).start();
    }

}
