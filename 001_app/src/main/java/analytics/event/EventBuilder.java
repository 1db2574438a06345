/*
 * Collects event properties into a JSON object and carries it, with a track mode, across Android
 * parcels. Every key gets a leading underscore. Numeric add mode 1 suffixes the key with "&add"
 * and append mode 2 suffixes it with "&append", so the merge rule travels inside the key name. Put
 * methods log failures instead of throwing and return the builder, so calls can be chained.
 * writeToParcel and the Parcel constructor must agree on order: mode as an int, then the JSON as a
 * string.
 */
package analytics.event;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.util.DeviceUtils;

@TargetApi(3)
public class EventBuilder implements Parcelable {

    /**
     * Rebuilds instances from a parcel through the Parcel constructor, as the Parcelable contract
     * requires.
     */
    public static final Creator<EventBuilder> CREATOR = new Creator<EventBuilder>() {
        public EventBuilder createFromParcel(Parcel source) {
            return new EventBuilder(source);
        }

        public EventBuilder[] newArray(int size) {
            return new EventBuilder[size];
        }
    };

    /*
    * track mode
    * 0 default: 按照默认模式
    * 1 add:数值型叠加
    * 2 append:字符串型追加
    * */
    public int mode = 0;
    public JSONObject json;

    public EventBuilder() {
        json = new JSONObject();
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; if the string is not valid JSON,
     * the exception is printed and json is left unset.
     */
    public EventBuilder(Parcel source) {
        try {
            mode = source.readInt();
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param key String type
     * @param val String type
     */
    public EventBuilder putString(String key, String val, int mode) {
        // Every key gets an underscore prefix, e.g. "city" becomes "_city"; in append mode it is
        // stored as "_city&append".
        String realKey = "_" + key;
        // A zero mode keeps the builder's existing mode; any other value replaces it before the
        // switch runs.
        this.mode = mode == 0 ? this.mode : mode;
        String newKey;
        switch (mode) {
            case 0:
                try {
                    json.put(realKey, val);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
            // Add is numeric only, so a string in mode 1 is not stored; the thrown exception is
            // caught at once just to log its stack trace.
            case 1:
                try {
                    throw new IllegalArgumentException("json object can not set TRACK_ADD flag");
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
            case 2:
                newKey = realKey + "&" + "append";
                try {
                    json.put(newKey, val);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
        }
        return this;
    }

    /**
     * @param key int type
     * @param val int type
     */
    public EventBuilder putInt(String key, int val, int mode) {
        String realKey = "_" + key;
        this.mode = mode == 0 ? this.mode : mode;
        String newkey;
        switch (mode) {
            case 0:
                try {
                    json.put(realKey, val);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
            case 1:
                // E.g. putInt("count", 3, 1) stores 3 under "_count&add", marking it to be summed
                // rather than replaced.
                newkey = realKey + "&" + "add";
                try {
                    json.put(newkey, val);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
            case 2:
                newkey = realKey + "&" + "append";
                try {
                    json.put(newkey, val);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
        }
        return this;
    }

    /**
     * Always writes under the plain underscored key; long and double values take no mode and leave
     * the builder's mode unchanged.
     */
    public EventBuilder putLong(String key, long val) {
        String realKey = "_" + key;
        try {
            json.put(realKey, val);
        } catch (Exception e) {
            DeviceUtils.logger.error(Log.getStackTraceString(e));
        }
        return this;
    }

    public EventBuilder putDouble(String key, double val) {
        String realKey = "_" + key;
        try {
            json.put(realKey, val);
        } catch (Exception e) {
            DeviceUtils.logger.error(Log.getStackTraceString(e));
        }
        return this;
    }

    public EventBuilder putBundle(String key, Bundle bundle, int mode) {
        // A null bundle leaves both the JSON and the builder's mode untouched.
        if (null == bundle) {
            return this;
        }
        String realKey = "_" + key;
        this.mode = mode == 0 ? this.mode : mode;
        Set<String> keys = bundle.keySet();
        JSONObject jsonObject = new JSONObject();
        String newKey;
        switch (mode) {
            case 0:
                try {
                    // Each bundle entry is copied into a nested object with its own key
                    // underscored, so entry "id" put under "user" yields "_user" holding "_id".
                    for (String k : keys) {
                        Object object = bundle.get(k);
                        if (object instanceof String) {
                            String key_ = "_" + k;
                            String value = (String) bundle.get(k);
                            jsonObject.put(key_, value);
                        } else {
                            String key_ = "_" + k;
                            jsonObject.put(key_, bundle.get(k));
                        }
                    }
                    json.put(realKey, jsonObject);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
            // As with strings, a bundle cannot use add mode; nothing is stored and the error is
            // only logged.
            case 1:
                try {
                    throw new IllegalArgumentException("json object can not set TRACK_ADD flag");
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
            case 2:
                newKey = realKey + "&" + "append";
                try {
                    for (String k : keys) {
                        Object object = bundle.get(k);
                        if (object instanceof String) {
                            String key_ = "_" + k;
                            String value = (String) bundle.get(k);
                            jsonObject.put(key_, value);
                        } else {
                            String key_ = "_" + k;
                            jsonObject.put(key_, bundle.get(k));
                        }
                    }
                    // Same nested object as mode 0, only stored under the key with the "&append"
                    // suffix.
                    json.put(newKey, jsonObject);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
                break;
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes mode first, then the JSON text, the order the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeString(json.toString());
    }
}
