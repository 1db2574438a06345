/*
 * Collects device and SIM identifiers, keeps an AES key protected by an Android Keystore RSA pair,
 * picks ad unit IDs, and rewrites request hosts through a GSLB host map. The serial, Android ID,
 * IMEI and IMSI getters read system services or SystemProperties, often by reflection. They return
 * ApiUtils.sha256Hex of the raw value, or an empty string when anything fails. encryptBytes and
 * decryptString share one AES key from getOrCreateSecretKey, which goes through loadKeyStore and,
 * on first use, generateMasterKeyPair before the key can be wrapped or unwrapped. resolveUrl and
 * isResolvable only rewrite once gslbSdk is set, and getAdvertisingId must run off the main
 * thread.
 */
package app.athena;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;

import app.net.config.ApiUtils;
import app.prefs.EmptyPreferences;
import app.prefs.EncryptedPreferences;
import app.registry.ServiceRegistry;
import app.ad.GslbClient;
import app.ad.GslbManager;
import app.ad.GslbUrls;
import app.bind.BinderConnection;
import app.bind.ServiceToken;
import game.ad.AdVersionInjector;
import game.ad.FloatAdLoaderHolder;
import game.ad.PagedAdList;
import game.ad.AdSdk;
import app.auth.CoreSdk;
import app.net.client.HeaderInterceptor;
import app.tracking.EventTracker;
import app.tracking.FirebaseHelper;
import com.transsion.core.CoreUtil;
import app.base.device.SimInfo;
import app.base.log.Logger;

import com.transsion.gamead.bean.AdInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * 设备相关 工具类
 */

public class DeviceUtils {

    /**
     * Starts empty rather than null, and getOsVersion refills it while it is still empty, so a
     * device lacking both properties is queried again on every call.
     */
    public static String osVersionCache = "";

    /**
     * Holds the hashed Android ID after the first successful lookup; only a non-empty hash is
     * stored, so failed lookups are retried on the next call.
     */
    public static String androidIdCache;


    /**
     * 设备的MCC码
     */
    public static String getMcc() {
        String mcc = "";
        String imsi = SimInfo.getImsi();
        // A missing IMSI, or one shorter than three characters, yields an empty string; otherwise
        // the first three characters are taken, e.g. "460011234567890" gives "460".
        if (!TextUtils.isEmpty(imsi)) {
            if (imsi.length() >= 3) {
                mcc = imsi.substring(0, 3);
            }
        }
        return mcc;
    }

    /**
     * 设备的MNC码
     */
    public static String getMnc() {
        String mnc = "";
        String imsi = SimInfo.getImsi();
        if (!TextUtils.isEmpty(imsi)) {
            // With exactly three characters, substring(3, 3) yields an empty MNC, and four
            // characters yield a single digit.
            if (imsi.length() >= 3) {
                // The two digits after the MCC, e.g. "460011234567890" gives "01"; the rest of the
                // IMSI is the subscriber's own number and is not returned.
                mnc = imsi.substring(3, Math.min(5, imsi.length()));
            }
        }
        return mnc;
    }


