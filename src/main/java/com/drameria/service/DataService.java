/*
 * Base Android service whose binder comes from an overridable factory and hands clients this
 * service object. Cache events reach the service through an inner listener that forwards each call
 * to a protected hook. Subclasses override those hooks to decide whether a cache update is
 * handled. The wrap context field stays null unless a subclass assigns it.
 */
package com.drameria.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.drameria.data.DataWrap;
import com.drameria.service.context.DataWrapContext;

public abstract class DataService extends Service {
	protected DataWrapContext mDataWrapContext;
	protected Binder mBinder;
	protected DataWrap.ICacheUpdateListener mCacheUpdateImp = new CacheUpdateImp();
	
	protected Binder createBinder() {
		return new DataBinder(this);
	}
	
	public DataWrapContext getDataWrapContext() {
		return mDataWrapContext;
	}
	
	public DataWrap.ICacheUpdateListener  getCacheUpdateListener() {
		return mCacheUpdateImp;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Built here so that onBind, which Android calls after onCreate, returns the same binder
		// to every client.
		mBinder = createBinder();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The default reports that no update was made; cacheUpdate calls on the listener return
	 * whatever this gives.
	 */
	protected boolean doCacheUpdate(DataWrap sender) {
		return false;
	}
	
	protected void doCanCached(DataWrap sender) {
		
	}

	public class CacheUpdateImp implements DataWrap.ICacheUpdateListener {

		@Override
		public boolean cacheUpdate(DataWrap sender) {
			return doCacheUpdate(sender);
		}

		@Override
		public void canCached(DataWrap sender) {
			doCanCached(sender);
		}
	}
}
