/*
 * Crop settings sent as extras to the system crop screen: aspectX:aspectY is the frame ratio, and
 * outputX by outputY is the saved size in pixels. Serializable so TakePhoto can keep it in its
 * saved state.
 */
package com.ralsatix.coach.tools.takephoto.model;

import java.io.Serializable;

/**
 * 裁剪参数: 宽高比例和输出尺寸
 */
public class CropOptions implements Serializable {
    public final int aspectX;
    public final int aspectY;
    public final int outputX;
    public final int outputY;

    public CropOptions(int aspectX, int aspectY, int outputX, int outputY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
    }
}
