/*
 * Loads the RSA public key from the app's assets and uses it for PKCS#1 v1.5 encryption.
 * readPublicKeyFile returns the raw asset text, and getPublicKey decodes it into a PublicKey
 * cached in a volatile static. rsaEncrypt wraps small byte arrays such as AES keys and returns
 * Base64. The asset is read through the application held by CoreSdk, so that must be set before
 * the first getPublicKey call.
 */
package app.auth.crypto;

import android.content.Context;
import android.util.Base64;

import app.auth.CoreSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaKeyHolder {
    /**
     * public rsa key
     */
    public static volatile PublicKey publicKey;

    /**
     * 获取公钥
     * @return 公钥
     */
    public static PublicKey getPublicKey() {
        if(publicKey == null) {
            synchronized (RsaKeyHolder.class) {
                // The asset holds Base64 of a PEM text. It is decoded once to get the PEM, the
                // header and footer are stripped, and the body is decoded again into X.509 DER
                // bytes.
                String strKeyPEM = readPublicKeyFile();
                String strKeyContent = new String(Base64.decode(strKeyPEM, Base64.NO_WRAP));

                String publicKeyPEM = strKeyContent.replace("-----BEGIN PUBLIC KEY-----", "");
                publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");

                byte[] keyBytes = Base64.decode(publicKeyPEM, Base64.NO_WRAP);

                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
                    publicKey = keyFactory.generatePublic(keySpec);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    // Handle exceptions
                    e.printStackTrace();
                }
            }
        }
        // Null when the key could not be parsed, in which case the next call repeats the whole
        // load.
        return publicKey;
    }

    /**
     * RSA加密
     * @param data 原始数据，必须明文
     * @param publicKey 公钥
     * @return ciphertext(Base64) 出现异常时返回null
     */
    public static String rsaEncrypt(final byte[] data, final PublicKey publicKey) {
        try {
            // PKCS#1 padding limits the data to the key size in bytes minus 11, e.g. 245 bytes for
            // a 2048-bit key; the 16- and 12-byte inputs from CryptoUtil fit.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedBytes = cipher.doFinal(data);

            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException |
                 IllegalBlockSizeException | InvalidKeyException e) {
            // Handle exceptions
            e.printStackTrace();
        }
        // Any cipher or key error is printed and turned into null.
        return null;
    }

    public static String readPublicKeyFile() {
        InputStream inputStream = null;
        final Context context = CoreSdk.getInstance().application;
        try {
            inputStream = context.getAssets().open("public_key");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing asset gives null instead of an exception.
        if (inputStream == null) {
            return null;
        }
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        StringBuilder result = new StringBuilder();
        char[] buf = new char[1024];
        int readChars;

        try {
            while ((readChars = inputStreamReader.read(buf, 0, buf.length)) != -1) {
                result.append(buf, 0, readChars);
            }
        } catch (IOException e) {
            // A read error keeps what was read so far, and that partial text is still returned.
            e.printStackTrace();
        } finally {
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }
}
