package com.baidu.location;

/** Stand-in for the Baidu location SDK's result (see LocationClient): only the city. */
public class BDLocation {
	private final String m_city;

	BDLocation(String city) {
		m_city = city;
	}

	public String getCity() {
		return m_city;
	}
}
