/*
 * Shows the updated wallet balance passed in the "wallet" extra, prefixed with ￥, with a close
 * button that just finishes the screen.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RechargeSuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_succeed);
		
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textView = (TextView)findViewById(R.id.textView_recharge_succeed_wallet);
		// The extra is set by RechargeActivity.succeed as the summed balance.
		textView.setText("￥" + getIntent().getStringExtra("wallet"));
	}
}
