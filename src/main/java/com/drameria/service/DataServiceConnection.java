/*
 * Client side of a bind. On connection it takes the Service out of the returned DataBinder and
 * posts an empty message. The Handler then reports the service to the listener after the system
 * callback has returned.
 */
package com.drameria.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class DataServiceConnection implements ServiceConnection {

	private Service mService;
	private IConnectedListener mListener;
	/**
	 * With no Looper argument, the Handler binds to the looper of the thread that constructs this
	 * object, so that thread must have one.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			onConnected();
			return true;
		}
	});
	
	public DataServiceConnection(IConnectedListener aListener) {
		this.mListener = aListener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The service must return a DataBinder, as DataService.createBinder does by default, or
		// this cast throws.
		DataBinder binder = (DataBinder)service;
		this.mService = binder.getService();
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	private void onConnected() {
		if (mListener != null) {
			mListener.onServiceConnected(mService);
		}
	}
	
	public interface IConnectedListener {
		public void onServiceConnected(Service aService);
	}
}
