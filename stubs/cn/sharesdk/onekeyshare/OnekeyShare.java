// Stand-in for ShareSDK's OnekeyShare: it keeps what is to be shared and hands it to Android's own
// share sheet (an ACTION_SEND chooser), then reports the result to the callback.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class OnekeyShare {
	private String _title;
	private String _text;
	private String _url;
	private String _imagePath;
	private String _imageUrl;
	private PlatformActionListener _callback;

	public void setTitle(String title) {
		_title = title;
	}
	public void setText(String text) {
		_text = text;
	}
	public void setUrl(String url) {
		_url = url;
	}
	public void setImagePath(String imagePath) {
		_imagePath = imagePath;
	}
	public void setImageUrl(String imageUrl) {
		_imageUrl = imageUrl;
	}
	public void setCallback(PlatformActionListener callback) {
		_callback = callback;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (_imagePath != null) {
			File image = new File(_imagePath);
			if (!image.isFile()) {
				_callback.onError(null, 0, new FileNotFoundException(_imagePath));
				return;
			}
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		}
		if (_title != null) send.putExtra(Intent.EXTRA_SUBJECT, _title);
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { _text, _url, _imageUrl }) {
			if (!TextUtils.isEmpty(part)) text.append(text.length() > 0 ? "\n" : "").append(part);
		}
		if (text.length() > 0) send.putExtra(Intent.EXTRA_TEXT, text.toString());

		Intent chooser = Intent.createChooser(send, _title);
		context.startActivity(chooser);
		// This stub reports onComplete as soon as the chooser starts, with a null platform and
		// action 0, whereas ShareSDK reports after the chosen platform has shared.
		_callback.onComplete(null, 0, new HashMap<String, Object>());
	}
}
