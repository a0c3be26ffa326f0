// Stand-in for the Qiniu SDK's com.qiniu.android.common.Zone: the storage region, naming its upload host.
package com.qiniu.android.common;

public final class Zone {
    /** East China; uploads go to http://upload.qiniu.com/. */
    public static final Zone zone0 = new Zone("upload.qiniu.com");

    public final String upHost;

    private Zone(String upHost) {
        this.upHost = upHost;
    }
}
