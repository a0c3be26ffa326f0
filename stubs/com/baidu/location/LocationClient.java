// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient. While started, it takes the
// device's fix from Android's LocationManager (last known GPS/network location, else a single update
// request) and the city from Geocoder, and hands a BDLocation to the listeners on the main thread every
// scan span. No fix or no city name gives TypeServerError, as the SDK reports when it can't place the device.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;
    private volatile Location updatedFix;
    private volatile boolean updateRequested;
    private int starts; // counts starts, so a scan of an earlier start delivers nothing

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        starts++;
        mainHandler.post(scan);
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(scan);
    }

    /** Runs on the main thread; the lookup (geocoding may go to the network) runs on a worker. */
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            final int thisRun = starts;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final BDLocation location = locate();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!started || thisRun != starts) return;
                            for (BDLocationListener l : listeners) l.onReceiveLocation(location);
                            if (started && thisRun == starts && option.scanSpan >= 1000) {
                                mainHandler.postDelayed(scan, option.scanSpan);
                            }
                        }
                    });
                }
            }, "LocationClient").start();
        }
    };

    private BDLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = updatedFix;
        for (String provider : PROVIDERS) {
            try {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) fix = last;
            } catch (RuntimeException e) { // no permission or no such provider
            }
        }
        if (fix == null) {
            if (!updateRequested) requestUpdate(lm);
            return new BDLocation(BDLocation.TypeServerError, null);
        }
        String city = null;
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address a = addresses.get(0);
                city = a.getLocality() != null ? a.getLocality()
                        : a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
            }
        } catch (Exception e) { // no geocoder service or no network
        }
        if (city == null || city.isEmpty()) return new BDLocation(BDLocation.TypeServerError, null);
        boolean gps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
        return new BDLocation(gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, city);
    }

    /** Asks each enabled provider for one fix; it is used by the next scan. */
    private void requestUpdate(LocationManager lm) {
        LocationListener once = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updatedFix = location;
                updateRequested = false;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        for (String provider : PROVIDERS) {
            try {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestSingleUpdate(provider, once, Looper.getMainLooper());
                    updateRequested = true;
                }
            } catch (RuntimeException e) { // no permission or no such provider
            }
        }
    }
}
