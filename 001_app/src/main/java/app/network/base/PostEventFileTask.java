/*
 * Posts one event file's text with its line count and config, and deletes the file once the post
 * returns code 0. A non-zero code is logged and the file is left in place. call always returns
 * null.
 */
package app.network.base;

import android.text.TextUtils;

import java.io.File;

import app.config.model.UploadConfig;
import app.network.util.DeviceUtils;

/**
 * Uploads one event file. A key is formed from tid and path; a null file makes getKey throw.
 */
public class PostEventFileTask extends BaseTask {
    public long tid;
    public File file;
    public UploadConfig config;

    public PostEventFileTask(long tid, File file, UploadConfig config) {
        this.tid = tid;
        this.file = file;
        this.config = config;
    }

    @Override
    public String getKey() {
        if (file != null) {
            return tid + "-" + file.getPath();
        }
        throw new NullPointerException();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        // Only the file is compared, and tid is not.
        if (object instanceof PostEventFileTask && file != null) {
            PostEventFileTask target = (PostEventFileTask) object;
            return file.equals(target.file);
        }
        return false;
    }

    @Override
    public Object call() {
        if (cancelled) {
            DeviceUtils.logger.debug("PostEventFileTask canceled");
        } else {
            String content = null;
            int lines = 0;

            // The file is read only if it exists, is a regular file, and its name contains
            // "upload".
            if (file != null && file.exists() && file.isFile() && file.getName().contains("upload")) {
                content = RequestHelper.readFile(file);
                // split drops trailing empty strings, so "a\nb\n" counts as 2 lines.
                lines = content.split("\n").length;
            }

            // The isEmpty check matters because split on an empty string still yields one element.
            if (!TextUtils.isEmpty(content) && lines > 0) {
                if (RequestHelper.requestByPost(tid, content.getBytes(), lines, config).code != 0) {
                    DeviceUtils.logger.error("PostEventFileTask requestByPost error");
                } else if (file != null) {
                    boolean deleted = RequestHelper.deleteFile(file);
                    DeviceUtils.logger.info(tid + " PostEventFileTask lines:" + lines + ", deleteFile:" + deleted);
                }
            }
        }
        return null;
    }
}
