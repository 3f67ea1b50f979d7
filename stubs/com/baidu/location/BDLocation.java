// Stand-in for the Baidu location SDK (outside code): a located position's province and city.
package com.baidu.location;

public class BDLocation {
	private final String province;
	private final String city;

	public BDLocation(String province, String city) {
		this.province = province;
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	/** The address line: province and city. */
	public String getAddrStr() {
		return (province == null ? "" : province) + (city == null ? "" : city);
	}
}
