/*
 * Runs one photo request at a time. A pick method records the output Uri and crop options, then
 * launches the camera or gallery. onActivityResult works out the image Uri from the request code
 * and optionally sends it to the system cropper, which writes straight into the output Uri.
 * handleImage then copies and compresses it on a background thread and calls the listener on the
 * UI thread. The fields hold the state between launch and result, so onSaveInstanceState and
 * onCreate carry them across the activity being recreated.
 */
package com.ralsatix.coach.tools.takephoto.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ralsatix.coach.tools.takephoto.compress.CompressConfig;
import com.ralsatix.coach.tools.takephoto.model.CropOptions;
import com.ralsatix.coach.tools.takephoto.util.TUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照/相册选图, 可选裁剪, 再按 CompressConfig 压缩到输出文件, 结果交给 TakeResultListener.
 * 所在 Activity 需要把 onCreate/onSaveInstanceState/onActivityResult 转给这里.
 */
public class TakePhoto {
    // 不与页面自己的 requestCode(100) 冲突
    private static final int RC_CAPTURE = 1001;
    private static final int RC_GALLERY = 1002;
    private static final int RC_CROP = 1003;

    public interface TakeResultListener {
        void takeSuccess(String imagePath);

        void takeFail(String msg);

        void takeCancel();
    }

    private final Activity activity;
    private final TakeResultListener listener;
    /**
     * Null means no compression, so the image is only copied to the output file.
     */
    private CompressConfig compressConfig;
    private boolean showCompressDialog;
    private CropOptions cropOptions;
    private Uri outPutUri; //最终图片文件
    private Uri captureUri; //相机写入的文件

    public TakePhoto(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Keys must match onSaveInstanceState; a bundle without them leaves the fields null or
            // false, which means no crop and no compression.
            compressConfig = (CompressConfig) savedInstanceState.getSerializable("compressConfig");
            showCompressDialog = savedInstanceState.getBoolean("showCompressDialog");
            cropOptions = (CropOptions) savedInstanceState.getSerializable("cropOptions");
            outPutUri = savedInstanceState.getParcelable("outPutUri");
            captureUri = savedInstanceState.getParcelable("captureUri");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("compressConfig", compressConfig);
        outState.putBoolean("showCompressDialog", showCompressDialog);
        outState.putSerializable("cropOptions", cropOptions);
        outState.putParcelable("outPutUri", outPutUri);
        outState.putParcelable("captureUri", captureUri);
    }

