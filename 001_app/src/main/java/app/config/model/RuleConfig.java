package app.config.model;

/**
 * Sampling values of one rule, as the app config gives them; the defaults sample every device.
 */
public class RuleConfig {
  /** start time of the rule, 0 when it is always active */
  public long startTime;
  /** cv: report interval in ms */
  public long interval;
  /** gmin, gmax: range of the device hash (0..100) that is sampled */
  public int gaidMin = 0;
  /**
   * Narrowing the range, e.g. to 0..50, leaves out devices whose hash falls outside it.
   */
  public int gaidMax = 100;
  /** ur: percentage of reports kept */
  public int userRatio = 100;
  /** num: events per report */
  public int num;
  /** s: session length in ms */
  public long s;
  /** iw */
  public int iw;
  /** frq: frequency in ms */
  public long frq;
  /** stats */
  public int stats;
}
