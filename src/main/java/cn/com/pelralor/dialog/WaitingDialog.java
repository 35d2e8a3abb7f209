/*
 * Shows the waiting layout and closes itself 10 seconds after being created.
 */
package cn.com.pelralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.pelralor.R;

public class WaitingDialog extends Dialog{

    public WaitingDialog(Context context, int theme, int effect)
    {
        super(context, theme);
    }

    public WaitingDialog(Context context)
    {
        super(context);
    }

    private Handler mHandler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.waitinglayout);

        // 10秒后自动关闭
        mHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				dismiss();
				return false;
			}
        });

        // A single empty message delayed by 10000 ms triggers the dismiss above.
        mHandler.sendEmptyMessageDelayed(0, 10000);

    }
}
