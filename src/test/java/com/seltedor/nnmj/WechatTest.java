/*
 * Exercises WeChat login and payment without the app itself. installWechat registers a package
 * with the name, signature and metadata that the SDK looks for. answer sends a response back into
 * an entry activity as WeChat would. The tests cover login with and without WeChat, a login that
 * never gets an answer, a paid order and three payment errors. Each is checked through the
 * OnWechatAuthorized or OnPayed messages.
 */
package com.seltedor.nnmj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltedor.nnmj.wxapi.WXEntryActivity;
import com.seltedor.nnmj.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Plays WeChat: installs it as the SDK expects to find it, and answers as it does. */
@RunWith(RobolectricTestRunner.class)
public class WechatTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void installWechat(int openSdkVersion) throws Exception {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// The signature is read by reflection from the SDK's own constant, so the installed
		// package matches whatever value the SDK compares against.
		wechat.signatures = new Signature[] {
				new Signature((String) ReflectionHelpers.getStaticField(
						Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")) };
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = wechat.packageName;
		wechat.applicationInfo.metaData = new Bundle();
		// The SDK reads the supported API level from this metadata; the tests give
		// PAY_SUPPORTED_SDK_INT to allow payment, or one less to make pay refuse.
		wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
		wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "Pay");
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	/** The request that the app sent to WeChat. */
	private Intent sentToWechat() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		return intent;
	}

	/**
	 * Turns the response into a bundle and lets MMessageActV2.send build the launch intent for the
	 * given entry activity. The started intent is then taken back and created with setup(), so
	 * onCreate hands it to handleIntent.
	 */
	private void answer(Class<? extends Activity> entry, BaseResp resp) {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = entry.getName();
		args.bundle = bundle;
		args.content = "weixin://sendresp";
		MMessageActV2.send(app, args);
		Intent intent = shadowOf(app).getNextStartedActivity();
		intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		Robolectric.buildActivity(entry, intent).setup();
	}

	@Test
	public void loginWithoutWechat() {
		Game.start().authorizeWechat();
		// With no WeChat package installed, the login is expected to be answered at once with code
		// -100.
		assertEquals(-100, Game.only("OnWechatAuthorized").get("code").getAsInt());
	}

	@Test
	public void loginGetsWechatsAnswer() throws Exception {
		installWechat(Build.PAY_SUPPORTED_SDK_INT);
		Game.start().authorizeWechat();
		// sentToWechat checks that the request went to WeChat's package and takes it off the queue
		// of started activities.
		sentToWechat();

		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = "auth-code";
		// WXEntryActivity.onResp turns a SendAuth.Resp into onWechatAuthorized, and its code field
		// is expected back as authorization.
		answer(WXEntryActivity.class, resp);
		JsonObject o = Game.only("OnWechatAuthorized");
		assertEquals(0, o.get("code").getAsInt());
		assertEquals("auth-code", o.get("authorization").getAsString());
	}

	@Test
	public void loginWithNoAnswerIsCancelledOnce() throws Exception {
		installWechat(Build.PAY_SUPPORTED_SDK_INT);
		ActivityController<Bridge> controller = Game.launch(null);
		controller.get().onInited();
		controller.get().authorizeWechat();
		// Two pause/resume cycles pass with no answer. The first is expected to report a cancel,
		// -2, and the second must not repeat it, since only() demands exactly one message.
		controller.pause().resume().pause().resume();
		assertEquals(-2, Game.only("OnWechatAuthorized").get("code").getAsInt());
	}

	@Test
	public void payGetsWechatsAnswer() throws Exception {
		installWechat(Build.PAY_SUPPORTED_SDK_INT);
		Game.start().pay("wechat", "{\"partnerid\":\"p1\",\"prepayid\":\"wx-prepay-1\",\"package\":\"Sign=WXPay\","
				+ "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}");
		// The prepay id from the order's JSON is expected in the intent extra that the SDK sends
		// to WeChat.
		assertEquals("wx-prepay-1", sentToWechat().getStringExtra("_wxapi_payreq_prepayid"));

		PayResp resp = new PayResp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.prepayId = "wx-prepay-1";
		// WXPayEntryActivity inherits WXEntryActivity's handling, so the PayResp becomes
		// onPayed("wechat", ...) with the prepay id as result.
		answer(WXPayEntryActivity.class, resp);
		JsonObject o = Game.only("OnPayed");
		assertEquals(0, o.get("code").getAsInt());
		assertEquals("wx-prepay-1", o.get("result").getAsString());
	}

	@Test
	public void payErrors() throws Exception {
		// One level below PAY_SUPPORTED_SDK_INT makes the installed WeChat too old to pay.
		installWechat(Build.PAY_SUPPORTED_SDK_INT - 1);
		Bridge bridge = Game.start();
		shadowOf(app).clearNextStartedActivities();
		// Empty JSON, an unknown channel and a too-old WeChat each give code -4, in this order,
		// with the error texts listed below.
		bridge.pay("wechat", "");
		bridge.pay("unionpay", "{}");
		bridge.pay("wechat", "{\"prepayid\":\"wx-prepay-1\"}");
		String[] errors = { "deserialize json error.", "unionpay is not supported.", "wechat is too old to support pay." };
		List<String> payed = Game.received("OnPayed");
		assertEquals(errors.length, payed.size());
		for (int i = 0; i < errors.length; i++) {
			JsonObject o = JsonParser.parseString(payed.get(i)).getAsJsonObject();
			assertEquals(-4, o.get("code").getAsInt());
			assertEquals(errors[i], o.get("error").getAsString());
		}
		// None of the three failed payments may start an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
