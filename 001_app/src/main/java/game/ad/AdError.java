package game.ad;

/**
 * Marker type for what is passed to onError: RewardedAdLoader.RewardResult, an earned reward.
 */
public interface AdError {
}
