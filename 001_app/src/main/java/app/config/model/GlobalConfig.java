/*
 * Holds the global polling and upload settings, with defaults that stay in effect until fromJson
 * builds a replacement from the short JSON keys. toJson writes the same keys back, so a stored
 * object can be read again by fromJson. The paths list and its byte form are kept in step by
 * parsePaths. The next poll time and retry count are changed together through setNextPollTime.
 */
package app.config.model;

import app.network.util.DeviceUtils;

import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfig {

  /**
   * pd poll interval
   */
  public long refreshInterval = 12 * 60 * 60 * 1000L;

  /**
   * th
   */
  public long timeoutMs = 150000L;

  /**
   * once
   */
  public boolean runOnce = true;

  /**
   * url
   */
  public String url = "";

  /**
   * tidUrls
   */
  public JSONObject tidUrls;

  /**
   * version
   */
  public long version = 0;

  /**
   * npt                       next poll time                                   long
   */
  public long nextPollTime = -1;

  /**
   * rt                        poll retry count                                 int
   */
  public int retryCount = 0;

  /**
   * dd
   */
  public boolean ddEnabled = false;

  /**
   * ddv
   */
  public String ddValue;

  /**
   * paths from json
   */
  public List<String> paths = new ArrayList<>();

  /**
   * paths as bytes
   *
   * @see #parsePaths(JSONArray)
   */
  public List<byte[]> pathBytes = new ArrayList<>();

  /**
   * delays
   */
  public Pair<Integer, Integer> delays = new Pair<>(3, 6);

  /**
   * timezone from JSON
   */
  public String timezone;

  /**
   * geo
   */
  public int geoLimit = 6;

  /**
   * upload option handed to every upload
   */
  public Object uploadOption;

  /**
   * Returns null for null input or when any required key is missing or has the wrong type, because
   * the exception is caught and only logged.
   */
  @Nullable
  public static GlobalConfig fromJson(final JSONObject json) {

    if (json == null) {
      return null;
    }

    try {
      final GlobalConfig config = new GlobalConfig();
      // pd, th, once, version, npt, rt and dd are required; every other key is optional and keeps
      // its default.
      config.refreshInterval = json.getLong("pd");
      config.timeoutMs = json.getLong("th");
      config.runOnce = json.getBoolean("once");
      if (json.has("url")) {
        config.url = json.getString("url");
      }
      if (json.has("tidUrls")) {
        config.tidUrls = json.getJSONObject("tidUrls");
      }
      config.version = json.getLong("version");
      config.nextPollTime = json.getLong("npt");
      config.retryCount = json.getInt("rt");
      config.ddEnabled = json.getBoolean("dd");
      // A missing ddv leaves ddValue null rather than empty, matching toJson, which omits a null
      // value.
      config.ddValue = json.optString("ddv", null);
      if (json.has("p")) {
        final JSONArray path = json.getJSONArray("p");
        config.parsePaths(path);
      }
      if (json.has("delays")) {
        final String delays = json.getString("delays");
        // Expects "first,second", e.g. "2,5" gives (2, 5); a value without a comma or with a
        // non-number makes the whole parse return null.
        final String[] sceNetDelay = delays.split(",");
        config.delays = new Pair<>(Integer.parseInt(sceNetDelay[0]),
            Integer.parseInt(sceNetDelay[1])
        );
      }
      if (json.has("tz")) {
        config.timezone = json.getString("tz");
      }
      // For example, geo 8 is kept, while 0, 12 or 15 become 6, and a missing geo gives 6.
      final int tempGeoLimit = json.optInt("geo", 6);
      // out of range (<= 0 or >= 12) falls back to 6
      config.geoLimit = (tempGeoLimit > 0 && tempGeoLimit < 12) ? tempGeoLimit : 6;
      return config;
    } catch (Exception e) {
      DeviceUtils.logger.error(Log.getStackTraceString(e));
    }

    return null;
  }

  /**
   * parse paths and update {@link #paths} and {@link #pathBytes}
   *
   * @param array jsonArray
   * @throws JSONException exception for json exception
   */
  public void parsePaths(JSONArray array) throws JSONException {
    // A null or empty array leaves the current paths untouched instead of clearing them.
    if (array == null || array.length() == 0) {
      return;
    }
    paths.clear();
    pathBytes.clear();
    for (int i = 0; i < array.length(); i++) {
      paths.add(array.getString(i));
      // The byte list is rebuilt alongside the string list, so index i in both always refers to
      // the same path; getBytes uses the platform default charset.
      pathBytes.add(array.getString(i).getBytes());
    }
  }

  /**
   * set next poll time and reset retry count to 0
   *
   * @param nextPollTime next poll time
   */
  public void setNextPollTime(long nextPollTime) {
    this.nextPollTime = nextPollTime;
    this.retryCount = 0;
  }

  /**
   * Mirrors the keys fromJson reads; null tidUrls, ddv or tz are dropped by org.json, and delays
   * is written back as "first,second".
   */
  public JSONObject toJson() {

    try {
      final JSONArray path = new JSONArray();
      for (String p : paths) {
        path.put(p);
      }
      return new JSONObject()
          .put("pd", this.refreshInterval)
          .put("th", this.timeoutMs)
          .put("once", this.runOnce)
          .put("url", this.url)
          .put("tidUrls", this.tidUrls)
          .put("version", this.version)
          .put("npt", this.nextPollTime)
          .put("rt", this.retryCount)
          .put("dd", this.ddEnabled)
          .put("ddv", this.ddValue)
          .put("p", path)
          .put("tz", this.timezone)
          .put("geo", this.geoLimit)
          .put("delays", delays.first + "," + delays.second);
    } catch (Exception e) {
      DeviceUtils.logger.error(Log.getStackTraceString(e));

    }
    // Null tells the caller that serialization failed.
    return null;
  }
}
