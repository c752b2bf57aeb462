package com.seltedor.nnmj;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks on resume for the run-time permissions that Bridge's jobs need and that are not granted:
 * location for startLocation() and the cell info, phone state for the network type, storage for
 * the image of shareImage(). Once the player has answered, it asks no more.
 */
public class CheckPermissionsActivity extends UnityPlayerActivity {

	private static final String[] NEEDED_PERMISSIONS = {
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	private static final int PERMISSIONS_REQUEST_CODE = 0;

	private boolean _needCheck = true;

	@Override
	protected void onResume() {
		super.onResume();
		if (!_needCheck || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		List<String> missing = new ArrayList<String>();
		for (String permission : NEEDED_PERMISSIONS) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			requestPermissions(missing.toArray(new String[missing.size()]), PERMISSIONS_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			_needCheck = false;
		}
	}
}
