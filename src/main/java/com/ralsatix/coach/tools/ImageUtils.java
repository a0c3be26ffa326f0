package com.ralsatix.coach.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Image loading through Glide.
 */
public class ImageUtils {

    public interface OnLoadImageListener {
        void onSuccess(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource);

        void onError(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource);
    }

    public static void loadImage(Context context, String url, ImageView imageView, int defaultImageID) {
        loadImage(context, url, imageView, defaultImageID, false, null);
    }

    /**
     * defaultImageID shows while loading and on failure; 0 means none. needFadeIn cross-fades the
     * loaded image in; without it the image replaces the placeholder at once. listener may be null.
     */
    public static void loadImage(Context context, String url, ImageView imageView, int defaultImageID,
                                 boolean needFadeIn, OnLoadImageListener listener) {
        DrawableRequestBuilder<String> request = Glide.with(context).load(url)
                .placeholder(defaultImageID)
                .error(defaultImageID);
        request = needFadeIn ? request.crossFade() : request.dontAnimate();
        if (listener != null) {
            request = request.listener(toRequestListener(listener));
        }
        request.into(imageView);
    }

    /**
     * Loads the image into Glide's caches without a view; the listener gets the result.
     */
    public static void preloadImage(Context context, String url, OnLoadImageListener listener) {
        Glide.with(context).load(url).listener(toRequestListener(listener)).preload();
    }

    /**
     * Draws the drawable into a new bitmap, which the caller owns.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static RequestListener<String, GlideDrawable> toRequestListener(final OnLoadImageListener listener) {
        return new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                listener.onError(e, model, target, isFirstResource);
                // false lets Glide go on and show the error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                listener.onSuccess(resource, model, target, isFromMemoryCache, isFirstResource);
                // false lets Glide go on and put the image into the target.
                return false;
            }
        };
    }
}
