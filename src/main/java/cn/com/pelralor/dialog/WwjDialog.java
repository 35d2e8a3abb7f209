/*
 * Shows a two-button message dialog whose buttons call optional listeners and then close it.
 * onCreate inflates the layout and applies the constructor's width with a fixed height. It then
 * looks up the text view and both buttons, routing their clicks to doClick1 and doClick2. The
 * setters for the message and button texts write to views found in onCreate. They therefore work
 * only after the dialog has been created, for example after show().
 */
package cn.com.pelralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.com.pelralor.R;

import com.drameria.utils.DPI;

public class WwjDialog extends Dialog {

	private Context mContext;

	private View mView;

	private View.OnClickListener mOnButton1Click;

	private View.OnClickListener mOnButton2Click;

	public void setOnButton1Click(View.OnClickListener aValue) {
		this.mOnButton1Click = aValue;
	}

	public void setOnButton2Click(View.OnClickListener aValue) {
		this.mOnButton2Click = aValue;
	}

	public WwjDialog(Context context) {
		super(context);
		this.mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
		this.mContext = context;
	}

	public WwjDialog(Context context, int theme, int width) {
		super(context, theme);
		this.mWidth = width;
		this.mContext = context;
	}

	private TextView mTextView;

	private Button mButton1;

	private Button mButton2;

	private int mWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView = View.inflate(mContext, R.layout.wwjdialoglayout, null);
		setContentView(mView);

		Window window = this.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = mWidth;
		// The height does not follow the content; it is whatever DPI.dip2px returns for 200 in
		// this dialog's context.
		wl.height = DPI.dip2px(mContext, 200.0F);
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);

		mTextView = (TextView) mView.findViewById(R.id.dialog_text);
		mButton1 = (Button) mView.findViewById(R.id.dialog_button_confirm);
		mButton2 = (Button) mView.findViewById(R.id.dialog_button_cancel);

		mButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClick1();
			}
		});

		mButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClick2();
			}
		});
	}

	public void setMessage(String aValue) {
		this.mTextView.setText(aValue);
	}

	public void setButton1Text(String aValue) {
		this.mButton1.setText(aValue);
	}

	public void setButton2Text(String aValue) {
		this.mButton2.setText(aValue);
	}

	/**
	 * The listener runs first and receives the button as its view. The dialog is then dismissed
	 * whether or not a listener is set. doClick2 does the same for the second button.
	 */
	private void doClick1() {
		if (mOnButton1Click != null) {
			mOnButton1Click.onClick(this.mButton1);
		}
		this.dismiss();
	}

	private void doClick2() {
		if (mOnButton2Click != null) {
			mOnButton2Click.onClick(this.mButton2);
		}
		this.dismiss();
	}
}
