/*
 * Forwards show events for interstitials and floats to the Unity PayAdObject, sending the ad type
 * code as the payload; the delegate creates it with 2 for interstitials and 4 for floats. It uses
 * the same message names as RewardListener, so Unity tells the two apart only by the code.
 */
package unity.ad.listeners;

import com.transsion.gamead.GameAdShowListener;
import com.transsion.unityapi.PayAdDelegate;
import com.unity3d.player.UnityPlayer;

public class ShowListener implements GameAdShowListener {

    public final int adType;

    public ShowListener(
            PayAdDelegate.AdType adType
    ) {
        this.adType = adType.getValue();
    }

    @Override
    public void onShow() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onShow",
                String.valueOf(adType));
    }

    @Override
    public void onShowFailed(int errorCode, String reason) {
        // The failure payload is code|errorCode|reason, for example "4|1|reason text" for a float.
        UnityPlayer.UnitySendMessage("PayAdObject", "onShowFailed",
                String.valueOf(adType)
                        + "|" + String.valueOf(errorCode)
                        + "|" + String.valueOf(reason));
    }

    @Override
    public void onClose() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onClose",
                String.valueOf(adType));
    }

    @Override
    public void onClick() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onClick",
                String.valueOf(adType));
    }

    @Override
    public void onAdImpression() {
        UnityPlayer.UnitySendMessage("PayAdObject", "onAdImpression",
                String.valueOf(adType));
    }
}
