/*
 * Corrects the system clock from location fixes delivered by the passive provider, which only
 * passes on fixes that other apps request. A fix is checked at most once per 120 s of uptime, and
 * a gap of at least 300 ms between the fix time and system time is applied through setTime, with a
 * toast once it reaches one second.
 */
package com.pellezo.ledefy;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;

public class GpsTracker implements LocationListener {
	private CX _cx;
	private long _fixTime = 0;
	public void Register(CX cx) {
		_cx = cx;
		LocationManager m = (LocationManager) cx.get().getSystemService(Context.LOCATION_SERVICE);
		LocationProvider p = m.getProvider(LocationManager.PASSIVE_PROVIDER);
		if (p != null)
			m.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 120 * 60 * 1000, 0, this);
	}

	public void UnRegister(CX cx) {
		LocationManager m = (LocationManager) cx.get().getSystemService(Context.LOCATION_SERVICE);
		LocationProvider p = m.getProvider(LocationManager.PASSIVE_PROVIDER);
		if (p != null)
			m.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		long uptime = SystemClock.uptimeMillis();
		if (uptime - _fixTime < 120 * 1000) {
			return;
		}
		// The 120 s window restarts even when the offset then proves too small to apply.
		_fixTime = uptime;
		long fixGpsTime = location.getTime();
		long sysTime = System.currentTimeMillis();
		long offset = fixGpsTime - sysTime;
		if (Math.abs(offset) < 300) {
			return;
		}
		setTime(_cx.get(), offset);
		if (Math.abs(offset) >= 1000) {
			StringBuilder b = new StringBuilder();
			b.append("Sync Time: ");
			// Example: an offset of -1500 ms shows Sync Time: -1.500, and 2045 ms shows 2.045
			// after the zero padding.
			b.append(offset / 1000);
			b.append(".");
			String ms = Long.toString(Math.abs(offset) % 1000);
			while (ms.length() < 3) {
				ms = "0" + ms;
			}
			b.append(ms);
			Toast.makeText(_cx.get(), b.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Asks RootManager for permission on /dev/alarm when it is not writable, then shifts the clock
     * by offset from a fresh reading of the current time; returns false on failure and toasts
     * exceptions.
     */
    public static boolean setTime(Context context, long offset) {
        try {
            File file = new File("/dev/alarm");
            if (!file.canWrite()) {
                if (!RootManager.initPermissions(context, "/dev/alarm")) {
                    return false;
                }
            }
    		long oldValue = System.currentTimeMillis();
    		long v = oldValue + offset;
    		SystemClock.setCurrentTimeMillis(v);
    		return true;
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), 4000).show();
        }
        return false;
    }    

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
