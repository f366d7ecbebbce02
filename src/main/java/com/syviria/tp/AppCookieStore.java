package com.syviria.tp;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The cookie store shared by the app's HTTP clients (HttpClientProvider), kept in memory.
 */
public class AppCookieStore extends BasicCookieStore {
}
