/*
 * Checks that startLocation leads to exactly one OnLocationUpdated and that stopLocation stops any
 * more, by feeding GPS fixes through Robolectric's LocationManager shadow. Fixes go in one per
 * simulated second. After each one, the main looper advances and every other live looper is idled,
 * so work posted on other threads runs too.
 */
package com.seltedor.nnmj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends a GPS fix each second of simulated time, and lets the SDK's own thread catch up. */
	private void gpsFixes(ShadowLocationManager gps, int seconds) {
		for (int i = 0; i < seconds; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(22.8170);
			fix.setLongitude(108.3665);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			// Each fix carries the clock's current time and elapsed-realtime, so no two fixes in a
			// row have the same time.
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			Bundle extras = new Bundle();
			extras.putInt("satellites", 8);
			fix.setExtras(extras);
			gps.simulateLocation(fix);
			Game.wait(1000);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
			}
		}
	}

	@Test
	public void startSendsFixesAndStopEndsThem() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Bridge bridge = Game.start();
		bridge.startLocation();
		// Fixes are fed one second at a time, for at most 120 seconds, until the first update
		// arrives; the loop stops at once, so only() can demand exactly one.
		for (int s = 0; s < 120 && Game.received("OnLocationUpdated").isEmpty(); s++) gpsFixes(gps, 1);
		JsonObject o = Game.only("OnLocationUpdated");
		assertEquals(0, o.get("errorCode").getAsInt());
		assertEquals(22.8170, o.get("latitude").getAsDouble(), 0.01);
		assertEquals(108.3665, o.get("longitude").getAsDouble(), 0.01);

		bridge.stopLocation();
		// The SDK's thread ends with its client: wait for that, so that no ending looper is idled.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// join(1000) waits at most one second for each thread.
			if (looper != Looper.getMainLooper()) looper.getThread().join(1000);
		}
		// Two more minutes of fixes after stopLocation must add nothing, so the count stays at the
		// single update from before.
		gpsFixes(gps, 120);
		assertEquals(1, Game.received("OnLocationUpdated").size());
	}
}
