package app.ad;

import android.net.Uri;

import app.base.log.Logger;

public class GslbUrls {

    public static final Logger logger = new Logger("Gslb");

    /**
     * The host of a URL, or null when it has none.
     */
    public static String extractHost(String url) {
        // A string with no authority, such as a bare path, gives null.
        return Uri.parse(url).getHost();
    }
}