    public static String getSerialNumber() {
        String serialNum = "";
        // From API 26 Build.getSerial throws without the needed permission; the exception is
        // swallowed so the property fallback below still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serialNum = Build.getSerial();
            } catch (Exception ignored) {
            }
        } else {
            serialNum = Build.SERIAL;
        }
        try {
            // "unknown" is the value Build reports when the serial is withheld, so it is treated
            // like an empty value and ro.serialno is read through the hidden SystemProperties
            // class instead.
            if (TextUtils.isEmpty(serialNum) || "unknown".equals(serialNum)) {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getMethod("get", String.class);
                serialNum = (String) method.invoke(clazz, "ro.serialno");
            }
        } catch (Exception e) {}
        // Only the ApiUtils.sha256Hex form of the serial leaves this method; an empty or
        // unreadable serial becomes an empty string.
        return TextUtils.isEmpty(serialNum) ? "" : ApiUtils.sha256Hex(serialNum);
    }


    public static String getAndroidId() {
        if (!TextUtils.isEmpty(androidIdCache)) return androidIdCache;
        String androidId = "";
        try {
            String androidId_origin = Settings.Secure.getString(CoreUtil.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(androidId_origin)) {
                // A null or empty id returns early without touching the cache, so a later call
                // tries again.
                return "";
            }
            String androidId_convert = TextUtils.isEmpty(androidId_origin) ?
                    "" : androidId_origin.trim();
            // Trimming can leave an empty string, which is returned as empty rather than hashed.
            androidId = TextUtils.isEmpty(androidId_convert) ?
                    "" : ApiUtils.sha256Hex(androidId_convert);
            androidIdCache = androidId;
        } catch (Exception ignored) {
        }

        return androidId;
    }

    /**
     * 获取IMEI号
     *
     * @param slot 卡槽序号
     * @return 处理后的IMEI号，获取失败返回空串
     */
    public static String getImeiBySlot(int slot) {
        try {
            String imei = "";
            TelephonyManager telephonyManager =
                    (TelephonyManager) CoreUtil.getContext().getApplicationContext()
                            .getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> tmClass = telephonyManager.getClass();
            // Looked up by reflection, so a missing method or a denied permission surfaces as an
            // exception, which the catch turns into an empty string.
            Method method = tmClass.getMethod("getImei", int.class);
            imei = (String) method.invoke(telephonyManager, slot);
            if (TextUtils.isEmpty(imei)) {
                // Falls back to getDeviceId(int) when getImei gives nothing for the slot.
                imei = (String) tmClass.getMethod("getDeviceId", int.class).invoke(telephonyManager, slot);
            }
            if (TextUtils.isEmpty(imei)) {
                return "";
            }
            return ApiUtils.sha256Hex(imei);
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * 获取OS版本
     */
    public static String getOsVersion() {
        if (TextUtils.isEmpty(osVersionCache)) {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getMethod("get", String.class, String.class);
                // The receiver is null because SystemProperties.get is static; this two-argument
                // form returns the given default, here empty, when the key is unset.
                osVersionCache = (String) method.invoke(null, "ro.tranos.version", "");
                if (TextUtils.isEmpty(osVersionCache)) {
                    // The second property is consulted only when the first is unset or empty.
                    osVersionCache = (String) method.invoke(null, "ro.os_product.version", "");
                }
            } catch (Exception ignored) {
            }
        }
        return osVersionCache;
    }

    /**
     * 获取IMSI
     *
     * @param slotId 卡槽序号
     * @return 处理后的IMSI，获取失败返回空串
     */
    public static String getImsi(int slotId) {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) CoreUtil.getContext()
                    .getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getSubscriberId(int) is reached by reflection with the slot index; any failure,
            // including a missing permission, ends in the catch and an empty string.
            Method method = mTelephonyManager.getClass().getMethod("getSubscriberId", new Class[]{int.class});
            String imsi = (String) method.invoke(mTelephonyManager, slotId);
            if (TextUtils.isEmpty(imsi)) {
                return "";
            }
            return ApiUtils.sha256Hex(imsi);
        } catch (Exception e) {
            return "";
        }
    }


    public static String getInstallerPackage() {
        try {
            // PackageManager reports no recorded installer as null, which is passed through; only
            // an exception yields the empty string.
            return CoreUtil.getContext().getPackageManager().getInstallerPackageName(CoreUtil.getContext().getPackageName());
        } catch (Exception ignore) {
        }
        return "";
    }


    /**
     * 加载KeyStore，主密钥不存在时生成
     *
     * @param context 上下文
     * @return KeyStore
     */
    public static KeyStore loadKeyStore(Context context) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) opens the AndroidKeyStore provider; any failure here leaves keyStore null
            // and the method returns null.
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        if (keyStore == null) {
            return null;
        }
        try {
            // The RSA key pair has its own alias: the androidx master key alias holds an AES key
            // that EncryptedSharedPreferences needs, and neither can use the other's entry.
            if (!keyStore.containsAlias("gamepay_security_master_key_pair")) {
                // When the pair is missing it is created now; generation stores it in this same
                // keystore under that alias, so the loaded instance is returned only if a pair
                // came back.
                return generateMasterKeyPair(context) == null ? null : keyStore;
            }
        } catch (KeyStoreException e) {
            // If containsAlias itself throws, the keystore is still returned and callers find out
            // when reading the entry.
            e.printStackTrace();
        }
        return keyStore;
    }


    /**
     * 生成主KeyPair
     *
     * @param context 上下文
     * @return KeyPair
     */
    public static KeyPair generateMasterKeyPair(Context context) {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        if (keyPairGenerator == null) {
            return null;
        }
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now until thirty years ahead; its fixed
        // subject and serial only satisfy the spec, since just the key pair is used.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("gamepay_security_master_key_pair")
                .setSubject(new X500Principal("CN=gamepay_security_master_key_pair"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        try {
            keyPairGenerator.initialize(spec);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            // A rejected spec yields null, which loadKeyStore turns into a null keystore.
            return null;
        }
        return keyPairGenerator.generateKeyPair();
    }


    /**
     * 获取对称加密算法中使用的密钥，AES 密钥经 RSA 主密钥加密后保存在 SP 中
     *
     * @param context   上下文
     * @param fileName  SP名称
     * @param secretKey 密钥名称
     * @return 加密算法密钥
     * @throws Exception
     */
    public static Key getOrCreateSecretKey(Context context, String fileName, @NonNull String secretKey) throws Exception {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String storedKey = sharedPreferences.getString(secretKey, null);
        if (storedKey == null) {
            // Sixteen random bytes make an AES-128 key, small enough for RSA with PKCS1 padding to
            // wrap in one block.
            byte[] rawKey = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(rawKey);
            KeyStore keyStore = loadKeyStore(context);
            byte[] encryptedText;
            if (keyStore == null) {
                encryptedText = null;
            } else {
                KeyStore.PrivateKeyEntry rsaEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("gamepay_security_master_key_pair", null);
                Cipher rsaCipherForEncryption = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                // Wrapping needs only the certificate's public key; unwrapping below needs the
                // private key held inside the keystore.
                rsaCipherForEncryption.init(Cipher.ENCRYPT_MODE, rsaEntry.getCertificate().getPublicKey());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, rsaCipherForEncryption);
                cipherOutputStream.write(rawKey);
                cipherOutputStream.close();
                encryptedText = outputStream.toByteArray();
            }
            byte[] encodedKey = Base64.encode(encryptedText, Base64.DEFAULT);
            // The wrapped key is stored under the caller's secretKey name in the fileName
            // preferences; apply writes asynchronously, so the raw key is returned before the
            // stored copy is necessarily on disk.
            sharedPreferences.edit().putString(secretKey, new String(encodedKey)).apply();
            return new SecretKeySpec(rawKey, "AES");
        } else {
            byte[] rawKey = null;
            // Later calls take this path: the stored Base64 is decoded and unwrapped with the RSA
            // private key to recover the same 16 bytes.
            byte[] encryptedKey = Base64.decode(storedKey, Base64.DEFAULT);
            KeyStore keyStore = loadKeyStore(context);
            if (keyStore != null) {
                KeyStore.PrivateKeyEntry rsaEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("gamepay_security_master_key_pair", null);
                Cipher rsaCipherForDecryption = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                rsaCipherForDecryption.init(Cipher.DECRYPT_MODE, rsaEntry.getPrivateKey());
                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(encryptedKey), rsaCipherForDecryption);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                // Bytes are collected one at a time into a list, then copied into an array, since
                // the unwrapped length is only known after reading to end of stream.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    byte b = (byte) nextByte;
                    values.add(b);
                }
                rawKey = new byte[values.size()];
                for (int i = 0; i < rawKey.length; i++) {
                    rawKey[i] = values.get(i);
                }
            }
            // If the keystore could not be loaded, rawKey stays null and SecretKeySpec throws
            // IllegalArgumentException, which reaches the caller.
            return new SecretKeySpec(rawKey, "AES");
        }
    }


    public static String decryptString(Context context, String fileName, String content) {
        // Decoding happens outside the try, so malformed Base64 throws IllegalArgumentException
        // instead of returning null.
        byte[] encryptData = Base64.decode(content, Base64.DEFAULT);
        if (encryptData == null || encryptData.length == 0) {
            return null;
        }
        // The preference entry name is the MD5 hex of a fixed label, the same one encryptBytes
        // uses, so both share a single stored AES key per file.
        String secretKey = md5Hex("EncryptSecureKey");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            // Any failure in obtaining the key or decrypting, such as a wrong key or bad padding,
            // is logged and turned into a null result.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(context, fileName, secretKey));
            encryptData = cipher.doFinal(encryptData);
        } catch (Exception e) {
            e.printStackTrace();
            encryptData = null;
        }
        if (encryptData != null) {
            // The plaintext bytes become a String with the platform default charset.
            return new String(encryptData);
        } else {
            return null;
        }
    }

    public static String encryptBytes(Context context, String fileName, byte[] data) {
        String secretKey = md5Hex("EncryptSecureKey");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(context, fileName, secretKey));
            // A failure to get the key or encrypt is logged and yields null instead of an
            // exception.
            data = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        if (data != null) {
            // Output uses Base64 DEFAULT flags, matching decryptString, so encryptBytes followed
            // by decryptString with the same fileName gives back the text.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } else {
            return null;
        }
    }

    @NonNull
    public static SharedPreferences getSecurePreferences() {
        // The registry is read once, then again under the class lock before giving up; if it is
        // still unset, or its application is null, a NullPointerException is thrown rather than
        // returning null.
        ServiceRegistry registry = ServiceRegistry.instance;
        if (registry == null) {
            synchronized (ServiceRegistry.class) {
                registry = ServiceRegistry.instance;
                if (registry == null) {
                    throw new NullPointerException();
                }
            }
        }
        Application application = registry.application;
        if (application != null) {
            // Below API 23 the app's own EncryptedPreferences backs the same file name instead of
            // the androidx class.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return new EncryptedPreferences(application, "gamepay_security_config");
            } else {
                try {
                    // Names are encrypted with AES256_SIV, so the same name always maps to the
                    // same stored name, and values with AES256_GCM, both under the androidx master
                    // key alias.
                    return EncryptedSharedPreferences.create("gamepay_security_config",
                            "_androidx_security_master_key_",
                            application,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                } catch (GeneralSecurityException | IOException e) {
                    e.printStackTrace();
                }
            }
            // If creation fails on API 23 and above, an EmptyPreferences is returned so the
            // NonNull contract holds.
            return new EmptyPreferences();
        }
        throw new NullPointerException();
    }


    public static String md5Hex(String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            bytes = messageDigest.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("oh, MD5 not be supported?", e);
        }
        // Each digest byte is masked to 0..255 and written as two hex digits, with a leading zero
        // below 0x10; e.g. 0x0a gives "0a" and -1 gives "ff", so a 16-byte digest yields 32
        // characters.
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            int i = b & 0xff;
            if (i < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }


    public static String getBannerAdId() {
        AdSdk adSdk = AdSdk.getInstance();
        // In debug mode, or while a monkey test drives the device, a fixed unit ID replaces the
        // configured one.
        if (adSdk.debugMode || ActivityManager.isUserAMonkey()) {
            return "ca-app-pub-3940256099942544/6300978111";
        }
        return adSdk.bannerAdId;
    }

    public static String getRewardAdId() {
        AdSdk adSdk = AdSdk.getInstance();
        // Same switch as getBannerAdId, for the rewarded unit.
        if (adSdk.debugMode || ActivityManager.isUserAMonkey()) {
            return "ca-app-pub-3940256099942544/5224354917";
        }
        return adSdk.rewardAdId;
    }

    public static String getInterstitialAdId() {
        AdSdk adSdk = AdSdk.getInstance();
        // Same switch as getBannerAdId, for the interstitial unit.
        if (adSdk.debugMode || ActivityManager.isUserAMonkey()) {
            return "ca-app-pub-3940256099942544/1033173712";
        }
        return adSdk.interstitialAdId;
    }


    public static PagedAdList<AdInfo> getAdInfoProvider() {
        // Returns the shared static list itself, so callers work on the loader's own contents.
        return FloatAdLoaderHolder.floatAdList;
    }

    public static void initAdSdk() {
        HeaderInterceptor headerInterceptor = HeaderInterceptor.getInstance();
        // The header map and, below, the listener list are changed only under their owners' write
        // locks.
        headerInterceptor.writeLock.lock();
        headerInterceptor.headers.put("X-AdVer", "2.0.3.12");
        headerInterceptor.writeLock.unlock();
        AdVersionInjector injector = new AdVersionInjector();
        EventTracker eventTracker = EventTracker.getInstance();
        eventTracker.writeLock.lock();
        eventTracker.listeners.add(injector);
        eventTracker.writeLock.unlock();
        String adVer = "2.0.3.12";
        try {
            CoreSdk.getInstance();
            // If either call throws NullPointerException, the user property is skipped and
            // initialisation still completes.
            FirebaseHelper.getFirebase().setUserProperty("game_ad_version", adVer);
        } catch (NullPointerException e) {
        }
    }

    public static String getPayBaseUrl(String environment) {
        // Environment names are compared exactly, so "Release", an unknown name or null gives
        // null.
        if ("debug".equals(environment)) {
            return "https://tpay-api.payhost.example";
        } else if ("test".equals(environment)) {
            return "https://spay-api.payhost.example";
        } else if ("release".equals(environment)) {
            return "https://pay-api.payhost.example";
        } else {
            return null;
        }
    }

    public static String bytesToHex(byte[] hashInBytes) {
        if (hashInBytes == null || hashInBytes.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            // %02x on a Byte formats its unsigned value, e.g. -1 gives "ff"; null or empty input
            // returns null rather than an empty string.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }



    // region GSLB
    public static Context appContext;
    public static volatile String cachedBaseUrl;
    /**
     * Read and written across threads, hence volatile; while it is null, resolveUrl returns URLs
     * unchanged and isResolvable reports false.
     */
    public static volatile GslbClient gslbSdk = null;

    public static String resolveUrl(String originUrl, boolean defaultInvalid) {
        if (gslbSdk == null) {
            GslbUrls.logger.log("GslbSdk is not initialized");
            return originUrl;
        }
        if (TextUtils.isEmpty(originUrl)) {
            GslbUrls.logger.log("url is empty");
            return originUrl;
        }
        // The host is looked up before refreshIfNeeded runs, so this call uses the current map and
        // a refresh only affects later calls.
        String host = GslbUrls.extractHost(originUrl);
        GslbManager manager = GslbManager.getInstance();
        String remoteHost = manager.hostMap.get(host);
        manager.refreshIfNeeded();
        if (remoteHost != null && !remoteHost.equals("blank")) {
            return originUrl.replace(host, remoteHost);
        } else {
            // Only a host absent from the map logs a warning; with defaultInvalid true the
            // original URL is kept, otherwise null signals no mapping.
            if (remoteHost == null) {
                Logger logger = GslbUrls.logger;
                String message = host + " is not in init list ";
                logger.print(Log.WARN, logger.config.tag, new Object[]{message});
            }
            if (defaultInvalid)
                return originUrl;
            return null;
        }
    }


    public static boolean isResolvable(String originUrl) {
        if (gslbSdk == null) {
            GslbUrls.logger.log("GslbSdk is not initialized");
            return false;
        }
        // Resolving with defaultInvalid false makes only a mapped host count; an unmapped host, a
        // "blank" entry or an empty URL gives false.
        return originUrl != null && !TextUtils.isEmpty(DeviceUtils.resolveUrl(originUrl, false));
    }

    public static ServiceToken getAdvertisingId(Context context) throws Exception {
        // awaitBinder blocks until the service connects, so calls from the main thread are
        // rejected up front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // getPackageInfo throws NameNotFoundException when the Play Store package is absent, which
        // propagates before any bind is tried.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);
        BinderConnection serviceConnection = new BinderConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A failed bind, or a null binder, falls through to the IOException below; the finally
        // block unbinds whenever the bind succeeded.
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            try {
                IBinder binder = serviceConnection.awaitBinder();
                if (binder != null) {
                    // 通过 Binder 直接向 Google Play 服务查询广告 ID
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    String adId;
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        binder.transact(0x01, data, reply, 0);
                        reply.readException();
                        adId = reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    // Fresh parcels are needed because the previous pair was recycled; the second
                    // reply's int is read to consume it but is not returned.
                    data = Parcel.obtain();
                    reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeInt(0x01);
                        binder.transact(0x02, data, reply, 0);
                        reply.readException();
                        reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    // Only the string from the first transaction goes into the token.
                    return new ServiceToken(adId);
                }
            } finally {
                context.unbindService(serviceConnection);
            }
        }
        throw new IOException("Google Play connection failed");
    }
    // endregion GSLB

}
