/*
 * Supplies the shared photo settings: the compression limits, a square crop, and a fresh file Uri
 * for each new photo.
 */
package com.ralsatix.coach.tools.takephoto.util;

import android.net.Uri;
import android.os.Environment;

import com.ralsatix.coach.tools.takephoto.compress.CompressConfig;
import com.ralsatix.coach.tools.takephoto.model.CropOptions;

import java.io.File;

/**
 * 拍照/选图的公共参数
 */
public class TUtils {

    /** 公共压缩参数: 最大 50KB, 长边最大 800 像素 */
    public static CompressConfig getCompressParams() {
        return new CompressConfig.Builder().setMaxSize(50 * 1024).setMaxPixel(800).create();
    }

    /** 头像裁剪参数: 正方形, 输出 800x800 */
    public static CropOptions getCropParams() {
        return new CropOptions(1, 1, 800, 800);
    }

    /** 新的照片保存路径, 位于 /sdcard/ralsatix/takephoto/ (设置页的清除缓存会删除) */
    public static Uri getTakePhotoSavePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "/ralsatix/takephoto/");
        // Creates the folder if it is missing; an existing folder is kept as it is.
        dir.mkdirs();
        // The name comes from the millisecond clock, so two calls in the same millisecond return
        // the same file.
        return Uri.fromFile(new File(dir, System.currentTimeMillis() + ".jpg"));
    }
}
