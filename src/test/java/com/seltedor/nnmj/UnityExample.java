package com.seltedor.nnmj;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android launches Bridge, then the game does its part and prints what it receives.
 * Run it with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() {
		// A phone on Wi-Fi: Robolectric's default network has no type name.
		Game.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Bridge bridge = Game.launch(launch).get();

		bridge.onInited();
		System.out.println("getChannel(): " + bridge.getChannel());
		System.out.println("getInternetReachability(): " + bridge.getInternetReachability());
		bridge.DebugLog(0, "Hello from the game");
		ShadowLooper.idleMainLooper();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("UnitySendMessage: " + item.msg);
		}
	}
}
