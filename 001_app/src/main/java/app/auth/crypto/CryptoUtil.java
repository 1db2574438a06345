/*
 * Builds hybrid-encrypted request bodies and decrypts responses. encryptRequest serialises the
 * argument to JSON with the shared Gson and encrypts it with a fresh AES-128-GCM key and 12-byte
 * IV. It then wraps that key and IV with the RSA public key from RsaKeyHolder. It also makes a
 * second random key and IV, RSA-wraps them into the request, and returns them raw alongside it.
 * decryptResponse takes such a raw key and IV, Base64-decodes and GCM-decrypts the payload, and
 * parses the JSON into the requested type.
 */
package app.auth.crypto;

import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.auth.callback.GcmEncryptResult;

import com.google.gson.Gson;
import com.transsion.gamecore.bean.Key;
import com.transsion.gamecore.bean.RequestFormat;

import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * Shared by request serialisation and response parsing.
     */
    public static final Gson gson = new Gson();

    /**
     * 生成随机的AES密钥（16字节）和GCM IV（12字节）
     */
    private static Pair<byte[], byte[]> generateAesKeyAndIv() {
        SecureRandom random = new SecureRandom();
        byte[] aesKey = new byte[16];
        random.nextBytes(aesKey);
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        return Pair.create(aesKey, iv);
    }

    /**
     * 请求数据进行AES、RSA加密，返回密文结构体，密钥
     */
    public static GcmEncryptResult encryptRequest(final Object param) {


        PublicKey publicKey = RsaKeyHolder.getPublicKey();

        // Without the public key neither AES key can be wrapped, so the whole request is abandoned
        // and the caller gets null.
        if (publicKey == null) {
            return null;
        }


        String paramsStr = gson.toJson(param);



        

        String encryptParam = null;
        

        Key decrypt = null;
        

        if (paramsStr != null) {
            Pair<byte[], byte[]> clientKeyAndIv = generateAesKeyAndIv();
            byte[] aesKey = clientKeyAndIv.first;
            byte[] iv = clientKeyAndIv.second;

            // Convert input data to bytes
            byte[] input = paramsStr.getBytes();
            // Get Cipher Instance
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Create SecretKeySpec
                SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
                // Create GCMParameterSpec
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
                // Initialize Cipher for ENCRYPT_MODE
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec);

                // Perform Encryption
                byte[] encrypted = cipher.doFinal(input);
                Arrays.fill(input, (byte) 0); // 清零原始数据
                encryptParam = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                     BadPaddingException | IllegalBlockSizeException |
                     InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                // On a cipher failure params is left null, but the wrapped keys and the request
                // are still built.
                encryptParam = null;
            }

            // rsaEncrypt returns null on failure, so either field of the Key can be null.
            String encryptedKey = RsaKeyHolder.rsaEncrypt(aesKey, publicKey);
            String encryptedIv = RsaKeyHolder.rsaEncrypt(iv, publicKey);
            decrypt = new Key(encryptedKey, encryptedIv);

            // 使用完毕后立即清理敏感数据
            Arrays.fill(aesKey, (byte) 0);
            Arrays.fill(iv, (byte) 0);

        }

        // A separate key and IV for the other direction. Unlike the client pair they are not
        // zeroed, because the raw bytes go back to the caller in the result and match the key and
        // iv parameters of decryptResponse.
        Pair<byte[], byte[]> serverKeyAndIv = generateAesKeyAndIv();
        byte[] serverKey = serverKeyAndIv.first;
        byte[] iv = serverKeyAndIv.second;
        String encryptedServerKey = RsaKeyHolder.rsaEncrypt(serverKey, publicKey);
        String encryptedIv = RsaKeyHolder.rsaEncrypt(iv, publicKey);
        Key serverKeyEnc = new Key(encryptedServerKey, encryptedIv);

        RequestFormat requestFormat = new RequestFormat();
        requestFormat.params = encryptParam;
        requestFormat.encrypt = serverKeyEnc;
        requestFormat.decrypt = decrypt;


        return new GcmEncryptResult(requestFormat, serverKey, iv);
    }

    /**
     * Key and IV are raw bytes, not Base64. The IV must be 12 to 15 bytes long, or an
     * IllegalArgumentException is thrown before any decryption is tried.
     */
    public static <T> T decryptResponse(final Type classType,
                                        @NonNull String encryptedData,
                                        byte[] key, byte[] iv) {
        byte[] encrypted = Base64.decode(encryptedData, Base64.NO_WRAP);
        String decrypted = null;

        if (iv.length < 12 || iv.length >= 16) {
            throw new IllegalArgumentException("invalid iv length");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Create GCMParameterSpec
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);

            // Create SecretKeySpec
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            // Initialize Cipher for DECRYPT_MODE
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec);

            // Perform Decryption
            byte[] plainText = cipher.doFinal(encrypted);
            // The bytes are turned into text with the platform default charset.
            decrypted = new String(plainText);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 BadPaddingException | IllegalBlockSizeException |
                 InvalidAlgorithmParameterException e) {

            e.printStackTrace();

        }
        // If decryption failed, decrypted is still null and Gson's handling of null input decides
        // the result; any parse exception becomes null rather than being thrown.
        try {
            return gson.fromJson(decrypted, classType);
        } catch (Exception e) {
            return null;
        }
    }
}
