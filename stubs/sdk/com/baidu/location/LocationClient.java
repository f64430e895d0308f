package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK, a device service that no registry serves. start()
 * reports to each registered listener, on the main thread, the city that the Java system
 * property "baidu.location.city" gives (default "北京").
 */
public class LocationClient {
	private final List<BDLocationListener> m_listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		m_listeners.add(listener);
	}

	public void start() {
		final BDLocation location = new BDLocation(System.getProperty("baidu.location.city", "北京"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(m_listeners))
					listener.onReceiveLocation(location);
			}
		});
	}

	public void stop() {
	}
}
