/*
 * Sends user feedback. onCreate binds to and starts WwjService, and the activity itself handles
 * both the submit click and the request reply. A click checks that the content and contact fields
 * are filled, then posts them to "/AppApi/suggestion" through a DataWrap. A reply with what == 1
 * shows a success toast and closes the page; any other reply shows a failure toast.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.pelralor.service.WwjService;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;

public class FeedbackActivity extends Activity implements DataServiceConnection.IConnectedListener, OnMessageHandlerListener, View.OnClickListener {
	private DataServiceConnection mConnection;
	private WwjService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The activity is its own click listener, and onClick builds the request.
		findViewById(R.id.button_feedback).setOnClickListener(this);
	}

	@Override
	public void onServiceConnected(Service service) {
		// The service is only stored here. onClick reads its data context, so a submit before
		// binding has nothing to use.
		mService = (WwjService) service;
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {

		// Only what == 1 counts as success; every other value keeps the page open for a retry.
		if (msg.what == 1) {
			Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();

			finish();

		} else {
			Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onClick(View v) {
		EditText editText = (EditText) findViewById(R.id.editText_feedback_content);
		EditText edit_tel = (EditText) findViewById(R.id.editText_feedback_tel);
		// Content is checked before the contact field, so only the first empty field gets a toast.
		if (editText.getText().length() == 0) {
			Toast.makeText(this, "请输入您的意见", Toast.LENGTH_SHORT).show();
			return;
		} else if (edit_tel.getText().length() == 0) {
			Toast.makeText(this, "请输入您的联系电话或邮件地址", Toast.LENGTH_SHORT).show();
			return;
		}

		// Both fields are sent as "key=value" strings built from the raw text, with no trimming.
		DataWrap data = new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(),
				"/AppApi/suggestion", "content=" + editText.getText(), "tel=" + edit_tel.getText());
		data.setOnMessageHandlerListener(this);
		data.obtain();
	}
}
