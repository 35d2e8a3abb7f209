// Stand-in for the Baidu location SDK (not the real one): the options of a LocationClient.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	boolean mOpenGps;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setCoorType(String coorType) {
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}
}
