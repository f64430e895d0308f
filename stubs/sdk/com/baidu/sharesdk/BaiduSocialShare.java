package com.baidu.sharesdk;

import android.content.Context;

import com.baidu.sharesdk.ui.BaiduSocialShareUserInterface;

/**
 * Stand-in for the Baidu social share SDK, a share service that no registry serves: the share
 * menu shares nothing and reports success (see BaiduSocialShareUserInterface).
 */
public class BaiduSocialShare {
	private static BaiduSocialShare s_instance;

	public static synchronized BaiduSocialShare getInstance(Context context, String apiKey) {
		if (s_instance == null)
			s_instance = new BaiduSocialShare();
		return s_instance;
	}

	public void supportWeixin(String appId) {
	}

	public BaiduSocialShareUserInterface getSocialShareUserInterfaceInstance() {
		return new BaiduSocialShareUserInterface();
	}
}
