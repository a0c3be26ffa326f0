// Stand-in for the Qiniu SDK's com.qiniu.android.storage.UploadOptions. Used here: the file's MIME type
// and the progress handler; the extra params, CRC check and cancellation signal (callers pass none) are not.
package com.qiniu.android.storage;

import java.util.Map;

public final class UploadOptions {
    final String mimeType;
    final UpProgressHandler progressHandler;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.mimeType = mimeType;
        this.progressHandler = progressHandler;
    }
}
