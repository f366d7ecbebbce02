// Stand-in for the Google Mobile Ads SDK's AdView (the SDK is not rebuilt here): shows a placeholder banner, fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdView extends FrameLayout
{
    /** Every request given to loadAd, for tests. */
    public final List<AdRequest> requests = new ArrayList<>();

    private AdListener adListener;
    private TextView banner;

    public AdView(Context context)
    {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    /**
     * Unlike the Google Mobile Ads SDK, which fetches an ad and can report a failure, this stub
     * fetches nothing: it adds one placeholder banner and calls onAdLoaded after every load.
     */
    public void loadAd(AdRequest request)
    {
        requests.add(request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (banner == null)
            {
                banner = new TextView(getContext());
                banner.setText("Reklama");
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(0xFF607D8B);
                banner.setGravity(Gravity.CENTER);
                banner.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
                banner.setOnClickListener(this::onBannerClick);
                addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            if (adListener != null)
            {
                adListener.onAdLoaded();
            }
        });
    }

    private void onBannerClick(View view)
    {
        if (adListener != null)
        {
            adListener.onAdClicked();
            adListener.onAdOpened();
        }
    }
}
