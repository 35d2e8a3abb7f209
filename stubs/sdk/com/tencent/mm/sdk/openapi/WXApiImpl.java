// Stand-in for the WeChat SDK (not the real one): no WeChat app is reached. Every request is
// answered as a user who cancels: the app's wxapi.WXPayEntryActivity (pay) or
// wxapi.WXEntryActivity (sign-in, share) is started with a cancelled response, which
// handleIntent hands to the app's handler.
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
	private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_ERRSTR = "_wxapi_baseresp_errstr";
	private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	private static final String KIND_AUTH = "auth";
	private static final String KIND_SHARE = "share";
	private static final String KIND_PAY = "pay";

	private Context mContext;

	WXApiImpl(Context context) {
		mContext = context;
	}

	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public void unregisterApp() {
	}

	@Override
	public boolean sendReq(BaseReq req) {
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
		intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
		intent.putExtra(EXTRA_ERRSTR, "用户取消");
		intent.putExtra(EXTRA_TRANSACTION, req.transaction);
		mContext.startActivity(intent);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		String kind = intent == null ? null : intent.getStringExtra(EXTRA_KIND);
		if (kind == null) {
			return false;
		}
		BaseResp resp;
		if (KIND_AUTH.equals(kind)) {
			resp = new SendAuth.Resp();
		} else if (KIND_PAY.equals(kind)) {
			resp = new PayResp();
		} else {
			resp = new SendMessageToWX.Resp();
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
		resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		handler.onResp(resp);
		return true;
	}
}
