/*
 * Makes sure an RSA key pair exists in the Android Keystore under the alias "crypto", creating one
 * when it is missing. A stored private-key entry counts as present; any error while checking is
 * treated as absent, so generation is then tried. The key spec API is chosen by SDK level. The
 * method returns false only when generation throws.
 */
package app.keystore;

import app.network.util.DeviceUtils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

  private static final String CRYPTO_ALIAS = "crypto";

  public static KeyStoreHelper instance;

  public boolean ensureKeyPair(final Context context) {

    // check if the keyStore already has an entry for this alias
    boolean hasEntry;
    try {
      final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      //load the keystore
      keyStore.load(null);

      // Only a private-key entry counts; any other entry type, or none, leads to generating a new
      // pair.
      hasEntry = keyStore.getEntry(CRYPTO_ALIAS, null) instanceof KeyStore.PrivateKeyEntry;


    } catch (Exception e) {
      DeviceUtils.logger.error(Log.getStackTraceString(e));
      // A failed load or lookup falls through to generation rather than returning false.
      hasEntry = false;
    }

    if (hasEntry) {
      return true;
    }

    Calendar start = new GregorianCalendar();
    Calendar end = new GregorianCalendar();
    // The certificate is valid from now until 100 years later.
    end.add(Calendar.YEAR, 100);
    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

      // Below API 23 the older KeyPairGeneratorSpec is needed; from API 23 the KeyGenParameterSpec
      // path is used.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
            .setAlias(CRYPTO_ALIAS)
            .setSubject(new X500Principal("CN=" + CRYPTO_ALIAS))
            .setSerialNumber(BigInteger.valueOf(1337L))
            .setStartDate(start.getTime())
            .setEndDate(end.getTime())
            .build();
        generator.initialize(spec);
      } else {
        // Allows encrypt and decrypt only, with PKCS#1 padding, so ciphers using the key must use
        // that padding.
        final KeyGenParameterSpec spec
            = new KeyGenParameterSpec.Builder(CRYPTO_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setCertificateSubject(new X500Principal("CN=" + CRYPTO_ALIAS))
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setCertificateSerialNumber(BigInteger.valueOf(1337L))
            .setCertificateNotBefore(start.getTime())
            .setCertificateNotAfter(end.getTime())
            .build();
        generator.initialize(spec);
      }
      // With the AndroidKeyStore provider, the pair is stored under the alias as it is generated,
      // so the returned pair is not kept.
      generator.generateKeyPair();
    } catch (Exception e) {
      DeviceUtils.logger.error(Log.getStackTraceString(e));
      // Any generator or spec failure is logged and reported as false.
      return false;
    }

    return true;
  }
}
