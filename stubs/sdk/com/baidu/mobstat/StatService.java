package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the Baidu statistics SDK: Maven Central serves com.baidu.mobstat:mtj-sdk
 * 4.0.7.6, but its classes fail bytecode verification on the host (Robolectric), so this
 * records nothing.
 */
public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
