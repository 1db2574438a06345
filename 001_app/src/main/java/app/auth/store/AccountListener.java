/*
 * Callbacks for account events. Every method returns void, which ListenerRegistry requires before
 * EventBus will route calls to implementers.
 */
package app.auth.store;

import com.transsion.gamecore.bean.AccountInfo;

public interface AccountListener {

    void onAccountUpdate(AccountInfo accountInfo);

    /**
     * 用户更新显式登录账号，包括匿名登录和static登录
     */
    void onLogin(AccountInfo accountInfo);

    /**
     * 接收到游戏服登录token发生变化/重新登录结果变更通知
     * @param login    游戏服登录结果，true-成功，false-失败
     * @param attempt  登录尝试次数
     */
    void onAccountChanged(AccountInfo accountInfo, boolean login, int attempt);

    /**
     * 用户进行退出登录
     */
    void onReset();
}
