/*
 * Supplies the pages of a ViewPager that shows a list of image addresses at full size.
 * instantiateItem builds a fresh page through getView and adds it to the container; destroyItem
 * removes it again. Each page shows a spinning indicator until loadImage either sets a local URI
 * directly or loads the image through ImageUtils. A successful load hides the indicator and
 * attaches the long-click listener. A tap on a photo finishes the host activity, and
 * saveImageToGallery writes the shown bitmap to external storage and registers it with the media
 * store.
 */
package com.ralsatix.coach.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.ralsatix.coach.R;
import com.ralsatix.coach.tools.ImageUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.ToastUtils;
import com.ralsatix.coach.widget.circularprogressview.CircularProgressView;
import com.ralsatix.coach.widget.photoview.PhotoView;
import com.ralsatix.coach.widget.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdapterPagerImageViewer extends PagerAdapter {

    private List<String> mUrls;
    private Activity mActivity;
    private PhotoViewAttacher.OnPhotoTapListener mClickListener;
    private OnImageViewLongClickListener mLongClickListener;

    public AdapterPagerImageViewer(Activity mActivity, List<String> list) {
        this.mActivity = mActivity;
        // Copies the list, so later changes to the caller's list don't alter getCount while the
        // pager is showing pages.
        this.mUrls = new ArrayList<>(list);

        mClickListener = new OnImageViewClickListener();
        mLongClickListener = new OnImageViewLongClickListener();
    }

    /**
     * Follows list-adapter recycling, but instantiateItem always passes null, so in practice each
     * page is inflated anew.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.view_image_viewer, null);
            holder = new Holder();

            holder.iv = (PhotoView) convertView.findViewById(R.id.image);
            holder.progress = (CircularProgressView) convertView.findViewById(R.id.cpv_img_load);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }

        String url = mUrls.get(position);
        // The indicator starts on every bind; only loadImage hides it.
        holder.progress.setCapRound(true);
        holder.progress.startAnimation();
        loadImage(url, holder);

        holder.iv.setOnPhotoTapListener(mClickListener);
        return convertView;
    }

    public void loadImage(final String url, final Holder holder) {
        if (url.startsWith("uri:")) {
            holder.iv.setImageURI(Uri.parse(url.substring("uri:".length())));
            holder.progress.setVisibility(View.INVISIBLE);
        }
        else {
        // On success the indicator hides and long press is enabled; on error only a toast is shown
        // and the indicator stays visible.
        ImageUtils.loadImage(mActivity, url, holder.iv, 0, true, new ImageUtils.OnLoadImageListener() {
            @Override
            public void onSuccess(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.iv.setOnLongClickListener(mLongClickListener);
            }

            @Override
            public void onError(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                ToastUtils.show("加载失败");
            }
        });
        }
    }

    static class Holder {
        PhotoView iv;
        CircularProgressView progress;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned, so it can be removed
        // directly.
        final View view = (View) object;
        container.removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        view = getView(position, view, container);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key object.
        return view == o;
    }

    private void showSaveImageDialog(final ImageView iv) {
        final Dialog dialog = new Dialog(mActivity, R.style.CustomDialog);
        View view = View.inflate(mActivity, R.layout.dialog_save_image, null);
        View lType = view.findViewById(R.id.lay_save_image);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lType.getLayoutParams();
        // The dialog body is 80% of the screen width, e.g. a 1080 px wide screen gives (int)(1080
        // * 0.8) = 864 px.
        lp.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
        lType.setLayoutParams(lp);

        view.findViewById(R.id.lay_save_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Saves first, then dismisses, so the dialog closes only after the write and the
               // media-store steps have run.
               saveImageToGallery(iv);
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     *  保存ImageView中的图片至本地路径
     */
    public void saveImageToGallery(ImageView image) {

        // 首先保存图片
        image.setDrawingCacheEnabled(true);
        // Copies the drawing cache before turning the cache off, so the bitmap stays usable after
        // the cache is released.
        Bitmap bitmap = Bitmap.createBitmap(image.getDrawingCache());
        image.setDrawingCacheEnabled(false);

        // mkdirs creates any missing parent folders under external storage.
        File appDir = new File(Environment.getExternalStorageDirectory(), "ralsatix/previewImage/Saved");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // The name is a millisecond timestamp, so each save writes a new file unless two saves
        // fall in the same millisecond.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        // Write failures are only printed; the media-store insert, broadcast and toast below still
        // run.
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Copies the saved file into the media store, with fileName as its title.
            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + file.getAbsolutePath())));

        ToastUtils.show("已保存至 /ralsatix/previewImage/Saved");
    }


    class OnImageViewClickListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            // Any tap on the photo closes the whole viewer activity.
            mActivity.finish();
        }
    }

    class OnImageViewLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed, so nothing further happens here.
            return false;
        }
    }
}
