/*
 * Builds and parcels the header describing the host app: an app id plus a JSON string of package
 * name, SDK version, channel, installer and app version. buildHeader fills both fields. Only appId
 * and json cross a parcel, so batches, flag and remark come back at their defaults after
 * unparceling.
 */
package analytics.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.net.config.ApiUtils;
import app.network.util.DeviceUtils;

public class EventHeader implements Parcelable {

    public static final Creator<EventHeader> CREATOR = new Creator<EventHeader>() {
        public EventHeader createFromParcel(Parcel source) {
            return new EventHeader(source);
        }

        public EventHeader[] newArray(int size) {
            return new EventHeader[size];
        }
    };
    public List<EventBatch> batches = new ArrayList<>();
    public int flag;
    public String remark;
    //app id
    public int appId;
    public String json;

    public EventHeader() {
    }

    /**
     * Reads in the order writeToParcel writes: appId, then json.
     */
    public EventHeader(Parcel parcel) {
        appId = parcel.readInt();
        json = parcel.readString();
    }

    public static EventHeader buildHeader(Context context, int appId) {
        EventHeader header = new EventHeader();
        header.appId = appId;
        try {
            JSONObject jsonObject = new JSONObject();
            //app pkg name
            jsonObject.put("pkgName", context.getPackageName());
            //track sdk版本
            jsonObject.put("versionSDK", "2.3.1.0");
            //app渠道
            jsonObject.put("channel", ApiUtils.channel);
            //安装器信息
            jsonObject.put("installer", app.athena.DeviceUtils.getInstallerPackage());
            // Looked up in its own try, so a missing package drops only versionName and
            // versionCode while the other fields are kept.
            try {
                PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                jsonObject.put("versionName", packageInfo.versionName);
                // Concatenating with an empty string stores the version code as JSON text, not a
                // number.
                jsonObject.put("versionCode", packageInfo.versionCode + "");
            } catch (PackageManager.NameNotFoundException e) {
                DeviceUtils.logger.error(Log.getStackTraceString(e));
            }
            // If any put above throws, the outer catch logs it and the header returns with appId
            // set but json null.
            header.json = jsonObject.toString();
        } catch (Exception e) {
            DeviceUtils.logger.error(Log.getStackTraceString(e));
        }
        return header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appId);
        dest.writeString(json);
    }
}
