/*
 * Forwards ad lifecycle events to the Unity object named PayAdObject through UnitySendMessage,
 * with a distinct method name for each event. The ad type value is captured once at construction
 * and sent as the message argument, so the Unity side can tell which ad raised the event; the load
 * failure message also appends a pipe and the error code.
 */
package app.unity;

import game.ad.AdEventListener;

import com.transsion.unityapi.PayAdDelegate;
import com.unity3d.player.UnityPlayer;

public class UnityInterstitialAdListener extends AdEventListener {
    public final int adType;

    public UnityInterstitialAdListener(PayAdDelegate.AdType adType) {
        // Keeps the enum's int value rather than the enum itself, so every message can build its
        // argument with String.valueOf.
        this.adType = adType.getValue();
    }

    @Override
    public void onClosed() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdClosed", String.valueOf(adType));
    }

    @Override
    public void onFailedToLoad(int errorCode) {
        // For example, ad type 2 with error code 3 sends the string 2|3.
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdFailedToLoad", String.valueOf(adType) + "|" + errorCode);
    }

    @Override
    public void onLeftApplication() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdLeftApplication", String.valueOf(adType));
    }

    @Override
    public void onOpened() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdOpened", String.valueOf(adType));
    }

    @Override
    public void onLoaded() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdLoaded", String.valueOf(adType));
    }

    @Override
    public void onClicked() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdClicked", String.valueOf(adType));
    }

    @Override
    public void onImpression() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdImpression", String.valueOf(adType));
    }

}
