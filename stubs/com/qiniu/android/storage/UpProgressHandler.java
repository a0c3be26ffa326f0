// Stand-in for the Qiniu SDK's com.qiniu.android.storage.UpProgressHandler: upload progress (0..1),
// called on the main thread.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
