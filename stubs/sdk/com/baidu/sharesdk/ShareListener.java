package com.baidu.sharesdk;

import android.os.Bundle;

/** Stand-in for the Baidu social share SDK's listener (see BaiduSocialShare). */
public interface ShareListener {
	void onAuthComplete(Bundle values);

	void onApiComplete(String response);

	void onError(BaiduShareException e);
}
