/*
 * Owns the on-disk side of event tracking: the "athena.db" database and the event file directories
 * under the app's files dir. uploadEvents marks a task's event files for upload, resolves the
 * endpoint and queues one PostEventFileTask per file on the upload executor. cleanupEvents deletes
 * files and database rows for the given task ids. The save methods persist config and headers,
 * reporting TrackException rather than throwing it. Track file names begin with "f_" or "r_", then
 * the tid and a '-'.
 */
package analytics.event.store;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import analytics.event.ResultCallback;
import analytics.event.EventDatabase;
import analytics.event.EventHeader;
import app.athena.TrackException;
import app.config.model.ConfigSet;
import app.config.model.GlobalConfig;
import app.config.model.UploadConfig;
import com.transsion.core.CoreUtil;
import app.net.config.ApiUtils;
import app.network.base.FileUtils;
import app.network.base.PostEventFileTask;
import app.network.config.manager.ConfigManager;
import app.network.track.TrackManager;
import app.network.util.DeviceUtils;

public class EventStore {


    public EventDatabase db;
    public String baseDir;

    /**
     * Loads the version name and GMT offset, then opens the database and records the files dir as
     * the root of both event directories.
     */
    public EventStore() {
        ApiUtils.loadVersionName();
        DeviceUtils.updateGmtOffset();
        this.db = new EventDatabase(CoreUtil.getContext(), "athena.db");
        this.baseDir = CoreUtil.getContext().getFilesDir().getPath();
    }

