// Stand-in for ShareSDK's entry point: this replacement shares through Android's own share sheet,
// which needs no set-up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}
