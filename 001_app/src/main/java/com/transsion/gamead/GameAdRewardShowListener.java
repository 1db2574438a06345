package com.transsion.gamead;

/**
 * Show events of a rewarded ad, and the reward the player earned.
 */
public interface GameAdRewardShowListener extends GameAdShowListener {
    /**
     * Called alongside onShow, from ShowResult.onError, when the error carries a RewardResult.
     */
    void onUserEarnedReward(GameRewardItem rewardItem);
}
