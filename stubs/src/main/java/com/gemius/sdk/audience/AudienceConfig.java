// Stand-in for the Gemius Audience SDK's AudienceConfig (the SDK is not rebuilt here): keeps what it is given.
package com.gemius.sdk.audience;

public class AudienceConfig
{
    private static final AudienceConfig singleton = new AudienceConfig();

    private volatile String hitCollectorHost;
    private volatile String scriptIdentifier;

    public static AudienceConfig getSingleton()
    {
        return singleton;
    }

    public String getHitCollectorHost()
    {
        return hitCollectorHost;
    }

    public void setHitCollectorHost(String hitCollectorHost)
    {
        this.hitCollectorHost = hitCollectorHost;
    }

    public String getScriptIdentifier()
    {
        return scriptIdentifier;
    }

    public void setScriptIdentifier(String scriptIdentifier)
    {
        this.scriptIdentifier = scriptIdentifier;
    }
}
