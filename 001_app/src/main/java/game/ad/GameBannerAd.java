/*
 * Places an adaptive anchored Google Mobile Ads banner in a container over an activity. The
 * constructor validates the ad unit id from DeviceUtils, the container and a live activity,
 * recording an error code and telling the listener at once when any is missing. show discards any
 * banner already in the container, creates a new AdView and attaches it right away if the
 * container has a measured width, or otherwise hands it to an AdPreDrawListener. attachAdView
 * converts the width to dp, picks the banner size and sends the load request. BannerAdListener
 * forwards every ad event to the AdEventListener and resolves the AdCallback only on the first
 * load outcome.
 */
package game.ad;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.transsion.gamead.R;

import app.athena.DeviceUtils;

public class GameBannerAd {

    /**
     * Read once when the class loads; verbose logs appear only if the log.tag.GameBannerAd
     * property is set to VERBOSE before then.
     */
    public static final boolean DEBUG_LOG = Log.isLoggable("GameBannerAd", Log.VERBOSE);
    @Nullable
    public final String            adUnitId;
    public final ViewGroup         container;
    public final BannerAdListener  listener;
    @Nullable
    public       AdView            adView;
    @Nullable
    public final Integer           errorCode;
    /**
     * 0 before show, 1 after show started and while waiting for a width, 2 after the load request
     * is sent; attachAdView proceeds only in state 1.
     */
    public       int               setupState;

    public GameBannerAd(BannerParams params) {
        this.setupState = 0;
        adUnitId = DeviceUtils.getBannerAdId();
        ViewGroup viewGroup = BannerParams.getViewGroup(params);
        Activity activity = BannerParams.getActivity(params);
        AdEventListener listener = BannerParams.getEventListener(params);
        Integer errorCode = null;
        // A missing or blank unit id takes precedence: -2 is reported even when the container or
        // activity is also invalid.
        if (adUnitId == null || adUnitId.trim().length() == 0) {
            errorCode = -2;
        } else if (viewGroup == null || activity == null || activity.isDestroyed()) {
            // -1 covers a null container, a null activity or an activity already destroyed.
            errorCode = -1;
        }

        if (errorCode != null) {
            // A failed instance keeps a null container and listener; show() then only reports
            // errorCode and never touches them.
            this.listener = null;
            this.container = null;
            this.errorCode = errorCode;

            // The listener is told of the failure at construction time, before show is ever
            // called.
            if (listener != null) listener.onFailedToLoad(errorCode);
        } else {
            this.container = viewGroup;
            this.errorCode = null;
            // A null event listener is allowed, since BannerAdListener checks it before each
            // forwarded call.
            this.listener = new BannerAdListener(BannerParams.getEventListener(params));
        }
    }

    public static ViewGroup addContainer(@NonNull Activity activity, @NonNull LayoutParams layoutParams) {
        FrameLayout frameLayout = new FrameLayout(activity);
        // The fixed id lets BannerParams find and reuse this container for a later banner on the
        // same activity.
        frameLayout.setId(R.id.banner_ad_container);
        // The caller's layout params are changed in place.
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        // addContentView adds the container alongside the activity's existing content rather than
        // replacing it.
        activity.addContentView(frameLayout, layoutParams);
        return frameLayout;
    }

    public static ViewGroup createContainer(Activity activity, LayoutParams layoutParams) {
        return addContainer(activity, layoutParams);
    }

    public void show(@Nullable AdCallback adCallback) {
        if (errorCode != null) {
            if (adCallback != null) adCallback.onFailure(errorCode);
            return;
        }
        // Only the first show per instance does anything; later calls return without invoking the
        // callback.
        if (setupState != 0) return;
        setupState = 1;

        ViewGroup viewGroup = container;
        // An AdView left by an earlier banner under the same id is detached, has its id and
        // listener cleared and is destroyed, so it neither stays in the container nor reports
        // events to the new listener.
        View existing = viewGroup.findViewById(R.id.banner_ad);
        if (existing instanceof AdView) {
            AdView existingAd = (AdView) existing;
            viewGroup.removeView(existingAd);
            existingAd.setId(0);
            existingAd.setAdListener(null);
            existingAd.destroy();
        }

        // Created before the width is known so the deferred path can hold the same view until
        // layout.
        AdView adView = this.adView = this.createAdView();
        //检查容器是否已测量出宽度
        int viewGroupWidth = viewGroup.getMeasuredWidth();
        if (viewGroupWidth > 0) attachAdView(adView, viewGroup, viewGroupWidth, adCallback);
        else { //容器宽度为 0，等到下次绘制前再继续设置
            ViewTreeObserver vto = viewGroup.getViewTreeObserver();
            AdPreDrawListener preDrawListener = new AdPreDrawListener(this, viewGroup, adView, adCallback);
            vto.addOnPreDrawListener(preDrawListener);
        }
    }

