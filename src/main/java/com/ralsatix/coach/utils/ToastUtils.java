package com.ralsatix.coach.utils;

import android.widget.Toast;

import com.ralsatix.coach.App;

/**
 * Short toasts on the application context. A new toast replaces the one showing.
 */
public class ToastUtils {

    private static Toast mToast;

    public static void show(String msg) {
        cancel();
        mToast = Toast.makeText(App.getInstance(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void show(int resId) {
        show(App.getInstance().getString(resId));
    }

    public static void cancel() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
