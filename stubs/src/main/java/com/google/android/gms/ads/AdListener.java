// Stand-in for the Google Mobile Ads SDK's AdListener (the SDK is not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdOpened()
    {
    }

    public void onAdClicked()
    {
    }
}
