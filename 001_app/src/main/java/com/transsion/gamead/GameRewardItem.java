/*
 * Holds an unchangeable reward amount and type, which ShowResult builds from a rewarded ad's
 * reward when the player earns it.
 */
package com.transsion.gamead;

/**
 * The reward of a rewarded ad.
 */
public class GameRewardItem {
    public final int amount;
    public final String type;

    public GameRewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
