package com.transsion.gamead;

/**
 * Show events of an interstitial or float ad.
 */
public interface GameAdShowListener {
    void onShow();
    /**
     * onShow and onShowFailed come once per call through ShowResult. The other callbacks come from
     * the shared Events, to the listener set last.
     */
    void onShowFailed(int errorCode, String reason);
    void onClose();
    void onClick();
    void onAdImpression();
}
