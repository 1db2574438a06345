/*
 * Creates the shared AdManager on first use under the AdManager class lock, so runs of this task
 * make at most one instance. It then passes that instance and the callback to
 * AdManager.notifyReady outside the lock.
 */
package game.ad;

public final class HelperInitTask implements Runnable {

    public final AdManager.InitCallback callback;

    public HelperInitTask(AdManager.InitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final AdManager helper;
        synchronized (AdManager.class) {
            if (AdManager.instance == null) {
                AdManager.instance = new AdManager();
            }
            helper = AdManager.instance;
        }
        AdManager.notifyReady(helper, callback);
    }
}
