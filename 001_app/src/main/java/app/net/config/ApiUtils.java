package app.net.config;

import android.content.Context;
import android.os.Build;

import com.transsion.core.CoreUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.network.config.manager.ConfigManager;
import app.network.util.DeviceUtils;

/**
 * Settings and helpers of the analytics engine.
 */
public class ApiUtils {

    /**
     * Base URL of the analytics server, for config requests and uploads alike.
     */
    public static volatile String defaultUrl = "https://athena-api.example";

    /** channel of the host app, sent in the app header */
    public static String channel;

    /** ms between two uploads */
    public static volatile long reportInterval = 60000L;

    /** event files, under the app's files dir */
    public static String eventFileDir = "athena_events";

    /** temporary files, under the app's files dir */
    public static String eventTempDir = "athena_temp";

    public static String uploadPath = "/log/upload";

    public static String versionName;

    public static volatile ApiUtils instance;

    public final ConfigManager configManager = new ConfigManager();

    /**
     * Double-checked: volatile lets other threads see the instance fully built.
     */
    public static ApiUtils getInstance() {
        if (instance == null) {
            synchronized (ApiUtils.class) {
                if (instance == null) {
                    instance = new ApiUtils();
                }
            }
        }
        return instance;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String sha256Hex(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lowercase hex digits per byte, negative bytes included: 32 digest bytes give
                // 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including null content, gives "".
            return "";
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * The server cannot be reached: the next of the backup paths the global config lists becomes the
     * base URL.
     */
    public static void onRequestFailed(List<byte[]> paths) {
        if (isEmpty(paths)) {
            return;
        }
        // Starting at 0 means a current URL that is not listed moves to the first path.
        int next = 0;
        for (int i = 0; i < paths.size(); i++) {
            // The bytes are read in the platform's default charset.
            if (new String(paths.get(i)).equals(defaultUrl)) {
                // With 3 paths and the current one at index 2, the next is index 0. If the URL is
                // listed twice, the last match wins.
                next = (i + 1) % paths.size();
            }
        }
        defaultUrl = new String(paths.get(next));
        DeviceUtils.logger.info("request failed, next url " + defaultUrl);
    }

    /**
     * The device and app facts sent with each config request.
     */
    public static JSONObject getDeviceInfo() throws Exception {
        Context context = CoreUtil.getContext();
        // A null value removes the key, so "ver" is left out when the version name could not be
        // read.
        return new JSONObject()
                .put("pkg", context.getPackageName())
                .put("ver", versionName)
                .put("os", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("lang", Locale.getDefault().toString())
                .put("gmt", DeviceUtils.gmtOffset);
    }

    public static void loadVersionName() {
        try {
            Context context = CoreUtil.getContext();
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = null;
        }
    }

    /**
     * @param upload true for the upload host, false for the config host; both are {@link #defaultUrl}
     */
    public static String getDefaultUrl(boolean upload) {
        // The flag is not read. Both hosts are the same URL.
        return defaultUrl;
    }
}
