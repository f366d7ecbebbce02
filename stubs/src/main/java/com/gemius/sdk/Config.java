// Stand-in for the Gemius Audience SDK's Config (the SDK is not rebuilt here).
package com.gemius.sdk;

public class Config
{
    /** Set by enableCookies(), for tests. */
    public static volatile boolean cookiesEnabled;

    public static void enableCookies()
    {
        cookiesEnabled = true;
    }
}
