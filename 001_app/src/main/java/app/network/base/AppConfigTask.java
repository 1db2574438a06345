/*
 * Fetches the configuration for one config id. It posts the device-info JSON, with the id added as
 * "sname", to url and returns RequestHelper's Result. Priority 2 is above BaseTask's default of 1.
 */
package app.network.base;

import android.util.Log;

import org.json.JSONObject;

import app.net.config.ApiUtils;
import app.network.util.DeviceUtils;

public class AppConfigTask extends BaseTask<Result<String>> {
    public int configId;
    public String url;
    public long timeout;

    public AppConfigTask(int configId, String url, long timeout) {
        this.configId = configId;
        this.url = url;
        this.timeout = timeout;
        priority = 2;
    }

    @Override
    public String getKey() {
        // Tasks with the same config id share this key, so the executor's key map holds at most
        // one of them at a time.
        return ApiUtils.newBuilder("AppConfig-").append(configId).toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (object instanceof AppConfigTask) {
            AppConfigTask task = (AppConfigTask) object;
            return (this.configId == task.configId);
        }
        return false;
    }

    @Override
    public Result<String> call() {
        // A cancelled task returns null and sends no request.
        if (cancelled) {
            DeviceUtils.logger.debug("GetAppConfigTask cancelled");
            return null;
        }

        String request = "";

        // If building the JSON fails, request stays empty and the call below still sends it.
        try {
            JSONObject root = ApiUtils.getDeviceInfo();
            root.put("sname", String.valueOf(configId));
            request = root.toString();
        } catch (Exception e) {
            DeviceUtils.logger.error(Log.getStackTraceString(e));
        }

        return RequestHelper.request(url, request, timeout);
    }

}
