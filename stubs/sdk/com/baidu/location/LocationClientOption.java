// Stand-in for the Baidu location SDK (not the real one): the options of a LocationClient. The
// app only asks for high accuracy; the coordinate type is not converted (see LocationClient).
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean mOpenGps;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}
}
