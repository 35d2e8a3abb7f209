/*
 * Holds what a network and data layer needs: the server host, port and url set by callers, a
 * mobile proxy read from the preferred APN, and cache directories on external storage. It also
 * supplies device and client identity and a command factory. init reads the proxy and creates the
 * directories, so the proxy and directory getters return null until it has run. They also stay
 * null when WiFi is connected or storage is not mounted. buildCommand delegates to whatever
 * builder was given to setBuilder.
 */
package com.drameria.service.context;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.drameria.data.DataWrap;
import com.drameria.net.ApplicationContext;
import com.drameria.net.CmdRequest;
import com.drameria.net.NetInterfaceContext;

import java.io.File;

public class DataWrapContext implements ApplicationContext, NetInterfaceContext {

	private Context mContext;
	private String mCacheFileDir;
	private String mImageCacheFileDir;
	private String mStartPicFileDir;
	private String mSDCardRoot;
	private String mProxyHost = null;
	private String mProxyPort = null;
	private CommandBuilder mBuilder;
	/**
	 * Only stored and returned here; nothing in this class invokes it.
	 */
	private DataWrap.ICacheUpdateListener mCacheUpdateListener;
	private String mHost;
	private String mPort;
	private String mUrl;
	
	public DataWrapContext(Context aContext) {
		this.mContext = aContext;
	}
	public void setBuilder(CommandBuilder aBuilder) {
		this.mBuilder = aBuilder;
	}

	public void setOnCacheUpdateListener(DataWrap.ICacheUpdateListener aValue) {
		mCacheUpdateListener = aValue;
	}
	public DataWrap.ICacheUpdateListener getCacheUpdateListener() {
		return mCacheUpdateListener;
	}
	
	public void init() {
		// Proxy settings are looked up only while WiFi is not connected.
		if (!isWiFiActive()) {
			try {
				// Any exception here, including one from a null cursor, is swallowed and leaves
				// both proxy fields null; they also stay null when the query returns no row.
				Cursor c = mContext.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
				if(c.moveToNext()) {
					mProxyHost=c.getString(c.getColumnIndex("proxy"));
					mProxyPort=c.getString(c.getColumnIndex("port"));
				}
				c.close();
			} catch (Exception e) {
				
			}
		}

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// mkdir creates a single level, so the root is made first and the three subdirectories
			// directly inside it can then be created.
			mSDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wwj/";
			File fileSDCardRoot = new File(mSDCardRoot);
			if(!fileSDCardRoot.exists()){
				fileSDCardRoot.mkdir();
			}
			
			
			mCacheFileDir=mSDCardRoot+"cache/";
			
			File fileCacheDir = new File(mCacheFileDir);
			
			if(!fileCacheDir.exists()){
				fileCacheDir.mkdir();
			}
			
			mImageCacheFileDir=mSDCardRoot+"imagecache/";
			
			File fileImageCacheDir = new File(mImageCacheFileDir);
			
			if(!fileImageCacheDir.exists()){
				fileImageCacheDir.mkdir();
			}
			
			mStartPicFileDir=mSDCardRoot+"pic/";
			
			File fileStartPicDir = new File(mStartPicFileDir);
			
			if(!fileStartPicDir.exists()){
				fileStartPicDir.mkdir();
			}
		}
	}
	
	public boolean isWiFiActive() {
	    ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null) {
	        NetworkInfo[] infos = connectivity.getAllNetworkInfo();
	        if (infos != null) {
	            for (NetworkInfo ni : infos) {
	                // A network counts only when its type name is WIFI and it is connected; with
	                // no connectivity service or no such network the result is false.
	                if ((ni.getTypeName().equals("WIFI")) && ni.isConnected()) {
	                	return true;
	                }
	            }
	        }
	    }
	    
	    return false;
	}
	@Override
	public String getHost() {
		return mHost;
	}

	public void setHost(String aValue) {
		mHost = aValue;
	}
	@Override
	public String getPort() {
		return mPort;
	}
	
	public void setPort(String aValue) {
		mPort = aValue;
	}

	@Override
	public String getProxyHost() {
		return mProxyHost;
	}

	@Override
	public String getProxyPort() {
		return mProxyPort;
	}
	
	@Override
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String aValue) {
		mUrl = aValue;
	}

	@Override
	public CmdRequest buildCommand(String... params) {
		// Returns null until setBuilder has supplied a builder.
		return mBuilder != null ? mBuilder.CreateCommand(params) : null;
	}
	@Override
	public String getCacheFileDir() {
		return mCacheFileDir;
	}
	@Override
	public String getImageCacheFileDir() {
		return mImageCacheFileDir;
	}
	
	@Override
	public String getSDCardRoot() {
		return mSDCardRoot;
	}
	
	public String getStartPicFileDir() {
		return mStartPicFileDir;
	}
	@Override
	public String getGwUA() {
		// Returns null, as do the custom user agent and the protocol version below.
		return null;
	}

	@Override
	public String getCustomUA() {
		return null;
	}

	public String getVersion() {
		return "6.1";
	}

	@Override
	public String getClientVersion() {
		// A fixed prefix joined with the device model; for example, a model named X gives
		// WWJ_1_0#Android_2_3#480_800#X.
		return "WWJ_1_0#Android_2_3#480_800#"+Build.MODEL;
	}

	@Override
	public String getProtocolversion() {
		return null;
	}

	@Override
	public String getIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is read from TelephonyManager on every call.
		return telephonyManager.getDeviceId();
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public int getScreenWidth() {
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		// The width of the default display in pixels, read on every call.
		return wm.getDefaultDisplay().getWidth();
	}
}
