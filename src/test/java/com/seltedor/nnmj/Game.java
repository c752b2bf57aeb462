package com.seltedor.nnmj;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The game's side in the tests: starts Bridge as Android does and reads what Unity received. */
final class Game {
	static ActivityController<Bridge> launch(Intent intent) {
		return Robolectric.buildActivity(Bridge.class, intent).setup();
	}

	/** Launches Bridge and tells it that the game is ready, as the game's scripts do. */
	static Bridge start() {
		Bridge bridge = launch(null).get();
		bridge.onInited();
		return bridge;
	}

	/** Makes the active network one of the given type, named as Android names it. */
	static void connect(int type, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	static void wait(int milliseconds) {
		ShadowLooper.idleMainLooper(milliseconds, MILLISECONDS);
	}

	/** The messages that UnitySendMessage gave to the receiver on the game object Bridge. */
	static List<String> received(String receiver) {
		List<String> messages = new ArrayList<String>();
		String prefix = "Bridge." + receiver + " ";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
		}
		return messages;
	}

	/** The one message that the receiver got, as JSON; fails when it got none or more. */
	static JsonObject only(String receiver) {
		List<String> messages = received(receiver);
		if (messages.size() != 1) throw new AssertionError(receiver + " received " + messages);
		return JsonParser.parseString(messages.get(0)).getAsJsonObject();
	}
}
