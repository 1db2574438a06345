/*
 * Receives a banner's load result and its open, close and impression events.
 */
package com.transsion.gamead;

/**
 * Events of a banner.
 */
public interface GameAdBannerListener {
    void onAdLoaded();
    void onAdFailedToLoad(int errorCode, String reason);
    void onAdOpened();
    void onAdClosed();
    void onAdImpression();
}
