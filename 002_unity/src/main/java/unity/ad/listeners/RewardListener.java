/*
 * Forwards rewarded-ad events to the Unity PayAdObject; each message is named after its callback
 * and carries the ad type code, which is 3 when created by showReward. Failures append the error
 * code and reason, and onUserEarnedReward appends the reward amount and type, all joined by '|'.
 */
package unity.ad.listeners;

import com.transsion.gamead.GameAdRewardShowListener;
import com.transsion.gamead.GameRewardItem;
import com.transsion.unityapi.PayAdDelegate;
import com.unity3d.player.UnityPlayer;

public class RewardListener implements GameAdRewardShowListener {

    public final int adType;

    public RewardListener(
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
        // String.valueOf turns a null reason into the text null, so Unity still receives three
        // fields.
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

    @Override
    public void onUserEarnedReward(GameRewardItem gameRewardItem) {
        UnityPlayer.UnitySendMessage("PayAdObject", "onUserEarnedReward",
                String.valueOf(adType)
                        + "|" + String.valueOf(gameRewardItem.getAmount())
                        + "|" + String.valueOf(gameRewardItem.getType())
        );
    }
}
