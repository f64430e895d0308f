/*
 * Declares only the callback type through which a found city name is handed to a listener.
 */
package com.dornevel.unity.jz;

/**
 * 取得城市
 */
public class GetCity {

	public interface onGetCityListener {
		void getCityCallback(String city);
	}
}
