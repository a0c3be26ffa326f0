// Stand-in for the Qiniu SDK's com.qiniu.android.http.ResponseInfo: how an upload request ended
// (statusCode -1: no answer; error: why it failed).
package com.qiniu.android.http;

public final class ResponseInfo {
    public final int statusCode;
    public final String error;
    private final boolean jsonBody;

    public ResponseInfo(int statusCode, boolean jsonBody, String error) {
        this.statusCode = statusCode;
        this.jsonBody = jsonBody;
        this.error = error;
    }

    /** HTTP 200 with a JSON answer. */
    public boolean isOK() {
        return statusCode == 200 && jsonBody;
    }

    @Override
    public String toString() {
        return "ResponseInfo{statusCode=" + statusCode + ", error=" + error + "}";
    }
}
