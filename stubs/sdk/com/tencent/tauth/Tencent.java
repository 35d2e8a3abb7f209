// Stand-in for the QQ SDK (not the real one): no QQ app is reached. Every share is answered as
// a user who cancels: the listener's onCancel() runs on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		cancel(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		cancel(listener);
	}

	public void releaseResource() {
		mHandler.removeCallbacksAndMessages(null);
	}

	private void cancel(final IUiListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}
}
