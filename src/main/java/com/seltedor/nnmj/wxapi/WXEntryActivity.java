package com.seltedor.nnmj.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.seltedor.nnmj.Bridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The activity that WeChat starts with its answer. It hands the answer to Bridge, as
 * OnWechatAuthorized for a login and as OnPayed for a payment, then closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bridge.getInstance().getWechatApi().handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			Bridge.getInstance().onWechatAuthorized(resp.errCode, resp.errStr, ((SendAuth.Resp) resp).code);
		} else if (resp instanceof PayResp) {
			Bridge.getInstance().onPayed("wechat", resp.errCode, resp.errStr, ((PayResp) resp).prepayId);
		}
	}
}
