/*
 * Relays banner events from the ad library to Unity by sending messages to the PayAdObject
 * GameObject, one message per event and named after its callback. Each payload starts with the ad
 * type code captured at construction. The failure event appends the error code and reason
 * separated by '|', for example "1|3|reason text".
 */
package unity.ad.listeners;

import com.transsion.gamead.GameAdBannerListener;
import com.transsion.unityapi.PayAdDelegate;
import com.unity3d.player.UnityPlayer;

public class BannerListener implements GameAdBannerListener {

    /**
     * Kept as the int code so each callback can send it without a further lookup.
     */
    public final int adType;

    public BannerListener(PayAdDelegate.AdType adType) {
        this.adType = adType.getValue();
    }

    @Override
    public void onAdLoaded() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdLoaded",
                String.valueOf(adType));
    }

    @Override
    public void onAdFailedToLoad(int errorCode, String reason) {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdFailedToLoad",
                String.valueOf(adType)
                        + "|" + String.valueOf(errorCode)
                        + "|" + reason);
    }

    @Override
    public void onAdOpened() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdOpened",
                String.valueOf(adType));
    }

    @Override
    public void onAdClosed() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdClosed",
                String.valueOf(adType));
    }

    @Override
    public void onAdImpression() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdImpression",
                String.valueOf(adType));
    }
}
