// Stand-in for the Baidu statistics SDK (not the real one): records nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	private StatService() {
	}

	public static void onResume(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
	}
}
