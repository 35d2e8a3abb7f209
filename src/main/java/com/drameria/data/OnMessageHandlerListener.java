/*
 * Callback that MessageHandler calls with itself and each Message it handles.
 */
package com.drameria.data;

import android.os.Message;

public interface OnMessageHandlerListener {
	void OnMessageHandler(Object sender, Message msg);
}
