// Stand-in for the WeChat SDK (not the real one): no WeChat app is reached. Every request is
// answered as a user who cancels: the app's wxapi.WXPayEntryActivity (pay) or
// wxapi.WXEntryActivity (sign-in, share) is started with the kind of request, and
// handleIntent hands the app's handler a cancelled response of that kind.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class WXApiImpl implements IWXAPI {

	private static final String EXTRA_KIND = "_wxapi_command_kind";

	private static final String KIND_AUTH = "auth";
	private static final String KIND_SHARE = "share";
	private static final String KIND_PAY = "pay";

	private Context mContext;

	WXApiImpl(Context context) {
		mContext = context;
	}

	@Override
	public void registerApp(String appId) {
	}

	@Override
	public void unregisterApp() {
	}

	@Override
	public void sendReq(BaseReq req) {
		String kind;
		String entry;
		if (req instanceof PayReq) {
			kind = KIND_PAY;
			entry = ".wxapi.WXPayEntryActivity";
		} else if (req instanceof SendAuth.Req) {
			kind = KIND_AUTH;
			entry = ".wxapi.WXEntryActivity";
		} else {
			kind = KIND_SHARE;
			entry = ".wxapi.WXEntryActivity";
		}
		String packageName = mContext.getPackageName();
		Intent intent = new Intent();
		intent.setClassName(packageName, packageName + entry);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_KIND, kind);
		mContext.startActivity(intent);
	}

	@Override
	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		String kind = intent.getStringExtra(EXTRA_KIND);
		if (kind == null) {
			return;
		}
		BaseResp resp;
		if (KIND_AUTH.equals(kind)) {
			resp = new SendAuth.Resp();
		} else if (KIND_PAY.equals(kind)) {
			resp = new PayResp();
		} else {
			resp = new SendMessageToWX.Resp();
		}
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		handler.onResp(resp);
	}
}
