package app.config.model;

import app.network.util.DeviceUtils;

import android.text.TextUtils;

public class SampleRule {
  // id of the rule
  public long ruleId;

  // rule key for identify feature
  public String key;

  /**
   * sampling configuration of this rule
   */
  public RuleConfig config = new RuleConfig();

  /**
   * delay added to the config start time before the rule is ready
   */
  public long delay;

  public SampleRule(long ruleId, String key, RuleConfig config) {
    this.ruleId = ruleId;
    this.key = key;
    this.config = config;
  }

  public SampleRule() {

  }

  /**
   * A start time of 0 means always ready and ignores the delay.
   */
  public boolean isReadyAt(long curTime) {
    if (config.startTime == 0) {
      // not activated case
      return true;
    }
    return curTime >= config.startTime + this.delay;
  }

  /**
   * 是抽取到规则的概率
   */
  public boolean isSampled() {
    int gaidHash = 100;
    int localHash;

    // Full user ratio over the full 0 to 100 range skips hashing entirely.
    if (config.userRatio == 100 && config.gaidMin == 0 && config.gaidMax == 100) {
      return true;
    }

    // With no gaid and no Android ID, gaidHash stays at 100, so it only matches when gaidMax is
    // 100.
    String deviceId = DeviceUtils.gaid;
    if (TextUtils.isEmpty(deviceId)) {
      // not set yet
      deviceId = app.athena.DeviceUtils.getAndroidId();
    }
    if (!TextUtils.isEmpty(deviceId)) {
      // Math.abs of Integer.MIN_VALUE stays negative, so gaidHash can fall below 0 for that one
      // hash value.
      gaidHash = Math.abs(deviceId.hashCode()) % 100;
    }
    // The time part changes on every call, so the same device can be sampled on one call and not
    // the next; for example, at time ...1234 ms localHash is 34.
    localHash = (int) (System.currentTimeMillis() % 100);

    if (DeviceUtils.isTestMode()) {
      DeviceUtils.logger.debug("local Hash: " + localHash + "  config urHash: " + config.userRatio
          + " gaidHash = " + gaidHash
          + " gmin = " + config.gaidMin + " gmax = " + config.gaidMax);
    }

    if (localHash <= config.userRatio
        && gaidHash >= config.gaidMin
        && gaidHash <= config.gaidMax){
      return true;
    }
    return false;
  }
}
