/*
 * Shows a full-width sheet at the bottom of the screen with four share buttons and a cancel
 * button. Each share button stamps a number from 1 to 4 into its own tag, passes itself to the
 * single registered listener, and then closes the dialog.
 */
package cn.com.pelralor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.com.pelralor.R;

public class ShareDialog extends Dialog {
	private View.OnClickListener mOnClickListener;
	public ShareDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_share);
		
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setBackgroundDrawableResource(R.color.color9);
        // BOTTOM gravity with full width places the sheet along the lower edge of the screen.
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        
        //点击取消按钮
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
      //微信分享
        findViewById(R.id.dialog_share_wenxin).setOnClickListener(new View.OnClickListener() {//分享1
			
			@Override
			public void onClick(View v) {
				// The host tells the four targets apart by this tag value; the other buttons use
				// 2, 3 and 4.
				v.setTag(1);
				if(mOnClickListener!=null){
					mOnClickListener.onClick(v);
				}
				// The dialog closes after every share tap, even when no listener is set.
				dismiss();
			}
		});
        
        //朋友圈
        findViewById(R.id.dialog_share_friend).setOnClickListener(new View.OnClickListener() {//分享2
			
			@Override
			public void onClick(View v) {
				v.setTag(2);
				if(mOnClickListener!=null){
					mOnClickListener.onClick(v);
				}
				dismiss();
			}
		});
        
        //QQ空间
        findViewById(R.id.dialog_share_qzone).setOnClickListener(new View.OnClickListener() {//分享3
			
			@Override
			public void onClick(View v) {
				v.setTag(3);
				if(mOnClickListener!=null){
					mOnClickListener.onClick(v);
				}
				dismiss();
			}
		});
        //QQ好友
        findViewById(R.id.dialog_share_qq).setOnClickListener(new View.OnClickListener() {//分享4
			
			@Override
			public void onClick(View v) {
				v.setTag(4);
				if(mOnClickListener!=null){
					mOnClickListener.onClick(v);
				}
				dismiss();
			}
		});
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}
}
