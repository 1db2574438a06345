/*
 * Callback type for rewarded ad load results; onAdFailed receives codes such as -4 from AdManager.
 */
package game.ad;

public class RewardedCallback {
    /**
     * 广告加载成功
     */

    public void onAdLoaded() {
        throw null;
    }

    /**
     * @param errorCode 广告加载失败
     */
    public void onAdFailed(int errorCode) {
        throw null;
    }


}
