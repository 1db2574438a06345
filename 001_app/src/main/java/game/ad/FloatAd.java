/*
 * Manages one image ad shown as a floating view inside an activity. loadAd asks the PagedAdList
 * for one AdInfo, and onItems loads that item's image through Glide into a FloatImageTarget. The
 * outcome then reaches onLoaded or handleLoadFail on the main thread. loadStatus, guarded by
 * statusLock, tracks load progress; the atomic showStatus lets a show requested mid-load be
 * finished by onLoaded or failed by handleLoadFail. showAd uses up the loaded ad, binds it to a
 * FloatAdView and starts the next load, while closeAd removes the view and reports the close.
 */
package game.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.transsion.gamead.R;
import com.transsion.gamead.bean.AdInfo;
import app.data.StringBundle;
import game.ad.response.AdResult;
import game.ad.response.FloatAdOptions;
import game.ad.response.FloatAdEvents;
import app.athena.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FloatAd implements PagedAdList.ResultCallback<AdInfo> {


    static final String TAG = "GameFloatAd";

    public static final boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Load states: STANDBY and LOAD_PENDING let loadAd start a request, while LOADING and LOADED
     * make loadAd return at once.
     */
    static final int STATUS_STANDBY = 0;
    static final int STATUS_LOAD_PENDING = 1;
    static final int STATUS_LOADING = 2;
    static final int STATUS_LOADED = 3;

    /**
     * Show states held in showStatus: PENDING means a show was requested before an ad was ready,
     * and SHOWING means the float view is displayed.
     */
    static final int STATUS_SHOW_STANDBY = 0;
    static final int STATUS_SHOW_PENDING = 4;
    static final int STATUS_SHOW_SHOWING = 5;

    /**
     * Null when construction found no ViewGroup container or the activity was finishing or
     * destroyed. loadAd, closeAd, AdManager and AdProvider all treat a null activity as an
     * unusable ad.
     */
    public final Activity activity;
    public final ViewGroup container;
    public final AdEventListener listener;
    public final FloatAdEvents reporter;

    public volatile int loadStatus = STATUS_STANDBY;
    /**
     * Set by AdManager when a new show is requested while an ad is displayed. handleLoadFail reads
     * it to return to SHOWING rather than STANDBY; showAd, closeAd and a failed pending show clear
     * it.
     */
    public volatile boolean pendingClose;
    /**
     * Data of the loaded ad. It is written together with loadStatus under statusLock, and showAd
     * takes it and then sets it back to null.
     */
    public volatile StringBundle floatAdInfo;

    public FloatAdView adView;

    public final AtomicInteger showStatus = new AtomicInteger(STATUS_SHOW_STANDBY);
    public final PagedAdList<AdInfo> adLoader;
    public final Object statusLock = new Object();

    /**
     * Callback of a deferred show request. onLoaded passes it to showAd, handleLoadFail fails it
     * with the load error code and clears it, and notifyResult clears it when it is the callback
     * being reported.
     */
    public AdCallback loadCallback;

    /**
     * Reuses an existing view with the float container id and builds one only when none exists and
     * params is non-null. If the result is not a ViewGroup, or the activity is finishing or
     * destroyed, then container, activity, listener and adLoader all stay null. Only reporter is
     * set in every case.
     */
    public FloatAd(Activity activity, ViewGroup.LayoutParams params, @Nullable AdEventListener listener, FloatAdEvents eventReporter) {
        View container = activity.findViewById(R.id.float_ad_container);
        if (container == null && params != null) {
            container = createContainer(activity, params);
        }
        if (!(container instanceof ViewGroup) || activity.isDestroyed() || activity.isFinishing()) {
            this.container = null;
            this.activity = null;
            this.listener = null;
            this.adLoader = null;
        } else {
            this.container = (ViewGroup) container;
            this.activity = activity;
            this.listener = listener;
            this.adLoader = DeviceUtils.getAdInfoProvider();
        }
        this.reporter = eventReporter;
        if (DEBUG) {
            Log.v(TAG, "GameFloatAd()-> ");
        }
    }

    /**
     * Overwrites the caller's params with WRAP_CONTENT in both dimensions, mutating the object
     * that was passed in. It then adds a FrameLayout carrying the float container id to the
     * activity's content, so a later findViewById for that id finds it.
     */
    public static ViewGroup createContainer(Activity activity, @NonNull ViewGroup.LayoutParams params) {
        ViewGroup container = new FrameLayout(activity);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setId(R.id.float_ad_container);
        activity.addContentView(container, params);
        return container;
    }

    public final FloatAdView createFloatView() {
        Context context = container.getContext();
        FloatAdView rootView = new FloatAdView(context);
        rootView.setId(R.id.float_ad);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The view is sized at 180 by 100 dp in pixels; for example, at density 2.0 that is 360 by
        // 200 px.
        int adIdealWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, dm);
        int adIdealHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
        ViewGroup.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(adIdealWidth, adIdealHeight);
        rootView.setLayoutParams(adLayoutParams);
        container.addView(rootView);
        return rootView;
    }

    /**
     * Returns true only when startActivity did not throw; an empty or null url returns false
     * without trying. A url with no utm_source query parameter gets one set to the SDK appId,
     * while an existing non-empty value is kept.
     */
    public static boolean openUrl(Activity activity, String url) {
        boolean open = false;
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri adDownLoadUrl = Uri.parse(url);
        if (TextUtils.isEmpty(adDownLoadUrl.getQueryParameter("utm_source"))) {
            Uri.Builder adDownloadBuild = adDownLoadUrl.buildUpon();
            adDownLoadUrl = adDownloadBuild.appendQueryParameter("utm_source", AdSdk.getInstance().appId).build();
        }
        try {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(adDownLoadUrl);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            activity.startActivity(in);
            open = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return open;
    }


    /**
     * Starts a load unless the ad is unusable or a load is already LOADING or LOADED. The switch
     * to LOADING happens under statusLock, so concurrent callers issue only one request. That
     * request asks adLoader for a single item and passes this object as the result callback.
     */
    public void loadAd() {
        if (activity == null) {
            return;
        }
        synchronized (statusLock) {
            if (loadStatus == STATUS_LOADING || loadStatus == STATUS_LOADED) {
                return;
            }
            loadStatus = STATUS_LOADING;
        }
        if (DEBUG) {
            Log.v(TAG, "loadAd()-> LOADING");
        }
        FloatAdEvents reporter = this.reporter;
        if (reporter != null) {
            reporter.onLoadStart();
        }
        adLoader.requestItems(1, this);
    }

    @Override
    public void onItems(List<AdInfo> adInfos, Integer retCode) {
        int size = adInfos == null ? 0 : adInfos.size();
        if (DEBUG) {
            Log.v(TAG, "call()-> ad info list size = " + size);
        }
        if (size >= 1) {
            AdInfo adInfo = adInfos.get(0);
            if (DEBUG) {
                Log.v(TAG, "call()-> ad info id  = " + adInfo.id);
            }
            FloatImageTarget target = new FloatImageTarget(this, adInfo);
            // The image is loaded with the application context rather than the activity, and the
            // result arrives in FloatImageTarget.
            Glide.with(AdSdk.getInstance().application).asBitmap().load(adInfo.imageUrl).into(target);
        } else {
            String msg;
            if (retCode != null && retCode == 2) {
                msg = "adDisable";
            } else {
                msg = "loadDataFail";
            }
            notifyLoadFailed(0, msg, null);
        }
    }

    /**
     * Glide target that passes the bitmap outcome to its FloatAd. The host is held weakly, so once
     * the FloatAd has been collected the result is dropped. The bitmap itself is not kept; showAd
     * loads the image into the view again by its URL.
     */
    public static class FloatImageTarget extends CustomTarget<Bitmap> {

        public final WeakReference<FloatAd> host;
        public final AdInfo adInfo;

        public FloatImageTarget(FloatAd host, AdInfo adInfo) {
            this.host = new WeakReference<>(host);
            this.adInfo = adInfo;
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            if (DEBUG) {
                Log.v(TAG, "onLoadFailed()-> image load fail");
            }
            FloatAd floatAd = host.get();
            if (floatAd != null) {
                AdInfo adInfo = this.adInfo;
                StringBundle floatAdInfo = new StringBundle(adInfo.id, adInfo.imageUrl, adInfo.downUrl, adInfo.ahaDownUrl);
                floatAd.notifyLoadFailed(0, "loadImageFail", floatAdInfo);
            }
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            if (DEBUG) {
                Log.v(TAG, "onResourceReady()-> image load success");
            }
            FloatAd floatAd = host.get();
            if (floatAd != null) {
                AdInfo adInfo = this.adInfo;
                StringBundle floatAdInfo = new StringBundle(adInfo.id, adInfo.imageUrl, adInfo.downUrl, adInfo.ahaDownUrl);
                // onLoaded runs on the main thread: directly when the callback is already there,
                // otherwise posted through the SDK handler as a CallbackRunnable.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    floatAd.onLoaded(floatAdInfo);
                } else {
                    AdSdk.getInstance().handler.post(new CallbackRunnable(floatAd, floatAdInfo));
                }
            }
        }
    }

    /**
     * Resets showStatus to STANDBY. The view is removed and onClosed and onFloatClose fire only if
     * the ad was SHOWING or a close was pending. onFloatClose also needs the view to still hold ad
     * info. pendingClose is cleared on every path past the null checks.
     */
    public final void closeAd(boolean byUser) {
        if (activity == null || container == null) {
            return;
        }
        if (DEBUG) {
            Log.v(TAG, "closeAd()-> userOperator = " + byUser);
        }
        int oldStatus = showStatus.getAndSet(STATUS_SHOW_STANDBY);
        if (oldStatus == STATUS_SHOW_SHOWING || pendingClose) {
            StringBundle floatAdInfo = adView.getFloatAdInfo();
            adView.setFloatAdInfo(null);
            container.removeView(adView);

            AdEventListener listener = this.listener;
            if (listener != null) {
                listener.onClosed();
            }
            FloatAdEvents reporter = this.reporter;
            if (reporter != null && floatAdInfo != null) {
                reporter.onFloatClose(floatAdInfo, byUser);
            }
        }
        pendingClose = false;
    }


    /**
     * Called on the main thread by FloatImageTarget. The result is accepted only while LOADING, so
     * a late result after the state has moved on is ignored. The state becomes LOADED with the
     * data saved, then the listener and reporter are told. If a show was pending, it is completed
     * with loadCallback.
     */
    public final void onLoaded(@NonNull StringBundle adInfo) {
        synchronized (statusLock) {
            if (loadStatus != STATUS_LOADING) {
                return;
            }
            loadStatus = STATUS_LOADED;
            floatAdInfo = adInfo;
        }
        AdEventListener listener = this.listener;
        if (listener != null) {
            listener.onLoaded();
        }
        FloatAdEvents reporter = this.reporter;
        if (reporter != null) {
            reporter.onLoadResult(adInfo, new AdResult<FloatAdOptions>(true, null, null));
        }
        boolean showPending = showStatus.get() == STATUS_SHOW_PENDING;
        if (DEBUG) {
            Log.v(TAG, "loaded()-> floatAdInfo = " + adInfo + " , userWantToShow = " + showPending);
        }
        if (showPending) {
            showAd(loadCallback);
        }
    }


    /**
     * Moves handleLoadFail onto the main thread, posting it through the SDK handler when called
     * from another thread. onItems and FloatImageTarget report failures through here.
     */
    public final void notifyLoadFailed(int code, String reasonDetail, StringBundle adInfo) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            handleLoadFail(code, reasonDetail, adInfo);
        } else {
            AdSdk.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    handleLoadFail(code, reasonDetail, adInfo);
                }
            });
        }
    }


    /**
     * Ignored unless the state is LOADING. It resets the load to LOAD_PENDING with no data and
     * notifies the listener and reporter. A pending show is then failed: showStatus goes back to
     * SHOWING if an older ad is still displayed (pendingClose), or to STANDBY otherwise, and
     * loadCallback receives the code once.
     */
    public final void handleLoadFail(int code, String reasonDetail, StringBundle adInfo) {
        if (DEBUG) {
            boolean wantToShow = showStatus.get() == STATUS_SHOW_PENDING;
            Log.v(TAG, "loadFail()-> loadStatus = " + loadStatus + " , userWantToShow = " + wantToShow);
        }
        synchronized (statusLock) {
            if (loadStatus != STATUS_LOADING) {
                return;
            }
            // LOAD_PENDING lets loadAd retry later.
            loadStatus = STATUS_LOAD_PENDING;
            floatAdInfo = null;
        }
        AdEventListener listener = this.listener;
        if (listener != null) {
            listener.onFailedToLoad(code);
        }
        FloatAdEvents reporter = this.reporter;
        if (reporter != null) {
            reporter.onLoadResult(adInfo, new AdResult<FloatAdOptions>(false, reasonDetail, null));
        }
        int showStatusValue = pendingClose ? STATUS_SHOW_SHOWING : STATUS_SHOW_STANDBY;
        // compareAndSet fails only a show that is still pending. If showAd or closeAd has already
        // changed the status, nothing more is reported.
        boolean tryUpdateShow = showStatus.compareAndSet(STATUS_SHOW_PENDING, showStatusValue);
        if (tryUpdateShow) {
            pendingClose = false;
            AdCallback loadCallback = this.loadCallback;
            this.loadCallback = null;
            if (loadCallback != null) {
                loadCallback.onFailure(code);
            }
            reporter = this.reporter;
            if (reporter != null) {
                reporter.onShowResult(adInfo, new AdResult<FloatAdOptions>(false, reasonDetail, null));
            }
        }
    }


    /**
     * Reports a show outcome: success calls onSuccess, and any failure reaches the callback as -3
     * whatever errDetail says. Clearing a matching loadCallback stops a later load failure from
     * reporting the same request again.
     */
    public final void notifyResult(AdCallback localCallback, StringBundle adInfo, boolean success, String errDetail) {
        if (localCallback != null) {
            if (this.loadCallback == localCallback) {
                this.loadCallback = null;
            }

            if (success) {
                localCallback.onSuccess();
            } else {
                localCallback.onFailure(-3);
            }
        }
        FloatAdEvents reporter = this.reporter;
        if (reporter != null) {
            reporter.onShowResult(adInfo, new AdResult<FloatAdOptions>(success, errDetail, null));
        }
    }

    /**
     * Shows only a LOADED ad; otherwise it returns false and changes nothing. Under statusLock it
     * takes the ad data and resets the load to STANDBY, so each loaded ad is shown once. It then
     * marks SHOWING, reuses or builds the view, binds the image and click handlers, reports
     * success and starts loading the next ad.
     */
    public final boolean showAd(AdCallback localCallback) {
        boolean success;
        boolean pendingLoadState;
        StringBundle adInfo;
        synchronized (statusLock) {
            pendingLoadState = loadStatus == STATUS_LOADED;
            adInfo = this.floatAdInfo;
            if (pendingLoadState) {
                loadStatus = STATUS_STANDBY;
                floatAdInfo = null;
            }
            success = pendingLoadState;
        }
        if (!success) {
            return false;
        } else {
            // true when the float view was already showing
            pendingLoadState = showStatus.getAndSet(STATUS_SHOW_SHOWING) == STATUS_SHOW_SHOWING;
            pendingClose = false;
            if (this.adView == null) {
                this.adView = createFloatView();
            } else {
                // A view that was already showing stays in place. Otherwise it is moved into
                // container from any other parent, or added to container if it has no parent.
                if (!pendingLoadState) {
                    ViewParent parent = adView.getParent();
                    if (parent != container) {
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(adView);
                            container.addView(adView);
                        } else if (parent == null) {
                            container.addView(adView);
                        }
                    }
                }
            }
            adView.setFloatAdInfo(adInfo);
            AppCompatImageView imageView = adView.getAdView();
            Glide.with(activity).load(adInfo.imageUrl).into(imageView);
            FloatClickListener floatClickListener = new FloatClickListener(this, adInfo);
            imageView.setOnClickListener(floatClickListener);
            adView.getCloseLayout().setOnClickListener(new ClickForwarder(this));

            notifyResult(localCallback, adInfo, true, null);
            // Preloads the next ad at once; the load state was reset to STANDBY above, so loadAd
            // goes ahead.
            loadAd();
        }

        return true;
    }
}