    public void uploadEvents(long tid, EventStore.UploadCallback callback) {
        String eventPath = this.baseDir + File.separator + ApiUtils.eventFileDir;
        File eventsPath = new File(eventPath);
        if (eventsPath.exists()) {
            // 获取目录下指定tid的文件
            List<File> files = FileUtils.listFilesByTid(eventPath, tid);
            for (File f : files) {
                String name = f.getName();
                File uploadFile = null;
                // 未标记的事件文件重命名，加上upload和时间戳
                if (!name.contains("upload")) {
                    if (name.startsWith("f_") || name.startsWith("r_")) {
                        File newFile = new File(f.getPath() + "upload" + System.currentTimeMillis());
                        // If the rename fails, the file is skipped this round rather than sent
                        // under its old name.
                        if (!f.renameTo(newFile)) {
                            newFile = null;
                        }
                        uploadFile = newFile;
                    }
                } else {
                    uploadFile = f;
                }
                if (uploadFile != null) {
                    ConfigManager configManager = ApiUtils.getInstance().configManager;
                    UploadConfig uploadConfig = new UploadConfig();
                    GlobalConfig globalConfig = configManager.configHolder.globalConfig;
                    String key = String.valueOf(tid);
                    String url = null;
                    JSONObject tidUrls = globalConfig.tidUrls;
                    // A failed lookup is logged and leaves url null, so the code falls through to
                    // the global url.
                    if (tidUrls != null && tidUrls.has(key)) {
                        try {
                            url = globalConfig.tidUrls.getString(key);
                        } catch (Exception e) {
                            DeviceUtils.logger.error(Log.getStackTraceString(e));
                        }
                    }
                    // 依次使用tid对应地址、配置地址、默认地址
                    if (TextUtils.isEmpty(url)) {
                        url = globalConfig.url;
                    }
                    if (TextUtils.isEmpty(url)) {
                        url = ApiUtils.getDefaultUrl(true);
                    }
                    // uploadPath is appended to whichever base url won.
                    uploadConfig.url = ApiUtils.newBuilder(url).append(ApiUtils.uploadPath).toString();
                    uploadConfig.params = configManager.getParams();
                    uploadConfig.uploadOption = configManager.configHolder.globalConfig.uploadOption;
                    // The callback must be a TrackManager.UploadHandler; its manager's executor
                    // runs each task, so this method returns before any upload finishes.
                    PostEventFileTask task = new PostEventFileTask(tid, uploadFile, uploadConfig);
                    ((TrackManager.UploadHandler) callback).manager.uploadExecutor.submit(task);
                }
            }
        }
        // The temp directory is cleared on every call, even when the event directory is missing.
        eventPath = this.baseDir + File.separator + ApiUtils.eventTempDir;
        File p = new File(eventPath);
        if (p.exists()) {
            try {
                FileUtils.deleteDir(eventPath);
            } catch (Exception e) {
                DeviceUtils.logger.error(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Stored in the APPID_CONFIG table, with cipher passed through to the database; a
     * TrackException is reported, not rethrown.
     */
    public void saveConfig(ConfigSet configSet, boolean cipher) {
        try {
            db.saveConfig(EventDatabase.Table.APPID_CONFIG, configSet, cipher);
        } catch (TrackException e) {
            TrackException.report(e);
        }
    }

    /**
     * Headers share the APPID_CONFIG table with config sets; failures are reported as in
     * saveConfig.
     */
    public void saveHeader(EventHeader header) {
        try {
            db.saveHeader(EventDatabase.Table.APPID_CONFIG, header);
        } catch (TrackException e) {
            TrackException.report(e);
        }
    }

    public void saveHeaders(List<EventHeader> headers) {
        try {
            db.saveHeaders(EventDatabase.Table.APPID_CONFIG, headers);
        } catch (TrackException e) {
            TrackException.report(e);
        }
    }

    public void cleanupEvents(List<Long> tids, boolean cleanSubFile, ResultCallback<String> callback) {
        if (cleanSubFile) {
            // 清理文件目录
            String eventPath = this.baseDir + File.separator + ApiUtils.eventFileDir;
            File p = new File(eventPath);
            if (p.exists()) {
                List<File> files = FileUtils.listFiles(eventPath);
                for (File f : files) {
                    String name = f.getName();
                    // track 打点事件文件按tid清理，其他文件直接删除
                    if (name.startsWith("f_") || name.startsWith("r_")) {
                        // Parses the tid between the two-character prefix and the first '-', e.g.
                        // "r_1234-x" gives 1234. A name without '-' or with a non-numeric tid
                        // throws out of this method.
                        long fileTid = Long.parseLong(name.substring(2, name.indexOf('-')));
                        if (tids.contains(fileTid)) {
                            boolean result = FileUtils.deleteFile(f);
                            DeviceUtils.logger.debug("cleanupEvents deleteFile " + name + " " + result);
                        }
                    } else {
                        boolean result = FileUtils.deleteFile(f);
                        DeviceUtils.logger.debug("cleanupEvents deleteFile " + name + " " + result);
                    }
                }
            }
            eventPath = this.baseDir + File.separator + ApiUtils.eventTempDir;
            p = new File(eventPath);
            if (p.exists()) {
                try {
                    FileUtils.deleteDir(eventPath);
                } catch (Exception e) {
                    DeviceUtils.logger.error(Log.getStackTraceString(e));
                }
            }
        }
        // Database rows for the tids are deleted whether or not cleanSubFile is set, and callback
        // is handed to that database call.
        try {
            db.deleteEvents(EventDatabase.Table.EVENTS, tids, callback);
        } catch (TrackException e) {
            TrackException.report(e);
        }
    }

    public void deleteDb() {
        EventDatabase helper = db;
        if (helper != null) {
            Log.d("DbHelper", "deleteDB");
            try {
                EventDatabase.OpenHelper openHelper = helper.openHelper;
                // The helper is closed before its file is deleted, so no open connection still
                // holds it; both event directories are removed afterwards.
                openHelper.close();
                openHelper.dbFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                FileUtils.deleteDir(baseDir + File.separator + ApiUtils.eventFileDir);
                FileUtils.deleteDir(baseDir + File.separator + ApiUtils.eventTempDir);
            } catch (Exception e) {
                DeviceUtils.logger.error(Log.getStackTraceString(e));
            }
        } else {
            // A null db makes the call throw NullPointerException instead of deleting anything.
            throw new NullPointerException();
        }
    }


    /**
     * Has no methods; uploadEvents casts it to TrackManager.UploadHandler to reach the upload
     * executor.
     */
    public interface UploadCallback {
    }
}
