/*
 * Runnable that calls owner.showInternal with the flag and callback captured at construction, so
 * the show can be posted to run later.
 */
package game.ad;

public class RewardedShowTask implements Runnable{
    public final RewardedAdLoader owner;
    public final boolean userWantShow;
    public final AdCallback callback;

    public RewardedShowTask(RewardedAdLoader owner, boolean userWantShow, AdCallback callback) {
        this.owner = owner;
        this.userWantShow = userWantShow;
        this.callback = callback;
    }

    @Override
    public void run() {
        owner.showInternal(userWantShow, callback);
    }
}
