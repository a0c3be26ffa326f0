/*
 * Downloads an APK on a worker thread and then opens it with the system package installer.
 * startDownLoad passes the URL in an intent extra. onStartCommand reads it and starts a thread
 * that runs downLoad, then installApk, then stops this start request by its id. A failure in
 * download or install is only printed, and the service still stops.
 */
package com.ralsatix.coach.tools.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version's APK and hands it to the system installer.
 */
public class UpdateVersionServices extends Service {

    private static final String EXTRA_APK_URL = "apk_url";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static void startDownLoad(Context context, String apkUrl) {
        Intent intent = new Intent(context, UpdateVersionServices.class);
        intent.putExtra(EXTRA_APK_URL, apkUrl);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String apkUrl = intent.getStringExtra(EXTRA_APK_URL);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    installApk(downLoad(apkUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // stopSelf with this id stops the service only if no later start arrived, so a
                // second download started meanwhile keeps it running.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed mid-download, the system does not restart the service, so that
        // download is simply dropped.
        return START_NOT_STICKY;
    }

    /**
     * Saves the APK in the app's folder on external storage, where the installer can read it.
     */
    private File downLoad(String apkUrl) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ralsatix/apk");
        dir.mkdirs();
        // Each download writes the same file name, and FileOutputStream truncates it, so only the
        // latest APK is kept.
        File apkFile = new File(dir, "coach.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        // Waits up to 15 s to connect and 30 s per read; a stalled server throws, and install is
        // skipped.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // HttpURLConnection throws here on HTTP error codes, so an error page is never saved as
        // the APK.
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(apkFile);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
        return apkFile;
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
        // Required because a Service, not an activity, starts the installer screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
