package cn.com.pelralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.com.pelralor.R;

/**
 * A spinner shown while a request runs. The request id lets a caller tell whether a reply still
 * belongs to the request this dialog was shown for.
 */
public class LoadingDialog extends Dialog {
	private long mRequestId;

	public LoadingDialog(Context context) {
		super(context, R.style.loadingstyle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadinglayout2);
		setCanceledOnTouchOutside(false);
	}

	public void setRequestId(long aValue) {
		mRequestId = aValue;
	}

	public long getRequestId() {
		return mRequestId;
	}
}
