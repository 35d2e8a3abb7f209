/*
 * Android Handler that passes each message it handles to the listener set through
 * setOnMessageHandlerListener, with itself as sender; exceptions from the listener are caught and
 * dropped.
 */
package com.drameria.data;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler {
	private OnMessageHandlerListener messageHandlerListener;
	public Object object;

	public void setOnMessageHandlerListener(OnMessageHandlerListener aValue) {
		messageHandlerListener = aValue;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			if (messageHandlerListener != null) {
				messageHandlerListener.OnMessageHandler(this, msg);
			}
		} catch (Exception e) {
		}
	}
}
