package app.auth.session;

import android.text.TextUtils;

import app.athena.DeviceUtils;
import app.auth.CoreSdk;
import app.auth.api.LoginService;
import app.auth.callback.GcmEncryptResult;
import app.auth.crypto.CryptoUtil;
import app.auth.store.AccountListener;
import app.net.client.RetrofitFactory;
import app.net.config.ApiUtils;
import game.ad.AdSdk;

import com.google.gson.Gson;
import com.transsion.gamecore.bean.AccountInfo;

import java.net.NetworkInterface;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The player's account: kept in memory, restored from the secure preferences key
 * "sp.key.user.info", created on first start and logged in while it has no token.
 */
public class UserHelper {

    public static AccountInfo accountInfo;

    /**
     * Never null. Without a listener it only reads the account. With one, it creates the account
     * when there is none (onReset, then onLogin), and when there is no login token it reports
     * onAccountUpdate and sends the login request.
     */
    public static AccountInfo fetchAccountInfo(AccountListener listener) {
        AccountInfo account;
        boolean created = false;
        // Creation is under the class lock so two callers cannot make two uuids. Listener calls
        // run outside the lock.
        synchronized (UserHelper.class) {
            account = getAccountInfo(listener);
            // An account is created only when a listener is given.
            if (listener != null && TextUtils.isEmpty(account.uuid)) {
                account.uuid = UUID.randomUUID().toString();
                account.androidId = DeviceUtils.getAndroidId();
                account.wlan0 = readWlan0();
                // commit writes before returning, so the new account is stored before onReset
                // runs.
                DeviceUtils.getSecurePreferences().edit()
                        .putString("sp.key.user.info", new Gson().toJson(account)).commit();
                created = true;
            }
        }
        if (created) {
            // onReset always comes before onLogin.
            listener.onReset();
            listener.onLogin(account);
        }
        // Each call with a listener while there is no token sends another login.
        if (listener != null && TextUtils.isEmpty(account.token)) {
            listener.onAccountUpdate(account);
            login(account, listener);
        }
        return account;
    }

    /**
     * The account that LoginCallback updates under this class's lock.
     */
    public static synchronized AccountInfo getAccountInfo(AccountListener listener) {
        // Read once and then kept in memory. A missing entry gives a fresh empty account.
        if (accountInfo == null) {
            String json = DeviceUtils.getSecurePreferences().getString("sp.key.user.info", null);
            accountInfo = json == null ? null : new Gson().fromJson(json, AccountInfo.class);
            if (accountInfo == null) {
                accountInfo = new AccountInfo();
            }
        }
        return accountInfo;
    }

    /**
     * Sends the encrypted login request with the app key and the player's identity; the answer
     * goes to a LoginTask.
     */
    public static void login(AccountInfo account, AccountListener listener) {
        // Insertion order is kept in the map passed to encryptRequest.
        Map<String, String> params = new LinkedHashMap<>();
        CoreSdk core = CoreSdk.getInstance();
        params.put("appKey", core.appId);
        params.put("packageName", core.application.getPackageName());
        params.put("uuid", account.uuid);
        params.put("androidId", account.androidId);
        params.put("wlan0", account.wlan0);
        AdSdk adSdk = AdSdk.instance;
        // The ad identity fields are sent only when AdSdk exists.
        if (adSdk != null) {
            params.put("loginId", adSdk.userId);
            params.put("phone", adSdk.phoneNumber);
            params.put("email", adSdk.email);
        }
        GcmEncryptResult request = CryptoUtil.encryptRequest(params);
        if (request == null) {
            // When encryption fails, it is reported as failed attempt 1 and nothing is sent.
            listener.onAccountChanged(account, false, 1);
            return;
        }
        RetrofitFactory.create(LoginService.class).login(request.requestFormat)
                .enqueue(new LoginTask(request.clearKey, request.clearIv, listener, 1));
    }

    /**
     * SHA-256 hex of the wlan0 hardware address, or "" when the device has none.
     */
    public static String readWlan0() {
        try {
            NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan0 == null ? null : wlan0.getHardwareAddress();
            // The address is turned into hex, then hashed. With no wlan0, no readable address or
            // any error, the result is "".
            return mac == null ? "" : ApiUtils.sha256Hex(DeviceUtils.bytesToHex(mac));
        } catch (Exception e) {
            return "";
        }
    }
}
