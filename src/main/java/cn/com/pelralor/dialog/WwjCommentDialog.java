/*
 * Shows a comment dialog where the user picks one of three ratings, types some text, and then
 * hands both to a listener. onCreate inflates the layout and sizes the window. It also wires the
 * close button, the confirm button and the three rating labels. The labels write mEvaluation and
 * recolour themselves, and doConfirm reads mEvaluation together with the text field's content. The
 * confirm callback can fire only after onCreate, since the button is wired there. The dialog stays
 * open after confirming; only the close button dismisses it.
 */
package cn.com.pelralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.pelralor.R;

public class WwjCommentDialog extends Dialog {

	private Context mContext;

	private View mView;

	public static interface OnConfirmListener {
		/**
		 * @param aKey 0 表示好评, 1 表示中评, 2表示差评
		 * @param aValue 评论信息.
		 */
		void onConfirm(int aKey, String aValue);
	}

	private OnConfirmListener mOnConfirmListener;

	/**
	 * Starts at -1, but onCreate sets it to 0 before any button is wired, so the listener only
	 * ever receives 0, 1 or 2.
	 */
	private int mEvaluation = -1;

	public void setOnConfirmListener(OnConfirmListener aValue) {
		mOnConfirmListener = aValue;
	}

	public WwjCommentDialog(Context context) {
		super(context);
		this.mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
		this.mContext = context;
	}

	/**
	 * The width passed here is applied to the window in onCreate, and the dialog style is
	 * R.style.MyDialog.
	 */
	public WwjCommentDialog(Context context, int theme, int width) {
		super(context, R.style.MyDialog);
		this.mWidth = width;
		this.mContext = context;
	}

	private Button mConfirmButton;

	private TextView mTextView1, mTextView2, mTextView3;

	private int mWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mView = View.inflate(mContext, R.layout.wwjdialoglayout_comment, null);
		setContentView(mView);

		Window window = this.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// mWidth comes from the three-argument constructor. With the one-argument constructor it is
		// WRAP_CONTENT.
		wl.width = mWidth;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);

		mView.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		mConfirmButton = (Button) mView
				.findViewById(R.id.dialog_button_comment_confirm);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doConfirm();
			}
		});
		
		mTextView1 = (TextView) mView.findViewById(R.id.dialog_text_comment_good);
		mTextView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each label's click selects its rating, paints itself in the highlight colour and
				// turns the other two grey, so exactly one label stands out at a time.
				mEvaluation = 0;
				mTextView1.setTextColor(0xFFFF6633);
				mTextView2.setTextColor(Color.GRAY);
				mTextView3.setTextColor(Color.GRAY);
			}
		});
		
		mTextView2 = (TextView) mView.findViewById(R.id.dialog_text_comment_middle);
		mTextView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEvaluation = 1;
				mTextView2.setTextColor(0xFFFF6633);
				mTextView1.setTextColor(Color.GRAY);
				mTextView3.setTextColor(Color.GRAY);
			}
		});
		
		mTextView3 = (TextView) mView.findViewById(R.id.dialog_text_comment_bad);
		mTextView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEvaluation = 2;
				mTextView3.setTextColor(0xFFFF6633);
				mTextView1.setTextColor(Color.GRAY);
				mTextView2.setTextColor(Color.GRAY);
			}
		});

		// Good is preselected, with the same colours a click on the first label would set.
		mEvaluation = 0;
		mTextView1.setTextColor(0xFFFF6633);
		mTextView2.setTextColor(Color.GRAY);
		mTextView3.setTextColor(Color.GRAY);
	}

	/**
	 * Does nothing without a listener. The text is read from the field at click time, so an empty
	 * field reaches the listener as an empty string.
	 */
	private void doConfirm() {
		if (mOnConfirmListener != null) {
			EditText et = (EditText) mView.findViewById(R.id.dialog_comment_content);
			mOnConfirmListener.onConfirm(this.mEvaluation, et.getText().toString());
		}
	}
	
}
