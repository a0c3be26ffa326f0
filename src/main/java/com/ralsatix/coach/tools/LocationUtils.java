/*
 * Wraps a Baidu LocationClient as a process-wide instance that fetches a location fix and hands it
 * to one listener. getInstance builds it with the App context, and the constructor creates the
 * client with the default options: high accuracy, bd09ll coordinates, a 2000 ms scan span, and
 * address, description and POI data wanted. start registers the receiver and starts the client.
 * When a usable fix arrives, the receiver stops the client before passing the location on, so
 * another start is needed for the next fix. start and stop are serialized on objLock.
 */
package com.ralsatix.coach.tools;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralsatix.coach.App;

public class LocationUtils {
    private OnLocationListener mOnLocationLister;
    private LocationClient mClient;
    private static LocationUtils instance;
    private LocationClientOption mOption, DIYoption;
    private Object objLock = new Object();
    private LocationListener mReceiveLocation;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls build a single
     * client.
     */
    public synchronized static LocationUtils getInstance() {
        if (instance == null) {
            instance = new LocationUtils(App.getInstance());
        }
        return instance;
    }

    public LocationUtils(Context locationContext) {
        synchronized (objLock) {
            if (mClient == null) {
                mReceiveLocation = new LocationListener();
                mClient = new LocationClient(locationContext);// 声明LocationClient类
                // Options are applied once here; getDefaultLocationClientOption caches them in
                // mOption, so later calls return that same object.
                mClient.setLocOption(getDefaultLocationClientOption());
            }
        }
    }

    // 设置相关参数
    public LocationClientOption getDefaultLocationClientOption() {
        if (mOption == null) {
            mOption = new LocationClientOption();
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
            mOption.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
            mOption.setScanSpan(2000);// 设置发起定位请求的间隔时间为2000ms
            mOption.setIsNeedAddress(true);// 返回的定位结果包含地址信息
            mOption.setOpenGps(false);// 不打开GPS
            mOption.setLocationNotify(false);// 可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果
            mOption.setIsNeedLocationDescribe(true);// 可选，设置是否需要地址描述
            mOption.setIsNeedLocationPoiList(true);// 可选，设置是否需要POI结果
            mOption.setIgnoreKillProcess(false);// 可选，设置stop的时候是否忽略杀死定位进程
            mOption.setIsNeedLocationDescribe(true);// 可选，设置是否需要位置语义化结果
            mOption.SetIgnoreCacheException(false);// 可选，设置是否收集Crash信息
            mOption.setNeedDeviceDirect(false);// 可选，设置是否需要设备方向结果
        }
        return mOption;
    }

    /**
     * 注册监听函数并且启动服务
     */
    public void start() {
        synchronized (objLock) {
            // The isStarted check makes a repeated start do nothing, so the receiver is not
            // registered twice.
            if (mClient != null && !mClient.isStarted()) {
                mClient.registerLocationListener(mReceiveLocation);
                mClient.start();
            }
        }

    }

    /**
     * 取消百度定位
     */
    public void stop() {
        synchronized (objLock) {
            // Only a running client is unregistered and stopped, so calling stop twice is
            // harmless.
            if (mClient != null && mClient.isStarted()) {
                mClient.unRegisterLocationListener(mReceiveLocation);
                mClient.stop();
            }
        }
    }

    public void updateLocation() {
        // isStarted is read here without the lock; start checks it again under objLock.
        if (mClient != null && !mClient.isStarted()) {
            start();
        }
    }

    public class LocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Server-error results are ignored and the client keeps running, so the 2000 ms scan
            // span tries again until a usable fix arrives.
            if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                stop();
                if (mOnLocationLister != null) {
                    mOnLocationLister.onGetLocation(location);
                }
            }
        }
    }

    /**
     * Only one listener is held; a later call replaces it.
     */
    public void setMapListener(OnLocationListener onLocationListener) {
        mOnLocationLister = onLocationListener;
    }

    public interface OnLocationListener {
        void onGetLocation(BDLocation location);
    }
}
