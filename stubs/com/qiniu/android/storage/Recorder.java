// Stand-in for the Qiniu SDK's com.qiniu.android.storage.Recorder (keeps resumable-upload progress).
// Only a parameter type here: uploads are sent in one request, so nothing is recorded.
package com.qiniu.android.storage;

public interface Recorder {
}
