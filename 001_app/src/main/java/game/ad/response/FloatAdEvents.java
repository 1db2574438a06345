/*
 * Callbacks for a float ad's lifecycle, from load and show start and results to open start and
 * result, clicks and closes. Most pass the ad's info, and byUser separates user closes from other
 * closes.
 */
package game.ad.response;

import app.data.StringBundle;

public interface FloatAdEvents {
    void onFloatOpen(StringBundle adInfo);

    void onFloatClick(StringBundle adInfo);

    void onFloatClose(StringBundle adInfo, boolean byUser);

    void onFloatOpenResult(StringBundle adInfo, AdResult<String> result);

    void onLoadStart();

    void onShowStart();

    void onShowResult(StringBundle adInfo, AdResult<FloatAdOptions> result);

    void onLoadResult(StringBundle adInfo, AdResult<FloatAdOptions> result);
}
