/*
 * Puts the placeholder and the bitmap into a two-layer TransitionDrawable, sets it on the view,
 * then starts a 300 ms fade from the first layer to the second.
 */
package com.ralsatix.coach.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Shows a bitmap in an ImageView by cross-fading it in over the placeholder.
 */
public class TransitionFadeInDrawable {

    private static final int FADE_MILLIS = 300;

    public static void setImageBitmap(ImageView imageView, Bitmap bitmap, Drawable placeholder) {
        // Without a placeholder the bitmap fades in from nothing.
        Drawable from = placeholder != null ? placeholder : new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{from,
                new BitmapDrawable(imageView.getResources(), bitmap)});
        // With cross-fade the first layer fades out too instead of staying drawn beneath the
        // bitmap.
        drawable.setCrossFadeEnabled(true);
        imageView.setImageDrawable(drawable);
        drawable.startTransition(FADE_MILLIS);
    }
}
