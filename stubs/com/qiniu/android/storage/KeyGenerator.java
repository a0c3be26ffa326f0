// Stand-in for the Qiniu SDK's com.qiniu.android.storage.KeyGenerator (names a Recorder's records).
// Only a parameter type here.
package com.qiniu.android.storage;

public interface KeyGenerator {
}
