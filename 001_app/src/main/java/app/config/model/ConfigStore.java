/*
 * Groups the global config with the per-id config sets. Only the global part is serialized, under
 * "global_config". Failures are logged and reported, and an empty string is returned.
 */
package app.config.model;

import app.net.config.ApiUtils;
import app.network.util.DeviceUtils;
import app.athena.TrackException;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * store all configs here
 */
public class ConfigStore {

  public GlobalConfig globalConfig = new GlobalConfig();

  public List<ConfigSet> configSets = new CopyOnWriteArrayList<>();

  /**
   * Returns the first set whose configId equals tid, or null when the list is empty or nothing
   * matches.
   */
  public ConfigSet findConfigSet(int tid) {
    if (ApiUtils.isNotEmpty(configSets)) {
      for (ConfigSet configSet : configSets) {
        if (configSet.configId == tid) {
          return configSet;
        }
      }
    }
    return null;
  }

  public String toJson() {

    try {

      JSONObject jsonObject = new JSONObject();

      // If globalConfig.toJson() returns null, org.json drops the key and the result is "{}".
      jsonObject.put("global_config", globalConfig.toJson());
      return jsonObject.toString();
    } catch (Exception e) {
      DeviceUtils.logger.error(Log.getStackTraceString(e));
      TrackException.report("toJSON", e);
    }
    // An empty string, not null, marks a failed serialization.
    return "";
  }

}
