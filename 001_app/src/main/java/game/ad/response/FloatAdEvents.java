package game.ad.response;

import app.data.StringBundle;

/**
 * Lifecycle events of a float ad; close tells a user close apart from one triggered by the code.
 */
public interface FloatAdEvents {
    void onFloatOpen(StringBundle requestType);

    void onFloatClick(StringBundle requestType);

    void onFloatClose(StringBundle requestType, boolean byUser);

    void onFloatOpenResult(StringBundle requestType, AdResult<String> result);

    void onLoadStart();

    void onShowStart();

    void onShowResult(StringBundle requestType, AdResult<FloatAdOptions> result);

    void onLoadResult(StringBundle requestType, AdResult<FloatAdOptions> result);
}
