/*
 * Reports load outcomes to the Unity PayAdObject. onAdLoaded sends only the ad type code;
 * onAdFailedToLoad sends code|errorCode|reason, so a failed interstitial load with error 3 arrives
 * as "2|3|" followed by the reason. A null reason becomes the text null.
 */
package unity.ad.listeners;

import com.transsion.gamead.GameAdLoadListener;
import com.transsion.unityapi.PayAdDelegate;
import com.unity3d.player.UnityPlayer;

public class LoadListener implements GameAdLoadListener {

    public final int adType;

    public LoadListener(
            PayAdDelegate.AdType adType
    ) {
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
}
