/*
 * Exposes device, sharing, location and payment services to a Unity game from its Android
 * activity, and reports results back as JSON strings sent to the Unity object named "Bridge". Game
 * code calls public methods on the instance from getInstance. Asynchronous outcomes from the
 * WeChat SDK, ShareSDK and the AMap location client are packed into maps, serialized with Gson and
 * delivered through sendMessage. Messages are held and retried every 500 ms until onInited is
 * called, so the game must call it once it can receive them. Flags keep each pending WeChat
 * authorization or payment from being reported more than once.
 */
package com.seltedor.nnmj;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Bridge extends CheckPermissionsActivity {
	
	/**
	 * Set in onCreate, so getInstance returns null until the activity has been created.
	 */
	private static Bridge _instance;
	public static Bridge getInstance() {
		return _instance;
	}
	
	/**
	 * Milliseconds between continuous location updates: 60 * 1000 is one minute.
	 */
	private static final long LOCATE_INTERVAL = 60 * 1000;
	private static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";

	private Handler _handler;
	private Gson _gson;
	/**
	 * Built from a TypeToken so Gson parses payment JSON into a Map<String, Object>.
	 */
	private Type _deserializeType;
	/**
	 * False until onInited is called; while false, sendMessage keeps deferring every message.
	 */
	private boolean _inited;
	/**
	 * Last reported link, compared by reference so resuming with the same intent does not report
	 * it again.
	 */
	private Uri _appLink;
	
	public IWXAPI _wechatApi;  
	/**
	 * True from authorizeWechat until onWechatAuthorized reports; a report with no pending request
	 * is dropped.
	 */
	private boolean _wechatAuthorizing;
	/**
	 * Same role for WeChat payments, between pay and onPayed.
	 */
	private boolean _wechatPaying;
	
	/**
	 * Non-null only between startLocation and stopLocation; while set, startLocation does nothing.
	 */
	private AMapLocationClient _locator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		_handler = new Handler();
		_gson = new Gson();
		_deserializeType = new TypeToken<Map<String, Object>>(){}.getType();
		
		_wechatApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
		
		ShareSDK.initSDK(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		onAppLinkClicked();
		// A WeChat authorization or payment still flagged on return is reported as code -2; if its
		// result already came, the flag is false and these calls return at once.
		onWechatAuthorized(-2, null, null);
		onPayed("wechat", -2, null, null);
	}
	
	@Override
	protected void onDestroy() {
		// The location client holds this activity and keeps locating until it is released.
		stopLocation();
		super.onDestroy();
	}

	/**
	 * type is passed to the game unchanged; getInternetReachability uses 2 for its warning.
	 */
	public void DebugLog(int type, String message) {
		HashMap<String, Object> o = new HashMap<String, Object>();
		o.put("type", type);
		o.put("message", message);
		sendMessage("OnDebugLog", o);
	}
	/**
	 * After this, sendMessage delivers directly, and deferred messages go through on their next
	 * retry.
	 */
	public void onInited() {
		_inited = true;
	}
	public void forceQuit() {
		// finishAffinity closes this activity and those below it in the task that share its
		// affinity.
		finishAffinity();
	}
	/**
	 * Returns the "channel" meta-data string from the manifest, or "none" when the package lookup
	 * fails.
	 */
	public String getChannel() {
		String channel = "none";
		try  
		{     
		  ApplicationInfo appInfo = getPackageManager()
		            .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); 
		  channel = appInfo.metaData.getString("channel");
		} catch (PackageManager.NameNotFoundException e) {
		}
		return channel;
	}
	private void onAppLinkClicked() {
		Uri uri = this.getIntent().getData();
		if (uri == null) return;
		if (uri == _appLink) return;
		// A Uri whose string form is empty is also ignored.
		if (TextUtils.isEmpty(uri.toString())) return;
		
		_appLink = uri;
		sendMessage("OnLinkClicked", uri.toString());
	}
	
	/// wechat
	public IWXAPI getWechatApi() {
		return _wechatApi;
	}
	// authorize
	public void authorizeWechat() {
		// Set before the install check so the -100 report passes the guard in onWechatAuthorized.
		_wechatAuthorizing = true;
		if (!_wechatApi.isWXAppInstalled()) {
			onWechatAuthorized(-100, null, null);
		} else {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "none";
			_wechatApi.sendReq(req);
		}
	}
	/**
	 * Clears the flag before sending, so only the first report per request reaches the game; -100
	 * means the app is missing and -2 comes from onResume.
	 */
	public void onWechatAuthorized(int code, String error, String authorization) {
		if (!_wechatAuthorizing) return;
		
		_wechatAuthorizing = false;
		HashMap<String, Object> o = new HashMap<String, Object>();
		o.put("code", code);
		o.put("error", error);
		o.put("authorization", authorization);
		sendMessage("OnWechatAuthorized", o);
	}
	
	// share
	public void shareImage(String imagePath) {
		// All three share methods differ only in the fields they set and go through share.
		OnekeyShare oks = new OnekeyShare();
		oks.setImagePath(imagePath);
		share(oks);
	}
	public void shareImageUrl(String imageUrl) {
		OnekeyShare oks = new OnekeyShare();
		oks.setImageUrl(imageUrl);
		share(oks);
	}
	public void shareUrl(String title, String content, String link, String imageUrl) {
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle(title);
		oks.setText(content);
		oks.setUrl(link);
		oks.setImageUrl(imageUrl);
		share(oks);
	}
	private void share(OnekeyShare oks) {
		// Outcomes map to codes 0 done, -3 error with its message and -2 cancelled; no pending
		// flag, so every callback is reported.
		oks.setCallback(new PlatformActionListener(){
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
				onShared(0, null);
			}
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				onShared(-3, throwable.getLocalizedMessage());
			}
			@Override
			public void onCancel(Platform platform, int action) {
				onShared(-2, null);
			}
		});
		oks.show(this);
	}
	private void onShared(int code, String error) {
		HashMap<String, Object> o = new HashMap<String, Object>();
		o.put("code", code);
		o.put("error", error);
		sendMessage("OnShared", o);
	}
	
	/// location
	public void startLocation() {
		if (_locator != null) return;
		
		AMapLocationClientOption option = new AMapLocationClientOption();
		// Continuous high-accuracy mode every LOCATE_INTERVAL, 30 s network timeout, address
		// lookup, Wi-Fi scan and cache on, GPS not preferred, sensors off.
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		option.setGpsFirst(false);
		option.setHttpTimeOut(30 * 1000);
		option.setInterval(LOCATE_INTERVAL);
		option.setNeedAddress(true);
		option.setOnceLocation(false);
		option.setOnceLocationLatest(false);
		// A static setter, so the protocol is set at class level rather than on this option
		// object.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
		option.setSensorEnable(false);
		option.setWifiScan(true);
		option.setLocationCacheEnable(true);
		_locator = new AMapLocationClient(UnityPlayer.currentActivity);
		_locator.setLocationOption(option);
		_locator.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				if (location == null) return;
				
		        HashMap<String, Object> o = new HashMap<String, Object>();
		        o.put("errorCode", location.getErrorCode());
		        // Code 0 means a fix, so coordinates, motion and address fields are sent; any
		        // other code sends only the error text and detail, always alongside errorCode.
		        if (location.getErrorCode() == 0) {
		        	o.put("latitude", location.getLatitude());
		        	o.put("longitude", location.getLongitude());
		        	o.put("altitude", location.getAltitude());
		        	o.put("accuracy", location.getAccuracy());
		        	o.put("speed", location.getSpeed());
		        	o.put("bearing", location.getBearing());
		        	o.put("buildingId", location.getBuildingId());
		        	o.put("floor", location.getFloor());
		    		o.put("address", location.getAddress());
		    		o.put("country", location.getCountry());
		    		o.put("province", location.getProvince());
		    		o.put("city", location.getCity());
		    		o.put("district", location.getDistrict());
		    		o.put("street", location.getStreet());
		    		o.put("streetNumber", location.getStreetNum());
		    		o.put("cityCode", location.getCityCode());
		    		o.put("adCode", location.getAdCode());
		    		o.put("poi", location.getPoiName());
		    		o.put("aoi", location.getAoiName());
		    	} else {
		    	    o.put("errorInfo", location.getErrorInfo());
		    	    o.put("locationDetail", location.getLocationDetail());
		    	}
		        sendMessage("OnLocationUpdated", o);
			}
		});
		_locator.startLocation();
	}
	public void stopLocation() {
		if (_locator != null) {
			// Releases the client and clears the field so a later startLocation builds a fresh
			// one.
			_locator.onDestroy();
			_locator = null;
		}
	}
	
	/// payment
	public void pay(String type, String parameter) {
		// parameter is JSON whose fields partnerid, prepayid, package, noncestr, timestamp and
		// sign are read as strings.
		Map<String, Object> o = deserialize(parameter);
		if (o == null) {
			// Set for wechat so the report passes the guard in onPayed.
			if (type.equals("wechat")) _wechatPaying = true;
			onPayed(type, -4, "deserialize json error.", null);
			return;
		}
		
		if (type.equals("wechat")) {
			// Set before the checks so each early failure below passes the guard in onPayed.
			_wechatPaying = true;
			if (!_wechatApi.isWXAppInstalled()) {
				onPayed(type, -100, null, null);
			} else if (_wechatApi.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
				onPayed(type, -4, "wechat is too old to support pay.", null);
			} else {
				PayReq req = new PayReq();
				req.appId = WECHAT_APP_ID;
				req.partnerId = (String) o.get("partnerid");
				req.prepayId = (String) o.get("prepayid");
				req.packageValue = (String) o.get("package");
				req.nonceStr = (String) o.get("noncestr");
				req.timeStamp = (String) o.get("timestamp");
				req.sign = (String) o.get("sign");
				_wechatApi.sendReq(req);
			}
		} else if (type.equals("alipay")) {
		} else {
			// Other types are reported directly; e.g. pay("card", "{}") sends code -4 with "card
			// is not supported.".
			onPayed(type, -4, String.format("%s is not supported.", type), null);
		}
	}
	public void onPayed(String type, int code, String error, String result) {
		// Only WeChat is guarded: a report with no pending payment is dropped, and the first one
		// clears the flag.
		if (type.equals("wechat")) {
			if (!_wechatPaying) return;
			_wechatPaying = false;
		} else if (type.equals("alipay")) {
		}
		
		// type is not sent; the game sees only code, error and result.
		HashMap<String, Object> o = new HashMap<String, Object>();
		o.put("code", code);
		o.put("error", error);
		o.put("result", result);
		sendMessage("OnPayed", o);
	}
	
	/// device
	public String getInternetReachability() {
		// Kept when no network is connected: "none" with strength 1.0.
		String type = "none";
		double signalStrength = 1.0;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			String typeName = ni.getTypeName();
			if (typeName.equals("WIFI")) {
				type = "wifi";
				WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = manager.getConnectionInfo();
				// Five levels give 0..4, so strength runs 0.0..0.8; level 3 gives 0.6.
				int level = WifiManager.calculateSignalLevel(info.getRssi(), 5);
				signalStrength = level / 5.0;
			} else if (typeName.equals("MOBILE")) {
				TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = manager.getNetworkType();
				switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_GPRS : 
				case TelephonyManager.NETWORK_TYPE_EDGE :
				case TelephonyManager.NETWORK_TYPE_CDMA :
				case TelephonyManager.NETWORK_TYPE_1xRTT :
				case TelephonyManager.NETWORK_TYPE_IDEN :
					type = "2g"; 
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS : 
				case TelephonyManager.NETWORK_TYPE_EVDO_0 :
				case TelephonyManager.NETWORK_TYPE_HSDPA :
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSPA :
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSUPA :
					type = "3g";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE :
					type = "4g";
					break;
				default : type = "unknown";
				}
				// Cell info needs API 17; when it is unavailable or empty, strength stays 1.0.
				List<CellInfo> cellInfos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? manager.getAllCellInfo() : null;
				if (cellInfos != null && cellInfos.size() > 0) {
					// Used for an unmatched CellInfo type, giving strength 1.0 after the warning.
					int level = 4;
					CellInfo cellInfo = cellInfos.get(0);
					if (cellInfo instanceof CellInfoGsm) {
						level = ((CellInfoGsm) cellInfo).getCellSignalStrength().getLevel();
					} else if (cellInfo instanceof CellInfoCdma) {
						level = ((CellInfoCdma) cellInfo).getCellSignalStrength().getLevel();
					} else if (cellInfo instanceof CellInfoLte) {
						level = ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
					} else if (cellInfo instanceof CellInfoWcdma && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						level = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getLevel();
					} else {
						DebugLog(2, "Signal strength is not supported with this CellInfo.");
					}
					// getLevel runs 0..4, so level 2 gives 0.5.
					signalStrength = level / 4.0;
				}
			}
		}
		HashMap<String, Object> o = new HashMap<String, Object>();
		o.put("type", type);
		o.put("signalStrength", signalStrength);
		// Returned synchronously as JSON with keys type and signalStrength, unlike the other
		// results, which go through sendMessage.
		return serialize(o);
	}
	
	/// internal message methods
	private void sendMessage(final String receiver, HashMap<String, Object> o) {
		sendMessage(receiver, serialize(o));
	}
	private void sendMessage(final String receiver, final String message) {
		// Each retry re-checks the flag, so a message queued at startup arrives within about 500
		// ms after onInited.
		if (!_inited) {
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendMessage(receiver, message);
				}
			}, 500);
		} else {
			// Calls the method named receiver on the Unity object "Bridge" with the JSON string.
			UnityPlayer.UnitySendMessage("Bridge", receiver, message);
		}
	}
	
	/// internal serialize methods
	private String serialize(HashMap<String, Object> o) {
		return _gson.toJson(o);
	}
	private Map<String, Object> deserialize(String data) {
		// Null or empty input gives null, which pay reports as -4.
		return _gson.fromJson(data, _deserializeType);
	}
}
