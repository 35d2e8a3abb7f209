/*
 * Runs the community page and its location lookup. onCreate binds to and starts WwjService. When
 * the service connects, onServiceConnected seeds the service's data context with a system location
 * fix and then adds a CommunityFragment. The location button does nothing until the service is
 * bound; after that it shows a waiting dialog and asks a Baidu LocationClient for a fix. A GPS or
 * network fix writes the coordinates, stops the client, broadcasts status 1 and leaves the page.
 * onDestroy unbinds, removes the system updates and stops the client.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.dialog.WaitingDialog;
import cn.com.pelralor.fragments.CommunityFragment;
import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.service.WwjService;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.drameria.service.DataServiceConnection;

public class CommunityActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener
{
	/**
	 * Stays null until onServiceConnected runs, so the location button and every location listener
	 * depend on the binding having finished first.
	 */
	private WwjService mService;
	private DataServiceConnection mConnection;
	private DataWrapFragment mFragment;
	/**
	 * This title view starts hidden and is handed to the fragment, which may show it; a click on
	 * it opens CityActivity.
	 */
	private TextView mButton;
	private LocationManager mLocationManager;
	/**
	 * Set only when no cached fix existed, so onDestroy uses a non-null value to know there are
	 * system updates to remove.
	 */
	private LocationListener mUpdatesListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// No saved fragment is restored: the page needs the service's data context, so
		// onServiceConnected adds it anew.
		super.onCreate(null);
		setContentView(R.layout.communitylayout);
		mButton = (TextView) findViewById(R.id.title);
		mButton.setVisibility(View.GONE);
		mButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				doClick();
			}
		});
		findViewById(R.id.title_btn_location).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Nothing until the service is bound: the dialog's width and the fix use its context.
				if (mService == null)
				{
					return;
				}
				if (mWaitingDialog == null)
				{
					// The dialog is built once and reused, at seven eighths of the screen width: a
					// 1080 px screen gives 3.5 * 1080 / 4 = 945 px.
					int width = (int) (3.5 * mService.getDataWrapContext().getScreenWidth() / 4);
					mWaitingDialog = new WaitingDialog(CommunityActivity.this, R.style.MyDialog,
                            width);
				}
				mWaitingDialog.show();
				// The first click creates and starts the client. Later clicks reuse the running
				// client through requestLocation, because stopLoc nulls it only after a good fix.
				if (mLocationClient == null)
				{
					initLocation();
					mLocationClient.start();
				}
				else
				{
					mLocationClient.requestLocation();
				}
			}
		});
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Starting the service as well as binding it keeps it running after onDestroy unbinds.
		startService(intent);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	private void doClick()
	{
		Intent intent = new Intent(this, CityActivity.class);
		startActivity(intent);
	}

	@Override
	public void onServiceConnected(Service service)
	{
		mService = (WwjService) service;
		// The manager is fetched only on the first connection. The network provider is preferred
		// over GPS, and if neither is enabled no coordinates are set here.
		if (mLocationManager == null)
		{
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				getLocation(LocationManager.NETWORK_PROVIDER);// 通过网络定位信息
			} else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				getLocation(LocationManager.GPS_PROVIDER);// 通过GPS定位信息
			}
		}
		// A new fragment is added each time the connection callback runs, after the location step
		// has filled the data context.
		mFragment = new CommunityFragment();
		((CommunityFragment) mFragment).setButton(mButton);
		mFragment.setDataWrapContext(mService.getDataWrapContext());
		getSupportFragmentManager().beginTransaction().add(R.id.frame, mFragment).commit();
	}

	private void getLocation(String provider)
	{
		// A cached fix is written at once. Otherwise a listener asks for updates every 1000 ms
		// with a 0 m minimum distance, and each update overwrites the coordinates as strings.
		Location location = mLocationManager.getLastKnownLocation(provider);
		// 获取当前的地理位置信息
		if (location != null)
		{
			mService.getDataWrapContext().setLatitude(String.valueOf(location.getLatitude()));
			mService.getDataWrapContext().setLongitude(String.valueOf(location.getLongitude()));

		} else
		{mUpdatesListener = new LocationListener()
		{

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			@Override
			public void onProviderEnabled(String provider)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}

			@Override
			public void onLocationChanged(Location location)
			{
				mService.getDataWrapContext().setLatitude(String.valueOf(location.getLatitude()));
				mService.getDataWrapContext().setLongitude(String.valueOf(location.getLongitude()));
			}
		};
		mLocationManager.requestLocationUpdates(provider, 1000, 0, mUpdatesListener);
		}
	}

	@Override
	protected void onDestroy()
	{
		unbindService(mConnection);
		// The updates asked for when no fix was cached stop with the screen.
		if (mUpdatesListener != null)
		{
			mLocationManager.removeUpdates(mUpdatesListener);
		}
		stopLoc();
		super.onDestroy();
	}
	
	/**
	 * Null until the first location click, and set back to null by stopLoc.
	 */
	private LocationClient mLocationClient = null;
	private WaitingDialog mWaitingDialog;
	private void initLocation()
	{
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(mLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setOpenGps(true);// 设置是否使用gps
		mLocationClient.setLocOption(option);
	}
	private BDLocationListener mLocationListener = new BDLocationListener()
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{mWaitingDialog.dismiss();
			// Only GPS and network fix types count as success. Any other type leaves the page open
			// with a toast, and the client stays ready for another click.
			if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation)
			{
				mService.getDataWrapContext().setLatitude(location.getLatitude()+"");
				mService.getDataWrapContext().setLongitude(location.getLongitude()+"");
				stopLoc();
				Intent intent = new Intent();
				intent.setAction("android.intent.action.CallReceiver");
				intent.putExtra("status", 1);
				sendBroadcast(intent);
				// When the page was opened with "from" set to "main", finishing returns there; any
				// other caller gets MainActivity started first.
				if (!"main".equals(getIntent().getStringExtra("from"))) {
					startActivity(new Intent(CommunityActivity.this, MainActivity.class));
				}
				finish();
			}
			else {
				Toast.makeText(CommunityActivity.this, "定位失败，请重试！", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * A second call does nothing, because the client is nulled after it is unregistered and
	 * stopped.
	 */
	private void stopLoc() {
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
			mLocationClient.stop();
			mLocationClient = null;
		}
	}

}
