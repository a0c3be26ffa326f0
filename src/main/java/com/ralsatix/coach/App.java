package com.ralsatix.coach;

import android.app.Application;
import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cn.jpush.android.api.JPushInterface;

/**
 * Application object. Holds the process-wide instance and the WeChat api, and starts JPush.
 */
public class App extends Application {

    private static App instance;

    public IWXAPI api;

    public static App getInstance() {
        return instance;
    }

    /** Set once the context is attached: receivers, SPUtils and the DB utils read it while they are built. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        api = WXAPIFactory.createWXAPI(this, Constants.WE_CHAT_APP_ID, false);
        api.registerApp(Constants.WE_CHAT_APP_ID);

        JPushInterface.setDebugMode(Constants.isDebugMode());
        JPushInterface.init(this);
    }
}
