/*
 * Checks the encrypted request and reply, and LoginTask's handling of the server's answer.
 * encryptRequest seals the params with AES-GCM under one key and iv and RSA-wraps both, plus the
 * clear key and iv the reply must use. unwrap reverses the wrapping with the private key in the
 * test resources. decryptResponse opens a reply sealed with the clear key. LoginTask reports login
 * true only for code 1000 with a sealed result, and stores the uid and token.
 */
package app.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.transsion.gamecore.bean.AccountInfo;
import com.transsion.gamecore.bean.EncryptResponseFormat;
import com.transsion.gamecore.bean.LoginResponse;
import com.transsion.gamecore.bean.RequestFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.auth.callback.GcmEncryptResult;
import app.auth.crypto.CryptoUtil;
import app.auth.session.LoginTask;
import app.auth.session.UserHelper;
import app.auth.store.AccountListener;
import app.registry.ServiceRegistry;
import device.AndroidKeyStoreProvider;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** The encrypted request and reply, and how LoginCallback takes the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /**
     * 16 bytes give AES-128; the iv is the 12 bytes GCM takes.
     */
    final byte[] key = "0123456789abcdef".getBytes(UTF_8);
    final byte[] iv = "0123456789ab".getBytes(UTF_8);
    final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        CoreSdk.instance = new CoreSdk(new CoreSdk.Builder(app, "3360365"));
        ServiceRegistry.install(new ServiceRegistry.Builder(app));
        UserHelper.accountInfo = new AccountInfo();
    }

    /**
     * AES-GCM with a 128-bit tag; decrypting data whose tag does not match throws instead of
     * returning bytes.
     */
    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return aes.doFinal(data);
    }

    /** What the server does with a wrapped key: RSA-decrypts it with the stand-in's private key. */
    static byte[] unwrap(String wrapped) throws Exception {
        try (InputStream in = LoginRulesTest.class.getResourceAsStream("/stubs/private_key.pem")) {
            // Strips the PEM header and footer lines and all whitespace, leaving the Base64 of the
            // PKCS#8 key.
            String pem = new String(in.readAllBytes(), UTF_8).replaceAll("-----[A-Z ]+-----|\\s", "");
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
            return rsa.doFinal(Base64.getDecoder().decode(wrapped));
        }
    }

    @Test
    public void requestIsSealedForTheServerAndTheReplyOpensWithTheReturnedKey() throws Exception {
        GcmEncryptResult sealed = CryptoUtil.encryptRequest(Collections.singletonMap("uuid", "u-1"));
        RequestFormat request = sealed.requestFormat;
        // Opening the params with the unwrapped decrypt key and iv gives the map as JSON; the
        // encrypt pair unwraps to the clear key and iv that were returned.
        byte[] params = aes(Cipher.DECRYPT_MODE, unwrap(request.decrypt.key), unwrap(request.decrypt.iv),
                Base64.getDecoder().decode(request.params));
        assertEquals("{\"uuid\":\"u-1\"}", new String(params, UTF_8));
        assertArrayEquals(sealed.clearKey, unwrap(request.encrypt.key));
        assertArrayEquals(sealed.clearIv, unwrap(request.encrypt.iv));

        // Plays the server: seals the reply JSON with the clear key and iv, then Base64-encodes
        // it.
        String reply = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, sealed.clearKey, sealed.clearIv,
                "{\"uid\":\"7\",\"token\":\"t7\"}".getBytes(UTF_8)));
        LoginResponse answer = CryptoUtil.decryptResponse(LoginResponse.class, reply, sealed.clearKey, sealed.clearIv);
        assertEquals(Arrays.asList("7", "t7"), Arrays.asList(answer.uid, answer.token));
        // a wrong key opens nothing, an 11-byte iv is refused
        assertNull(CryptoUtil.decryptResponse(LoginResponse.class, reply, key, sealed.clearIv));
        assertThrows(IllegalArgumentException.class,
                () -> CryptoUtil.decryptResponse(LoginResponse.class, reply, sealed.clearKey, new byte[11]));
    }

    LoginTask task() {
        // Gets copies of key and iv, because a task zeroes its key after a successful reply and
        // the fields are used again. Each task reports attempt 1 and records the login flag.
        return new LoginTask(key.clone(), iv.clone(), new AccountListener() {
            public void onAccountUpdate(AccountInfo a) { }
            public void onLogin(AccountInfo a) { }
            public void onAccountChanged(AccountInfo a, boolean login, int attempt) { results.add(login); }
            public void onReset() { }
        }, 1);
    }

    static Response<EncryptResponseFormat> answer(int code, String result) {
        EncryptResponseFormat body = new EncryptResponseFormat();
        body.code = code;
        body.result = result;
        return Response.success(body);
    }

    @Test
    public void onlyCode1000WithASealedResultLogsIn() throws Exception {
        // Each failure path reports false: a non-1000 code, a null body, an HTTP 500 and a network
        // failure; no token is stored.
        task().onResponse(null, answer(4001, null));
        task().onResponse(null, Response.success(null));
        task().onResponse(null, Response.error(500, ResponseBody.create(null, "down")));
        task().onFailure(null, new java.io.IOException("refused"));
        assertEquals(Arrays.asList(false, false, false, false), results);
        assertNull(UserHelper.accountInfo.token);

        LoginTask task = task();
        String sealed = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv,
                "{\"uid\":\"9\",\"token\":\"t9\"}".getBytes(UTF_8)));
        task.onResponse(null, answer(1000, sealed));
        // The fifth result, after the four failures, is the success; the decrypted uid and token
        // land in the held account.
        assertEquals(true, results.get(4));
        assertEquals(Arrays.asList("9", "t9"), Arrays.asList(UserHelper.accountInfo.uid, UserHelper.accountInfo.token));
        // the key opens one reply only
        assertArrayEquals(new byte[16], task.key);
    }
}
