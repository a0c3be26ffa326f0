// Stand-in for the Qiniu SDK's com.qiniu.android.storage.UploadManager. put() really uploads the file:
// a multipart/form-data POST to http://<zone upload host>/ with the fields token, key (if given) and
// file, on a worker thread; progress 1.0 and the completion (with the parsed JSON answer) come on the
// main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

public final class UploadManager {
    private final Configuration config;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
        this.config = config;
    }

    /**
     * Unlike the Qiniu SDK, no arguments are checked up front: an empty token or a missing file is
     * still tried, and the failure shows only in the ResponseInfo, while the SDK answers such
     * calls with an invalid-argument result without sending.
     */
    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                JSONObject answer = null;
                String error = null;
                boolean sent = false;
                try {
                    File file = new File(filePath);
                    String b = "----qiniu" + UUID.randomUUID().toString().replace("-", "");
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    body.write(field(b, "token", token));
                    if (key != null) body.write(field(b, "key", key));
                    String mime = options != null && options.mimeType != null ? options.mimeType : "application/octet-stream";
                    body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
                    body.write(Files.readAllBytes(file.toPath()));
                    body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));

                    HttpURLConnection conn = (HttpURLConnection) new URL("http://" + config.zone.upHost + "/").openConnection();
                    conn.setConnectTimeout(config.connectTimeout * 1000);
                    conn.setReadTimeout(config.responseTimeout * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
                    OutputStream out = conn.getOutputStream();
                    body.writeTo(out);
                    out.close();
                    sent = true;
                    status = conn.getResponseCode();
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String text = in == null ? "" : read(in);
                    conn.disconnect();
                    try {
                        answer = new JSONObject(text);
                        if (status != 200) error = answer.optString("error", "HTTP " + status);
                    } catch (Exception notJson) {
                        error = "HTTP " + status + ": " + text;
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final ResponseInfo info = new ResponseInfo(status, answer != null, error);
                final JSONObject response = answer;
                final boolean reportProgress = sent && options != null && options.progressHandler != null;
                if (!info.isOK()) Log.w("UploadManager", "upload of " + filePath + " failed: " + info);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is reported only once, as 1.0 just before completion, and only
                        // when the body was sent, whereas the SDK reports it step by step as the
                        // bytes go out.
                        if (reportProgress) options.progressHandler.progress(key, 1.0);
                        completionHandler.complete(key, info, response);
                    }
                });
            }
        }, "UploadManager").start();
    }

    private static byte[] field(String boundary, String name, String value) throws java.io.IOException {
        return ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8");
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
