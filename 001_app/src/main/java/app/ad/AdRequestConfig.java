/*
 * Groups an id array and result callback set by the constructor, plus a tag and error callback
 * that stay null until assigned.
 */
package app.ad;

import app.listener2.MapCallback;
import app.listener2.StringCallback;

public class AdRequestConfig {
    public String[] ids;
    public MapCallback listener;
    public String tag;
    public StringCallback errorListener;

    public AdRequestConfig(String[] ids, MapCallback listener) {
        this.ids = ids;
        this.listener = listener;
    }

}
