// Stand-in for the Qiniu SDK's com.qiniu.android.storage.UpCancellationSignal. Only a parameter type here
// (callers pass none).
package com.qiniu.android.storage;

public interface UpCancellationSignal {
}
