/*
 * Waits for the container's first pre-draw pass with a positive measured width. It then stops
 * listening and hands the ad view, the container, that width and the callback to the loader's
 * attachAdView.
 */
package game.ad;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class AdPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final GameBannerAd loader;
    public final ViewGroup container;
    public final com.google.android.gms.ads.AdView adView;
    public final AdCallback callback;

    public AdPreDrawListener(GameBannerAd loader, ViewGroup container, com.google.android.gms.ads.AdView adView, AdCallback callback) {
        this.loader = loader;
        this.container = container;
        this.adView = adView;
        this.callback = callback;
    }

    @Override
    public boolean onPreDraw() {
        final int viewWidth = container.getMeasuredWidth();
        // A zero width means layout has not given the container a size yet. Returning true lets
        // the frame draw, and the listener stays registered for the next pass.
        if (viewWidth <= 0) return true;
        container.getViewTreeObserver().removeOnPreDrawListener(this);
        loader.attachAdView(adView, container, viewWidth, callback);
        return true;
    }
}
