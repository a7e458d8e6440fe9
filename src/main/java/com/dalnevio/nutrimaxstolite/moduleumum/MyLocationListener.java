/*
 * Receives location updates and turns each fix into a text address using the Geocoder for the
 * device locale. It then passes the location, that address and the type string given to the
 * constructor to daemonGPS, which only logs them. The status and provider callbacks do nothing.
 */
package com.dalnevio.nutrimaxstolite.moduleumum;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MyLocationListener implements LocationListener {

    private String sType;
    private Context context;

    public MyLocationListener(Context c, String type) {
        context = c;
        sType = type;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stays null when geocoding finds no address or throws IOException; daemonGPS is called in
        // either case.
        String addressKu = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            // Asks for at most one result. Its address lines, from 0 through
            // getMaxAddressLineIndex, are joined with ", " and the postal code is added at the
            // end.
            List<Address> listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (null != listAddresses && listAddresses.size() > 0) {
                for (Integer i = 0; i <= listAddresses.get(0).getMaxAddressLineIndex(); i++) {
                    addressKu += listAddresses.get(0).getAddressLine(i) + ", ";
                }
                addressKu += " Postal Code :" + listAddresses.get(0).getPostalCode();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        daemonGPS(location, addressKu, sType);
    }

    public void daemonGPS(Location location, String addressKu, String type) {
        Log.e("DAEMON GPS", "daemonGPS: " + location.toString() + addressKu, null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
