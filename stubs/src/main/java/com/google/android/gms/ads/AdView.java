// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only the members the SDK calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Every loadAd succeeds in one posted task and sends no request, ignoring the ad unit id; the real
 * AdView fetches an ad, can report failure, and throws when size or ad unit id is unset.
 */
public class AdView extends ViewGroup {
    private String adUnitId;
    private AdListener listener;
    private AdSize adSize;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /** Posts onAdLoaded then onAdImpression; a destroyed view or a null listener answers nothing. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener l = listener;
                if (destroyed || l == null) return;
                l.onAdLoaded();
                l.onAdImpression();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int widthPx = adSize == null ? 0 : (int) (adSize.widthDp * density);
        int heightPx = adSize == null ? 0 : (int) (adSize.heightDp * density);
        setMeasuredDimension(getDefaultSize(widthPx, widthMeasureSpec), heightPx);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
