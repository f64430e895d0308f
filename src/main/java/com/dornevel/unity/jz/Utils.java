package com.dornevel.unity.jz;

import android.content.Context;

public class Utils {

	public static void initTag(Context context) {
	}
}
