// Stand-in for the Unity engine's UnityPlayer: it holds the running activity and, in place of the
// game, writes each message that the game object would receive as one log line tagged "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
