/*
 * Relays the display results of a rewarded ad to the Unity object PayAdObject, sending the ad type
 * value captured at construction as the string argument of each message.
 */
package app.unity;

import game.ad.AdCallback;
import game.ad.AdError;

import com.transsion.unityapi.PayAdDelegate;
import com.unity3d.player.UnityPlayer;

public class UnityRewardAdListener extends AdCallback {
    public final int adType;

    public UnityRewardAdListener(PayAdDelegate.AdType adType) {
        this.adType = adType.getValue();
    }

    @Override
    public void onSuccess() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onDisplaySuccess", String.valueOf(adType));
    }

    @Override
    public void onFailure(int errorCode) {
        // Joins the type and the code with a pipe, so type 1 with code 5 sends 1|5.
        UnityPlayer.UnitySendMessage("PayAdObject", "onDisplayFail", String.valueOf(adType) + "|" + errorCode);
    }

    @Override
    public void onError(AdError error) {
        // Only the ad type is sent here, because the AdError is not included in the message.
        UnityPlayer.UnitySendMessage("PayAdObject", "onUserEarnedReward", String.valueOf(adType));
    }

}
