package com.baidu.android.pushservice;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * Stand-in for the Baidu push SDK, which no registry serves: there is no push service here,
 * so the activity notices and the tags do nothing. Pushes reach the app only as the broadcasts that
 * PushMessageReceiver handles.
 */
public class PushManager {
	public static void activityStarted(Activity activity) {
	}

	public static void activityStoped(Activity activity) {
	}

	public static void setTags(Context context, List<String> tags) {
	}
}
