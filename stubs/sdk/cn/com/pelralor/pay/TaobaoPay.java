// Stand-in for Alipay (not the real SDK): no Alipay app or server is reached. Every payment is
// answered, from a background thread, as a user who cancels: Message what=101 with obj
// "resultStatus={6001};memo={用户取消};result={}" goes to the handler.
package cn.com.pelralor.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class TaobaoPay {

	private static final int SDK_PAY_FLAG = 101;

	private Handler mHandler;

	public TaobaoPay(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public void pay(final String alipayParam) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = "resultStatus={6001};memo={用户取消};result={}";
				mHandler.sendMessage(msg);
			}
		}).start();
	}
}
