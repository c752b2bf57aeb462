/*
 * Checks sharing through the ACTION_SEND chooser that OnekeyShare starts. It covers the subject
 * and text of a URL share and the stream URI of an image share. It also checks the OnShared code:
 * 0 on success, and -3 with the path in the error for a missing image.
 */
package com.seltedor.nnmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** What the share sheet that was started would share. */
	private Intent shared() {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareUrl() {
		Game.start().shareUrl("Join my table", "Room 42", "https://example.com/room/42", null);
		Intent send = shared();
		assertEquals("Join my table", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Text and URL are joined by one newline; the null fourth argument adds no third line.
		assertEquals("Room 42\nhttps://example.com/room/42", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(0, Game.only("OnShared").get("code").getAsInt());
	}

	@Test
	public void shareImageFile() throws Exception {
		// The file must exist, because OnekeyShare.show reports an error for a path that is not a
		// file.
		File image = File.createTempFile("shot", ".png", app.getCacheDir());
		Game.start().shareImage(image.getPath());
		assertEquals(Uri.fromFile(image), shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		assertEquals(0, Game.only("OnShared").get("code").getAsInt());
	}

	@Test
	public void shareMissingImageIsAnError() {
		Bridge bridge = Game.start();
		// This clears activities started before the share, so the null at the end shows that the
		// failed share started none.
		shadowOf(app).clearNextStartedActivities();
		bridge.shareImage("/no/such/shot.png");
		JsonObject o = Game.only("OnShared");
		assertEquals(-3, o.get("code").getAsInt());
		assertTrue(o.get("error").getAsString().contains("/no/such/shot.png"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
