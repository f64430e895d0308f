/*
 * Provides one shared location helper around the Baidu location client. Each getInstance call
 * replaces the stored context. registerLocationClient starts a fresh client that stops itself
 * after the first result and broadcasts the city.
 */
package com.dornevel.unity.jz;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 定位
 */
public class LocationManager {

	private static LocationManager m_instance;
	private Context m_context;

	public static LocationManager getInstance(Context context) {
		if (m_instance == null)
			m_instance = new LocationManager();
		// Overwritten on every call, so registerLocationClient uses whichever context was passed
		// last.
		m_instance.m_context = context;
		return m_instance;
	}

	/**
	 * 百度定位一次，定位到的城市以广播 com.dornevel.app.jz.getcity（extra city）发出
	 */
	public void registerLocationClient() {
		// Copied into a final local so the listener keeps this context even if a later getInstance
		// replaces the field.
		final Context context = m_context;
		final LocationClient client = new LocationClient(context);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopping on the first callback makes this a single fix. A null location still
				// sends the broadcast, with a null city.
				client.stop();
				Intent it = new Intent("com.dornevel.app.jz.getcity");
				it.putExtra("city", location == null ? null : location.getCity());
				context.sendBroadcast(it);
			}
		});
		client.start();
	}
}
