// Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity that publishes itself as
// UnityPlayer.currentActivity, as the engine does. It draws nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
