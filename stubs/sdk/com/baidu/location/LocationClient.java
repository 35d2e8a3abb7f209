// Stand-in for the Baidu location SDK (not the real one): hands on to Android's LocationManager.
// start() and requestLocation() each deliver one result to the listeners on the main looper: the
// last known fix of gps (when the options open it), then network, then passive, or a
// TypeCriteriaException result when there is none. Coordinates are the providers' own (WGS84).
package com.baidu.location;

import java.util.ArrayList;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		deliver();
	}

	/**
	 * Drops the results not yet delivered.
	 */
	public void stop() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void requestLocation() {
		deliver();
	}

	private void deliver() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = locate();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private BDLocation locate() {
		ArrayList<String> providers = new ArrayList<String>();
		if (mOption.mOpenGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.add(LocationManager.PASSIVE_PROVIDER);
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : providers) {
			Location location = null;
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
			} catch (IllegalArgumentException e) {
			}
			if (location != null) {
				int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
						? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
				return new BDLocation(type, location.getLatitude(), location.getLongitude());
			}
		}
		return new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE);
	}
}
