/*
 * Static helpers for the app version, the device id and the update prompt. checkVersionUpdate
 * compares a server ItemUpdate with getVersionCode. When the update is newer, it shows a dialog on
 * the current activity that either starts the download service or records today's date under
 * cancel_update_app_version.
 */
package com.ralsatix.coach.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralsatix.coach.ActivitiesContainer;
import com.ralsatix.coach.entity.ItemUpdate;
import com.ralsatix.coach.tools.services.UpdateVersionServices;
import com.ralsatix.coach.utils.DialogUtils;
import com.ralsatix.coach.utils.ScreenUtils;
import com.ralsatix.coach.utils.TimeUtils;

public class VersionUtils {
    public static String getVersionName(Context ctx) {
        // Stays "0" if the package lookup throws.
        String version = "0";
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static int getVersionCode(Context ctx) {
        // Stays 0 if the lookup throws, so any server versionCode above 0 counts as newer.
        int version = 0;
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getMIEICode(Context ctx) {
        // getDeviceId needs the phone-state permission on Android.
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static void checkVersionUpdate(final ItemUpdate itemUpdate, final Context context) {
        // All three must hold: an update object, a non-empty download URL and a higher version
        // code, e.g. 12 against an installed 11.
        if (itemUpdate != null && !TextUtils.isEmpty(itemUpdate.appDownLoadUrl) && itemUpdate.versionCode > getVersionCode(context)) {
            // The dialog attaches to the activity ActivitiesContainer reports as current, while
            // the download is started with the passed context.
            Dialog updateDialog = DialogUtils.createHasConfirmAndCancelDialog(ActivitiesContainer.getInstance().getCurrentActivity(), "发现新版本", itemUpdate.updateInfo, "立即更新", "暂不更新", false, new DialogUtils.OnButtonClickListener() {
                @Override
                public void confirm() {
                    UpdateVersionServices.startDownLoad(context, itemUpdate.appDownLoadUrl);
                }

                @Override
                public void cancel() {
                    // The refusal is stored as a yyyy-MM-dd date string.
                    SPUtils.getInstance().putString("cancel_update_app_version", TimeUtils.getStringByFormat(System.currentTimeMillis(), "yyyy-MM-dd"));
                }
            });
            // With back-press cancelling turned off, the dialog closes only through one of its two
            // buttons.
            updateDialog.setCancelable(false);
            updateDialog.show();
        }
    }

    /**
     * 判断是否Flyme系统
     */
    public static boolean isFlyme(Activity activity) {
        // Flyme is judged only by Build.MANUFACTURER being exactly "Meizu"; when it is, the status
        // bar colour is set as a side effect.
        boolean isFlyme = "Meizu".equals(Build.MANUFACTURER);
        if (isFlyme) {
            ScreenUtils.setStatusBarColor(activity);
        }
        return isFlyme;
    }
}
