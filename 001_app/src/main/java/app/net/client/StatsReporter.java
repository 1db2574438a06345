/*
 * Sends a package's digest to a statistics content provider, skipping one package identified by
 * the MD5 hex of its name.
 */
package app.net.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.athena.DeviceUtils;

public class StatsReporter {

  public static void reportDigest(Context context, byte[] digest) {
    if ("05ef18194e7ba2e26e20b21238aea1be".equals(DeviceUtils.md5Hex(context.getPackageName()))) {
      return;
    }
    final Uri uri =
        Uri.parse("content://com.statistics.tg.GameInfoProvider");
    final ContentResolver contentResolver = context.getContentResolver();
    final ContentValues contentValues = new ContentValues();
    contentValues.put("packageName", context.getPackageName());
    contentValues.put("digest", digest);
    try {
      // The returned row count is ignored and any exception, such as for a missing provider, is
      // swallowed.
      contentResolver.update(uri, contentValues, null, null);
    } catch (Exception ignored) {
    }
  }
}
