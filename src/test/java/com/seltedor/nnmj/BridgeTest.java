/*
 * Drives Bridge through Robolectric from the game's side, using Game to launch it and to read what
 * UnitySendMessage logged. The tests cover the permission request at start, messages held until
 * onInited, the channel, app links, network reachability and forceQuit. Each test launches its own
 * activities, and Bridge.getInstance() is expected to be the one just launched.
 */
package com.seltedor.nnmj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startPublishesBridgeAndAsksForMissingPermissions() {
		// setup() takes the activity through create, start and resume, so any permission request
		// made on resume is already recorded when get() returns.
		Bridge bridge = Game.launch(null).get();
		assertSame(bridge, Bridge.getInstance());
		// These are the five permissions of CheckPermissionsActivity in the same order;
		// assertArrayEquals fails on any other order.
		String[] needed = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		assertArrayEquals(needed, shadowOf(bridge).getLastRequestedPermission().requestedPermissions);

		// Once all five are granted, a second launch must ask for nothing, so its last requested
		// permission stays null.
		shadowOf(app).grantPermissions(needed);
		assertNull(shadowOf(Game.launch(null).get()).getLastRequestedPermission());
	}

	@Test
	public void messageWaitsUntilTheGameIsReady() {
		Bridge bridge = Game.launch(null).get();
		bridge.DebugLog(1, "hello");
		// Two seconds of main-looper time pass before onInited, and no OnDebugLog may arrive in
		// them: the message is held, not dropped.
		Game.wait(2000);
		assertTrue(Game.received("OnDebugLog").isEmpty());

		// After onInited the held message must arrive exactly once, because only() fails on none
		// or several.
		bridge.onInited();
		Game.wait(500);
		assertEquals("hello", Game.only("OnDebugLog").get("message").getAsString());
	}

	@Test
	public void channelIsTheManifestsValue() {
		assertEquals("official", Game.start().getChannel());
	}

	@Test
	public void appLinkIsSentOncePerLink() {
		ActivityController<Bridge> controller =
				Game.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nnmj://room/42")));
		controller.get().onInited();
		Game.wait(500);
		// Pausing and resuming runs onResume again with the same intent; the one-element list
		// shows that the link is not sent a second time.
		controller.pause().resume();
		Game.wait(500);
		assertEquals(Collections.singletonList("nnmj://room/42"), Game.received("OnLinkClicked"));
	}

	@Test
	public void internetReachability() {
		Bridge bridge = Game.start();

		Game.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// An RSSI of -50 dBm on Wi-Fi is expected to give 4/5 = 0.8.
		assertReachability("wifi", 4 / 5.0, bridge);

		// Android guards the network type with READ_PHONE_STATE and the cell list with
		// ACCESS_FINE_LOCATION, so both are granted before the mobile cases.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		Game.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build()));
		// One LTE cell with an RSRP of -90 dBm is expected to give 3/4 = 0.75.
		assertReachability("4g", 3 / 4.0, bridge);
		// With no cell list the type still comes from the network type, and the strength is
		// expected to be 1.0.
		shadowOf(tm).setAllCellInfo(null);
		assertReachability("4g", 1.0, bridge);

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertReachability("none", 1.0, bridge);
	}

	/**
	 * The strength is compared with a tolerance of 0, so Bridge's value must equal the fraction
	 * exactly.
	 */
	private static void assertReachability(String type, double signalStrength, Bridge bridge) {
		JsonObject o = JsonParser.parseString(bridge.getInternetReachability()).getAsJsonObject();
		assertEquals(type, o.get("type").getAsString());
		assertEquals(signalStrength, o.get("signalStrength").getAsDouble(), 0.0);
	}

	@Test
	public void forceQuitFinishesBridge() {
		Bridge bridge = Game.start();
		bridge.forceQuit();
		// isFinishing() turns true once finish() has been called on the activity.
		assertTrue(bridge.isFinishing());
	}
}
