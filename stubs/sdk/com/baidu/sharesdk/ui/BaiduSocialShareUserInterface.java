package com.baidu.sharesdk.ui;

import android.app.Activity;

import com.baidu.sharesdk.ShareContent;
import com.baidu.sharesdk.ShareListener;

/**
 * Stand-in for the Baidu social share SDK's share menu, a share service that no registry
 * serves: it shows no menu and reports the share as done.
 */
public class BaiduSocialShareUserInterface {
	public void showShareMenu(Activity activity, ShareContent content, String theme, ShareListener listener) {
		listener.onApiComplete("");
	}
}
