/*
 * Replaces the device's Baidu push tags with the single city stored in Appdata, so pushes sent to
 * that city's tag reach it.
 */
package com.dornevel.unity.jz;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;
import com.dornevel.appData.jz.Appdata;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * 城市变更后，以所选城市作为百度推送的标签
	 */
	public static void initTag(Context context) {
		List<String> tags = new ArrayList<String>();
		tags.add(Appdata.getInstance().getCity());
		PushManager.setTags(context, tags);
	}
}
