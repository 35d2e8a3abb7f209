/*
 * Installs an UncaughtException instance as the default handler for uncaught exceptions in threads
 * without their own.
 */
package cn.com.pelralor;

import android.app.Application;

import cn.com.pelralor.exception.UncaughtException;

public class MainApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtException());
	}
}
