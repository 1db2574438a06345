package com.transsion.gamead;

/**
 * Load results of an ad.
 */
public interface GameAdLoadListener {
    void onAdLoaded();
    /**
     * For an app-open load, this is called at most once, and -3 arrives with the reason "timeout".
     */
    void onAdFailedToLoad(int errorCode, String reason);
}