    public final void attachAdView(AdView adView, ViewGroup viewGroup, int widthPx, @Nullable AdCallback adCallback) {
        // Once the request is sent the state is 2, so a repeated call, e.g. a late pre-draw, sends
        // no second request.
        if (setupState != 1) {
            if (DEBUG_LOG) {
                Log.v("GameBannerAd", "setupAdView()-> adSetupState = " + setupState + " ad may be has closed");
            }
            return;
        }

        WindowManager wm = (WindowManager) (AdSdk.getInstance().application.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Converts pixels to dp by dividing by screen density and truncating, e.g. 1080 px at
        // density 2.75 gives 392 dp.
        int widthDp = (int) (widthPx / outMetrics.density);

        if (DEBUG_LOG) {
            Log.v("GameBannerAd", "setupAdView()-> size = " + widthPx + " , formatSize = " + widthDp);
        }
        // The adaptive size's height follows from this dp width and the current screen
        // orientation.
        AdSize bannerAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(viewGroup.getContext(), widthDp);
        adView.setAdSize(bannerAdSize);
        // Set before loadAd so the listener can resolve it on the first load result.
        listener.loadCallback = adCallback;

        LayoutParams adLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(adLayoutParams);
        viewGroup.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (DEBUG_LOG) {
            boolean isTestDevice = adRequest.isTestDevice(AdSdk.getInstance().application);
            Log.v("GameBannerAd", "setupAdView()-> isTestDevice = " + isTestDevice);
        }
        adView.loadAd(adRequest);
        setupState = 2;
    }

    public final AdView createAdView() {
        // Built on the AdSdk application, so AdSdk.getInstance must already succeed or this
        // throws.
        AdView adView = new AdView(AdSdk.getInstance().application);
        adView.setId(R.id.banner_ad);
        adView.setAdUnitId(adUnitId);
        // listener is null for an instance that failed validation, but show returns before
        // reaching here in that case.
        adView.setAdListener(listener);
        if (DEBUG_LOG) {
            Log.v("GameBannerAd", "createAdView()-> adUnitId = " + adUnitId);
        }
        return adView;
    }

    public static class BannerAdListener extends AdListener {

        public final AdEventListener eventListener;

        /**
         * Set by attachAdView and cleared after the first load result, so onSuccess or onFailure
         * fires at most once per attach while eventListener sees every load event.
         */
        public AdCallback loadCallback;

        public BannerAdListener(AdEventListener eventListener) {
            this.eventListener = eventListener;
        }

        private static final String TAG = "GameBannerAd";

        @Override
        public void onAdLoaded() {
            if (DEBUG_LOG) Log.v(TAG, "onAdLoaded()-> ");
            if (eventListener != null) eventListener.onLoaded();
            if (loadCallback != null) {
                loadCallback.onSuccess();
                loadCallback = null;
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (DEBUG_LOG) Log.v(TAG, "onAdFailedToLoad()-> reason = " + errorCode);
            if (eventListener != null) eventListener.onFailedToLoad(errorCode);
            if (loadCallback != null) {
                loadCallback.onFailure(errorCode);
                loadCallback = null;
            }
        }

        @Override
        public void onAdOpened() {
            // From here on, events go only to eventListener; the AdCallback hears nothing but load
            // outcomes.
            if (DEBUG_LOG) Log.v(TAG, "onAdOpened()-> ");
            if (eventListener != null) eventListener.onOpened();
        }

        @Override
        public void onAdClicked() {
            if (DEBUG_LOG) Log.v(TAG, "onAdClicked()-> ");
            if (eventListener != null) eventListener.onClicked();
        }

        @Override
        public void onAdLeftApplication() {
            if (DEBUG_LOG) Log.v(TAG, "onAdLeftApplication()-> ");
            if (eventListener != null) eventListener.onLeftApplication();
        }

        @Override
        public void onAdClosed() {
            if (DEBUG_LOG) Log.v(TAG, "onAdClosed()-> ");
            if (eventListener != null) eventListener.onClosed();
        }

        @Override
        public void onAdImpression() {
            if (DEBUG_LOG) Log.v(TAG, "onAdImpression()-> ");
            if (eventListener != null) eventListener.onImpression();
        }
    }

    public static class BannerParams {

        public final Activity   activity;
        public final ViewGroup  viewGroup;
        /**
         * Left null by the constructor; GameBannerAd reads it, so it must be assigned before the
         * banner is constructed for events to be delivered.
         */
        public       AdEventListener eventListener;

        public BannerParams(@Nullable Activity activity, LayoutParams lp) {
            this.activity = activity;

            if (activity == null) viewGroup = null;
            else {
                // Reuses a container with the fixed id when present; with no such view and
                // non-null params it creates one, and otherwise viewGroup stays null, which the
                // banner reports as error -1.
                View existing = activity.findViewById(R.id.banner_ad_container);
                if (existing instanceof ViewGroup) this.viewGroup = (ViewGroup) existing;
                else if (existing == null && lp != null) {
                    this.viewGroup = GameBannerAd.createContainer(activity, lp);
                } else this.viewGroup = null;
            }
        }

        public static ViewGroup getViewGroup(BannerParams params) {
            return params.viewGroup;
        }

        public static Activity getActivity(BannerParams params) {
            return params.activity;
        }

        public static AdEventListener getEventListener(BannerParams params) {
            return params.eventListener;
        }

    }
}
