/*
 * Immutable pair of compression limits, built through Builder. Defaults are 100 KB and 1200 px for
 * any setter not called. Serializable so TakePhoto can keep it in its saved state; the private
 * constructor makes Builder the only way to create one.
 */
package com.ralsatix.coach.tools.takephoto.compress;

import java.io.Serializable;

/**
 * 照片压缩配置: maxSize 为压缩后文件的最大字节数, maxPixel 为长边的最大像素数
 */
public class CompressConfig implements Serializable {
    private int maxSize;
    private int maxPixel;

    private CompressConfig(int maxSize, int maxPixel) {
        this.maxSize = maxSize;
        this.maxPixel = maxPixel;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public static class Builder {
        private int maxSize = 100 * 1024;
        private int maxPixel = 1200;

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            this.maxPixel = maxPixel;
            return this;
        }

        public CompressConfig create() {
            return new CompressConfig(maxSize, maxPixel);
        }
    }
}
