/*
 * Retrofit callback for the encrypted login call: on an accepted response it decrypts the result
 * with the key and IV given at construction, marks the owning LoginTask logged in and saves the
 * updated uid and token as JSON in secure preferences. Every outcome ends in one onResult call,
 * with stage 1 for an HTTP success, 2 for an HTTP error and 3 for a transport failure.
 */
package app.auth.callback;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.athena.DeviceUtils;
import app.auth.crypto.CryptoUtil;
import app.auth.session.LoginTask;
import app.auth.session.UserHelper;

import com.google.gson.Gson;
import com.transsion.gamecore.bean.AccountInfo;
import com.transsion.gamecore.bean.EncryptResponseFormat;
import com.transsion.gamecore.bean.LoginResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class LoginCallback<T> implements Callback<EncryptResponseFormat> {

    /**
     * Held by reference and zeroed after the first decryption, which also wipes the caller's
     * arrays.
     */
    public final byte[] key;
    public final byte[] iv;

    public LoginCallback(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public final void onResponse(
            @NonNull Call<EncryptResponseFormat> call,
            @NonNull Response<EncryptResponseFormat> response) {
        final boolean successful = response.isSuccessful();
        response.code();
        boolean success = false;
        if (successful) {
            final EncryptResponseFormat encryptResponseFormat = response.body();
            int code = encryptResponseFormat == null ? 0 : encryptResponseFormat.code;

            final String encryptResult;
            Object result = null;
            if (encryptResponseFormat != null
                    && (encryptResult = encryptResponseFormat.result) != null
                    && encryptResult.trim().length() > 0) {
                // The response type comes from the subclass's generic superclass, so a concrete
                // subclass must extend LoginCallback with a real type argument; a raw subclass
                // makes this cast fail.
                final ParameterizedType type =
                        (ParameterizedType) this.getClass().getGenericSuperclass();
                Objects.requireNonNull(type);
                result =
                        CryptoUtil.decryptResponse(
                                type.getActualTypeArguments()[0], encryptResult, key, iv);
                // Key and IV are cleared only when a non-blank result was decrypted; an empty
                // result leaves them intact.
                Arrays.fill(key, (byte) 0);
                Arrays.fill(iv, (byte) 0);
            }
            // Code 1000 alone sets success; the account is written only when decryption also
            // produced a LoginResponse.
            success = (1000 == code);
            final LoginTask loginTask = (LoginTask) this;
            final LoginResponse loginResponse = (LoginResponse) result;
            if (success && loginResponse != null) {
                loginTask.loggedIn = true;

                // guard against re-entering the account lock
                if (Thread.holdsLock(UserHelper.class)) {
                    throw new IllegalStateException("\u5373\u5c06\u8fdb\u5165\u5806\u6808\u6ea2\u51fa\u5566");
                }
                synchronized (UserHelper.class) {
                    // Other account fields are kept; only uid and token change before the whole
                    // object is serialized.
                    final AccountInfo accountInfo = UserHelper.getAccountInfo(loginTask.callback);
                    accountInfo.uid = loginResponse.uid;
                    accountInfo.token = loginResponse.token;
                    final SharedPreferences preferences = DeviceUtils.getSecurePreferences();
                    final String json = new Gson().toJson(accountInfo);
                    // commit() writes synchronously on the callback thread, so the saved account
                    // is stored before onResult runs.
                    preferences.edit().putString("sp.key.user.info", json).commit();
                }
            }

        } else {
            final ResponseBody errorBody = response.errorBody();
            response.message();
            if (errorBody != null) {
                try {
                    errorBody.string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        onResult(successful ? 1 : 2, success);
    }

    @Override
    public final void onFailure(@NonNull Call<EncryptResponseFormat> call, @NonNull Throwable t) {
        onResult(3, false);
    }

    public abstract void onResult(int stage, boolean success);
}
