// Stand-in for the AMap location SDK (outside code): a located position with its province and city.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String province;
	private final String city;
	private final AMapException exception;

	public AMapLocation(String province, String city, int errorCode) {
		super("lbs");
		this.province = province;
		this.city = city;
		this.exception = new AMapException(errorCode);
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public AMapException getAMapException() {
		return exception;
	}

	public static class AMapException {
		private final int errorCode;

		AMapException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}
}
