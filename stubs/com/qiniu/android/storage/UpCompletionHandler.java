// Stand-in for the Qiniu SDK's com.qiniu.android.storage.UpCompletionHandler: an upload's end, called on
// the main thread with the storage server's JSON answer (null if there was none).
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
