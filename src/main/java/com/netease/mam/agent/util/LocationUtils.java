/*
 * Tracks the device position through the platform network location provider when the agent config
 * enables it. It formats the position either as coordinates or as a country, region and city
 * string. init must run first, because it registers an update listener and sets the flag both
 * getters check; removeLocationListener undoes the registration.
 */
package com.netease.mam.agent.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.netease.mam.agent.AgentConfig;

import java.util.List;

public class LocationUtils {

    private static LocationManager locationManager;
    private static LocationListener locationListener = null;
    private static boolean locationEnable = false;

    public static void init(Context context, AgentConfig config) {
        if (!config.isLocationEnable()) {
            return;
        }

        // Failures to get the service or to register are swallowed and the flag is set anyway, so
        // the getters still run and fall back to null through their own exception handling.
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            addLocationListener(config.getLocationMinTime(), config.getLocationMinDistance());
        } catch (Exception e) {
        }

        locationEnable = true;
    }

    private static boolean addLocationListener(long minTime, float minDistance) {

        // Registers only when the network provider is enabled. The listener's callbacks do
        // nothing; readings are pulled with getLastKnownLocation instead. minTime is in
        // milliseconds and minDistance in meters, as the platform defines them.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            locationListener = new LocationListener() {

                //当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发

                @Override
                public void onLocationChanged(Location location) {

                }

                //Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                //Provider被enable时触发此函数，比如GPS被打开

                @Override
                public void onProviderEnabled(String provider) {

                }

                //Provider被disable时触发此函数，比如GPS被关闭

                @Override
                public void onProviderDisabled(String provider) {

                }

            };

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);

            return true;
        } else {
            return false;
        }
    }

    public static void removeLocationListener() {
        try {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
        } catch (Exception e) {
        }
    }

    public static String getLastKnownLocation() {
        if (!locationEnable) {
            return null;
        }
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                return null;
            }

            // Formats the position as latitude,longitude, for example 30.5,114.3.
            return (location.getLatitude() + "," + location.getLongitude());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getLocation(Context context) {
        if (!locationEnable) {
            return null;
        }
        
        try {

            // A null last location makes the coordinate call throw, and the catch turns that into
            // null. Only the first geocoder match is used, joined as country|admin area|locality,
            // and a missing part appears as the text null.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            Geocoder gc = new Geocoder(context);
            List<Address> resultAddressList = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (resultAddressList != null && resultAddressList.size() > 0) {
                return (resultAddressList.get(0).getCountryName() + "|" + resultAddressList.get(0).getAdminArea() + "|" + resultAddressList.get(0).getLocality());
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
