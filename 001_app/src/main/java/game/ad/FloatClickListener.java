/*
 * Handles a tap on the float ad image. It tells the listener and reporter about the click and the
 * open attempt, tries to open ahaDownUrl, and falls back to downUrl if that fails. The reporter
 * gets the open result, with the URL that worked on success, and onOpened fires only when a URL
 * opened.
 */
package game.ad;

import android.app.Activity;
import android.view.View;

import app.data.StringBundle;
import game.ad.response.AdResult;
import game.ad.response.FloatAdEvents;

public class FloatClickListener implements View.OnClickListener {

    public final FloatAd host;
    public final StringBundle adInfo;

    public FloatClickListener(FloatAd floatAd, StringBundle adInfo) {
        this.host = floatAd;
        this.adInfo = adInfo;
    }

    @Override
    public void onClick(View v) {
        AdEventListener listener = host.listener;
        if (listener != null) {
            listener.onClicked();
        }
        FloatAdEvents reporter = host.reporter;
        if (reporter != null) {
            reporter.onFloatClick(adInfo);
        }
        Activity activity = host.activity;
        if (reporter != null) {
            reporter.onFloatOpen(adInfo);
        }
        String openUrl = adInfo.ahaDownUrl;
        // openUrl returns false for an empty URL or when startActivity throws; either case
        // triggers the downUrl fallback.
        boolean result = FloatAd.openUrl(activity, openUrl);
        if (!result) {
            openUrl = adInfo.downUrl;
            result = FloatAd.openUrl(activity, openUrl);
        }
        if (result) {
            if (listener != null) {
                listener.onOpened();
            }
            if (reporter != null) {
                reporter.onFloatOpenResult(adInfo, new AdResult<String>(true, null, openUrl));
            }
        } else {
            if (reporter != null) {
                reporter.onFloatOpenResult(adInfo, new AdResult<String>(false, null, null));
            }
        }
    }
}
