package game.ad;

/**
 * Defers showInternal, for posting to another thread or handler.
 */
public class RewardedShowTask implements Runnable{
    public final RewardedAdLoader rewardedAd;
    public final boolean autoShow;
    public final AdCallback callback;

    public RewardedShowTask(RewardedAdLoader rewardedAd, boolean autoShow, AdCallback callback) {
        this.rewardedAd = rewardedAd;
        this.autoShow = autoShow;
        this.callback = callback;
    }

    @Override
    public void run() {
        rewardedAd.showInternal(autoShow, callback);
    }
}
