/*
 * Receives the answer to one login request. It is built with the request's key and iv, and it
 * hands the current account, the success flag and its attempt number to the listener.
 */
package app.auth.session;

import app.auth.callback.LoginCallback;
import app.auth.store.AccountListener;

import com.transsion.gamecore.bean.AccountInfo;
import com.transsion.gamecore.bean.LoginResponse;

/**
 * One login request; its result goes to the listener as onAccountChanged.
 */
public class LoginTask extends LoginCallback<LoginResponse> {

    public final AccountListener callback;
    public final int attempt;
    public boolean loggedIn;

    public LoginTask(byte[] key, byte[] iv, AccountListener callback, int attempt) {
        super(key, iv);
        this.callback = callback;
        this.attempt = attempt;
    }

    @Override
    public void onResult(int stage, boolean success) {
        // Reads the shared account under UserHelper's lock, which is never null.
        AccountInfo accountInfo = UserHelper.getAccountInfo(callback);
        callback.onAccountChanged(accountInfo, success, attempt);
    }
}
