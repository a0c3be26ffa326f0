/*
 * Uploads a local file to Qiniu storage through one shared UploadManager and reports either a full
 * URL or a failure. The file is stored under a key made from the current time in milliseconds plus
 * ".png". On success that key is appended to the base URL saved under qi_niu_main_url.
 */
package com.ralsatix.coach.tools;

import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

public class UploadFileUtils {
    private Configuration config = null;
    private UploadManager mUploadManager;
    private static UploadFileUtils instance;

    public static synchronized UploadFileUtils getInstance() {
        if (instance == null) {
            instance = new UploadFileUtils();
        }
        return instance;
    }

    /**
     * Files above 512 KB go up in 256 KB chunks, with connect and response timeouts of 10 and 60,
     * against zone0.
     */
    public UploadFileUtils() {
        // 重用uploadManager
        config = new Configuration.Builder().chunkSize(256 * 1024)
                .putThreshhold(512 * 1024).connectTimeout(10)
                .responseTimeout(60).recorder(null).recorder(null, null)
                .zone(Zone.zone0) // 服务器区域
                .build();
        mUploadManager = new UploadManager(config);
    }

    public void upLoadFile(String locationFilePath, final String token, final OnUploadFileListener onUploadFileListener) {
        // The upload is asynchronous; the listener is called from the completion handler, e.g.
        // with key 1000.png at 1,000 ms.
        mUploadManager.put(locationFilePath, System.currentTimeMillis() + ".png", token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                // Any response that is not OK becomes onUploadFail, without the details from
                // ResponseInfo.
                if (info.isOK()) {
                    onUploadFileListener.onUploadSuccess(SPUtils.getInstance().getString("qi_niu_main_url","")+key);
                } else {
                    onUploadFileListener.onUploadFail();
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            // Progress reports arrive here and are ignored.
            public void progress(String key, double percent) {
            }
        }, null));
    }

    public interface OnUploadFileListener {
        void onUploadSuccess(String url);

        void onUploadFail();
    }
}
