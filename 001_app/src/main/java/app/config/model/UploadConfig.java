package app.config.model;

/**
 * Where and how one event file is uploaded.
 */
public class UploadConfig {
  public String url;
  /**
   * Both are typed as Object, so any parsed form fits.
   */
  public Object params;
  public Object uploadOption;
}
