/*
 * Adds a delivery address. Once the service binds, initView wires the back and save buttons and
 * fills the fields from an AddressInfo passed as the "data" extra. Save asks for all three fields
 * and a phone number that passes Utils.isPhoneNumberValid, then saveAddress posts the values to
 * "/Capi/myAddressAdd" while a loading dialog shows. A "0" status stores the response id and
 * returns the address with result code 1.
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

import cn.com.pelralor.bean.AddressInfo;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNodes;

public class EditAddressActivity extends Activity implements DataServiceConnection.IConnectedListener
{
	private WwjService mService;
	private DataServiceConnection mConnection;
	private LoadingDialog mLoadingDialog;
	/**
	 * Built before each request and given its id in the reply handler, so a second save replaces
	 * the earlier object.
	 */
	private AddressInfo mAddressInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
	}

	@Override
	public void onServiceConnected(Service service)
	{
		mService = (WwjService) service;
		// The views are wired only after binding, because saving reads the service's data context.
		initView(null);
	}

	private void initView(TreeNodes types)
	{
		// Created here, so the dialog exists before any save can run.
		mLoadingDialog = new LoadingDialog(this);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		findViewById(R.id.button_edit_address_save).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				EditText nameEdit = (EditText) findViewById(R.id.editText1);
				EditText addressEdit = (EditText) findViewById(R.id.editText2);
				EditText telEdit = (EditText) findViewById(R.id.editText3);
				String name = nameEdit.getText().toString();
				String address = addressEdit.getText().toString();
				String tel = telEdit.getText().toString();
				// Only exactly empty text is rejected; a field holding only spaces passes this
				// check.
				if ("".equals(name) || "".equals(address) || "".equals(tel))
				{
					Toast.makeText(EditAddressActivity.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (!Utils.isPhoneNumberValid(tel))
					{
						Toast.makeText(EditAddressActivity.this, "请填写正确手机号", Toast.LENGTH_SHORT).show();
					}
					else
					{
						saveAddress(name,address,tel);
					}
				}
			}
		});
		// The extra only fills in the form; saving still posts to the add command.
		AddressInfo info = (AddressInfo) getIntent().getSerializableExtra("data");
		if (info != null)
		{
			EditText nameEdit = (EditText) findViewById(R.id.editText1);
			EditText addressEdit = (EditText) findViewById(R.id.editText2);
			EditText telEdit = (EditText) findViewById(R.id.editText3);
			nameEdit.setText(info.name);
			addressEdit.setText(info.address);
			telEdit.setText(info.tel);
		}
	}

	

	/**
	 * The new AddressInfo takes the three inputs and a fixed second field. The request sends each
	 * value as a "key=value" parameter.
	 */
	private void saveAddress(String name,String address,String tel)
	{mAddressInfo = new AddressInfo(name,"先生",address,tel);
		DataWrap datawrap = new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(), "/Capi/myAddressAdd", "name="+name,"address="+address,"tel="+tel);
		datawrap.setOnMessageHandlerListener(new OnMessageHandlerListener()
		{
			
			@Override
			public void OnMessageHandler(Object sender, Message msg)
			{
				DataWrap datawrap = (DataWrap) msg.obj;
				// Replies for other commands skip straight to dismissing the dialog.
				if (datawrap.getCommandType().equals("/Capi/myAddressAdd"))
				{
					// A successful message whose status is not "0" shows nothing and keeps the
					// page open; any failed message shows the DataWrap error.
					if (msg.what == 1)
					{
						if ("0".equals(datawrap.getStatus()))
						{
							mAddressInfo.id = datawrap.getDataNodes().getTreeNode("response.id");
							Intent intent = new Intent();
							intent.putExtra("data", mAddressInfo);
							// The caller receives result code 1 with the AddressInfo, now holding
							// its server id, under "data".
							setResult(1, intent);
							EditAddressActivity.this.finish();
						}
					}
					else
					{
						Toast.makeText(EditAddressActivity.this, datawrap.getError(), Toast.LENGTH_SHORT).show();
					}
				}
				// Runs for every reply, so the dialog closes whether the save worked or not.
				mLoadingDialog.dismiss();
			}
		});
		datawrap.obtain();
		mLoadingDialog.show();
	}
	

	

	@Override
	protected void onDestroy()
	{
		unbindService(mConnection);
		super.onDestroy();
	}
}
