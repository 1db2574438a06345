/*
 * Carries one sampling config set: poll timing, version and the rules looked up by id or feature
 * key. fromJson and toJson move only the poll and version fields, so configId and rules must be
 * filled in by the caller. The rules list is copy-on-write, so the lookups iterate a snapshot and
 * do not fail if it changes meanwhile.
 */
package app.config.model;

import app.net.config.ApiUtils;
import app.network.util.DeviceUtils;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ConfigSet {
  /**
   * npt                        next poll time                                   long
   */
  public long npt = -1;

  /**
   * rt                        poll retry count                                 int
   */
  public int rt = 0;

  /**
   * ver config version
   */
  public long ver;

  /**
   * dimension
   */
  public int dim;

  /**
   * opcode
   */
  public String opcode;


  /**
   * sampling config id
   */
  public int configId;

  /**
   * rules
   */
  public List<SampleRule> rules = new CopyOnWriteArrayList<>();

  @Nullable
  public static ConfigSet fromJson(final String json) {

    if (TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      final JSONObject jsonObject = new JSONObject(json);
      final ConfigSet configSet = new ConfigSet();
      // npt, rt and ver are required, so a missing or mistyped one throws and makes the method
      // return null; dim and opcode keep their defaults when absent.
      configSet.npt = jsonObject.getLong("npt");
      configSet.rt = jsonObject.getInt("rt");
      configSet.ver = jsonObject.getLong("ver");
      if (jsonObject.has("dim")) {
        configSet.dim = jsonObject.getInt("dim");
      }
      if (jsonObject.has("opcode")) {
        configSet.opcode = jsonObject.getString("opcode");
      }
      return configSet;
    } catch (Exception e) {
      DeviceUtils.logger.error(Log.getStackTraceString(e));
    }
    return null;
  }

  /**
   * Linear scan that returns the first rule with a matching id, or null if none matches.
   */
  public SampleRule findRuleById(long ruleId) {
    for (SampleRule rule : rules) {
      if (rule.ruleId == ruleId) {
        return rule;
      }
    }
    return null;
  }

  public SampleRule findRuleByKey(String featureKey) {
    for (SampleRule rule : rules) {
      if (TextUtils.equals(rule.key, featureKey)) {
        return rule;
      }
    }
    return null;
  }

  /**
   * Returns 0 for a null or empty list; otherwise only the first rule's interval counts.
   */
  public long getFirstInterval() {
    if (ApiUtils.isEmpty(rules)) {
      return 0;
    }
    return rules.get(0).config.interval;
  }

  /**
   * A newly scheduled poll starts with a fresh retry count of 0.
   */
  public void setNpt(long nextPollTime) {
    npt = nextPollTime;
    rt = 0;
  }

  public String toJson() {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("npt", npt);
      jsonObject.put("rt", rt);
      jsonObject.put("ver", ver);
      jsonObject.put("dim", dim);
      // org.json drops a key whose value is null, so a null opcode is left out and fromJson's
      // has() check skips it.
      jsonObject.put("opcode", opcode);
      return jsonObject.toString();
    } catch (Exception e) {
      DeviceUtils.logger.error(Log.getStackTraceString(e));
    }
    return null;
  }

}
