/*
 * Sends JSON POST bodies over HttpURLConnection and turns each reply into a Result of code and
 * data. Both requestByPost and request go through post, which adds the optional X-Tid, X-Lines and
 * X-Params headers and parses a 200 reply read by readAll. readFile reuses readAll to load a file
 * as UTF-8 text.
 */
package app.network.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.config.model.UploadConfig;
import app.network.util.DeviceUtils;

/**
 * HTTP calls of the analytics engine. The server answers {"code": c, "data": d}; code 0 is
 * success and -1 means the server could not be reached.
 */
public class RequestHelper {

    /**
     * Any read failure is logged and gives an empty string, the same result as an empty file.
     */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DeviceUtils.logger.error("readFile " + e);
            return "";
        }
    }

    /**
     * Posts the event lines of one file to the upload URL.
     */
    public static Result<?> requestByPost(long tid, byte[] body, int lines, UploadConfig config) {
        // A null params object sends no X-Params header, and the upload timeout is fixed at 20000
        // ms.
        String params = config.params == null ? null : config.params.toString();
        return post(config.url, body, 20000L, String.valueOf(tid), String.valueOf(lines), params);
    }

    public static boolean deleteFile(File file) {
        return FileUtils.deleteFile(file);
    }

    public static Result<String> request(String url, String body, long timeout) {
        return post(url, body.getBytes(StandardCharsets.UTF_8), timeout, null, null, null);
    }

    public static Result<String> post(String url, byte[] body, long timeout, String tid, String lines, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout((int) timeout);
            conn.setReadTimeout((int) timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (tid != null) conn.setRequestProperty("X-Tid", tid);
            if (lines != null) conn.setRequestProperty("X-Lines", lines);
            if (params != null) conn.setRequestProperty("X-Params", params);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 is returned without reading the body; for example, 500
            // gives Result(500, null).
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return new Result<>(status, null);
            }
            JSONObject json;
            try (InputStream in = conn.getInputStream()) {
                json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
            // A reply without code gives -1. Data of any JSON type is passed on as its string
            // form, so {"code":0,"data":{"a":1}} gives Result(0, "{"a":1}").
            Object data = json.opt("data");
            return new Result<>(json.optInt("code", -1), data == null ? null : data.toString());
        } catch (Exception e) {
            // Any failure, including a reply that is not valid JSON, is logged and reported as -1.
            DeviceUtils.logger.error("request " + url + " " + e);
            return new Result<>(-1, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks; closing the stream is left to the
     * caller.
     */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
