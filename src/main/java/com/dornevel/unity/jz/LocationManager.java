package com.dornevel.unity.jz;

import android.content.Context;

/**
 * 定位
 */
public class LocationManager {

	private static LocationManager m_instance;
	private Context m_context;

	public static LocationManager getInstance(Context context) {
		if (m_instance == null)
			m_instance = new LocationManager();
		m_instance.m_context = context;
		return m_instance;
	}

	public void registerLocationClient() {
	}
}
