/*
 * Binder that carries its owning Service so clients in the same process can reach it.
 */
package com.drameria.service;

import android.app.Service;
import android.os.Binder;

public class DataBinder extends Binder {

	private Service mService;
	public DataBinder(Service aService) {
		this.mService = aService;
	}
	
	public Service getService() {
		return mService;
	}
}