    /**
     * Returns this so a pick call can follow it. The settings stay for later requests, since the
     * pick methods never reset them.
     */
    public TakePhoto onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
        this.showCompressDialog = showCompressDialog;
        return this;
    }

    public void onPickFromCapture(Uri outPutUri) {
        pickFromCapture(outPutUri, null);
    }

    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        pickFromCapture(outPutUri, options);
    }

    /**
     * Without crop, the gallery image is copied into a new timestamped file in the takephoto
     * folder.
     */
    public void onPickFromGallery() {
        pickFromGallery(TUtils.getTakePhotoSavePath(), null);
    }

    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        pickFromGallery(outPutUri, options);
    }

    private void pickFromCapture(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        // 需要裁剪时先拍到临时文件, 裁剪结果写入 outPutUri
        captureUri = options == null ? outPutUri
                : Uri.fromFile(new File(new File(outPutUri.getPath()).getParentFile(), "capture.jpg"));
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri), RC_CAPTURE);
    }

    private void pickFromGallery(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        start(new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"),
                RC_GALLERY);
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // No app can handle the intent; the request ends here with the fields already set.
            listener.takeFail("没有可用的相机或相册");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to the host activity and are left to it.
        if (requestCode != RC_CAPTURE && requestCode != RC_GALLERY && requestCode != RC_CROP) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.takeCancel();
            return;
        }
        // Capture reads the file the camera was told to write, gallery uses the content Uri in the
        // returned intent, and crop reads outPutUri, where the cropper was told to save.
        Uri source = requestCode == RC_CAPTURE ? captureUri
                : requestCode == RC_GALLERY ? (data == null ? null : data.getData()) : outPutUri;
        if (resultCode != Activity.RESULT_OK || source == null) {
            listener.takeFail("没有获取到图片");
            return;
        }
        // Only the first step is cropped: a crop result carries RC_CROP and goes straight to
        // handleImage. If no cropper exists, startCrop returns false and the uncropped image is
        // processed.
        if (requestCode != RC_CROP && cropOptions != null && startCrop(source)) {
            return;
        }
        handleImage(source);
    }

    /** 系统裁剪; 没有能裁剪的应用时返回 false, 直接用原图 */
    private boolean startCrop(Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // cropOptions is non-null here, because startCrop is only called when it is set.
        intent.putExtra("aspectX", cropOptions.aspectX);
        intent.putExtra("aspectY", cropOptions.aspectY);
        intent.putExtra("outputX", cropOptions.outputX);
        intent.putExtra("outputY", cropOptions.outputY);
        intent.putExtra("scale", true);
        // With return-data false, the cropped image is saved to EXTRA_OUTPUT instead of coming
        // back as a small bitmap in the intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        // Resolving first avoids an ActivityNotFoundException from startActivityForResult.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, RC_CROP);
        return true;
    }

    /** 把图片写到输出文件并压缩(后台线程), 完成后在主线程回调 */
    private void handleImage(final Uri source) {
        final File outFile = new File(outPutUri.getPath());
        // Shown only when the dialog was asked for and there is something to compress; the last
        // argument makes it non-cancelable.
        final ProgressDialog dialog = showCompressDialog && compressConfig != null
                ? ProgressDialog.show(activity, null, "正在压缩照片...", true, false) : null;
        new Thread() {
            @Override
            public void run() {
                String error = null;
                try {
                    // When the source already is outPutUri (capture without crop, or a crop
                    // result), the file is in place. Copying a file onto itself would truncate it
                    // before it is read.
                    if (!source.equals(outPutUri)) {
                        copy(source, outFile);
                    }
                    if (compressConfig != null) {
                        compress(outFile);
                    }
                } catch (IOException e) {
                    error = "图片处理失败: " + e.getMessage();
                }
                final String msg = error;
                // The dialog and listener are touched only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (msg == null) {
                            listener.takeSuccess(outFile.getPath());
                        } else {
                            listener.takeFail(msg);
                        }
                    }
                });
            }
        }.start();
    }

    private void copy(Uri source, File outFile) throws IOException {
        // ContentResolver opens both file Uris from the camera and content Uris from the gallery.
        // The output file is created or truncated and filled in 8 KB chunks.
        InputStream in = activity.getContentResolver().openInputStream(source);
        try {
            OutputStream out = new FileOutputStream(outFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** 长边缩到 maxPixel 以内, 再逐步降低 JPEG 质量直到不超过 maxSize, 写回原文件 */
    private void compress(File file) throws IOException {
        int maxPixel = compressConfig.getMaxPixel();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the size, without pixels, to choose a sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample while the halved result still reaches maxPixel. Example: long side
        // 4000, maxPixel 800. Sample 1 becomes 2 (2000 ≥ 800), then 4 (1000 ≥ 800), and stops at 4
        // because 500 < 800. The decode is about 1000 px, which the scaling below brings to 800.
        while (longSide / (options.inSampleSize * 2) >= maxPixel) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + file);
        }
        // Example: 1000x750 gives scale 0.8 and 800x600. Images already within maxPixel get a
        // scale of at least 1 and are not enlarged.
        float scale = (float) maxPixel / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Tries quality 90, 80, … down to 10, at most nine times. The last attempt is kept even if
        // it still exceeds maxSize.
        int quality = 90;
        do {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            quality -= 10;
        } while (bytes.size() > compressConfig.getMaxSize() && quality > 0);
        // The file is overwritten only after encoding succeeds, so a failed decode leaves the
        // copied image as it was.
        FileOutputStream out = new FileOutputStream(file);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }
}
