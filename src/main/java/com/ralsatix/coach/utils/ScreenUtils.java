/*
 * Static helpers that read display metrics and change windows and views: pixel sizes from the
 * given resources, hiding the keyboard, system bar flags, and a top-margin animation. Each call
 * works only on the context, activity, window or view passed in and keeps no state.
 */
package com.ralsatix.coach.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen sizes, units and window helpers.
 */
public class ScreenUtils {

    private static final long MARGIN_ANIMATION_DURATION = 800;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 1 dp at density 1.5 gives 1.5 + 0.5 =
        // 2.0, so 2 px rather than 1.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 0 when the system does not define the status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        // Looks up the framework dimen by name at run time; an id of 0 means it is not defined.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Hides the soft keyboard of the activity.
     */
    public static void closeEdit(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token is used; it belongs to the same window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideNavigationBar(Window window) {
        // Replaces every other system UI flag on the decor view; the navigation bar comes back on
        // the next user touch.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Animates the view's top margin from one value to another.
     */
    public static void performAnimate(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The parent must give the view MarginLayoutParams, or this cast throws on the
                // first frame.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.topMargin = (Integer) animation.getAnimatedValue();
                // Setting the params again requests a layout, so each frame's margin takes effect.
                view.setLayoutParams(params);
            }
        });
        animator.setDuration(MARGIN_ANIMATION_DURATION);
        animator.start();
    }

    /**
     * Gives the status bar a solid dark colour, so its white icons stay readable.
     */
    public static void setStatusBarColor(Activity activity) {
        // Window.setStatusBarColor exists from API 21 on; older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // A translucent status bar would ignore the colour, and the colour applies only while
            // the window draws system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }
}
