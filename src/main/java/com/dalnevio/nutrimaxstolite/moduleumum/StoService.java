package com.dalnevio.nutrimaxstolite.moduleumum;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

/**
 * Started by HomeActivity on every create: registers MyLocationListener for GPS updates, so each
 * new position is logged with its address.
 */
public class StoService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new MyLocationListener(this, "GPS"));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
