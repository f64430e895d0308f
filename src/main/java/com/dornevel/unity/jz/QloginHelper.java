/*
 * Posts a share to the share/add_share API through the Tencent SDK. addShare builds a fixed
 * promotional comment and summary from the app name and passes them to addshare_normal, which
 * sends the request only when the session is valid and an open id exists.
 */
package com.dornevel.unity.jz;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.Tencent;
import com.dornevel.app.jz.R;

public final class QloginHelper {
	public interface QUserinfoCallback {
		void onData(String urlString);
	}

	public static final void addShare(Tencent mTencent, Activity activity,
			IRequestListener listener) {
		String comment = "新发现的手机软件，找兼职用的     ";
		String summary = "我正在使用#" + activity.getString(R.string.app_name)
				+ "手机应用#，上面每天都有更新兼职信息，而且做任务就有话费现金奖励哦，有需要的同学可以下载来围观下拉~";
		addshare_normal(mTencent, activity, listener, comment, summary);
	}

	public static final void addshare_normal(Tencent mTencent,
			Activity activity, IRequestListener listener, String comment,
			String summary) {
		// If either check fails, nothing is sent and this code never calls listener.
		if (mTencent.isSessionValid()
				&& mTencent.getOpenId() != null) {

			Log.i("addshare_normal",
					"tencent.isSessionValid() && tencent.getOpenId() != null");
			Bundle params = new Bundle();
			params.putString("title", activity.getString(R.string.app_name) + "手机应用");
			params.putString("description", comment);
			params.putString("url", "http://www.app.example");
			params.putString(
					"pics",
					"http://cgi.connect.qq.com/cgi-bin/oauth_apply/download_applogo?uin=YOUR_QQ_UIN&id=5&size=100&t=6");
			params.putString("summary", summary);
			params.putString("site", activity.getString(R.string.app_name));
			params.putString("fromurl", "http://www.app.example");
			// Sent as an asynchronous POST; the outcome is reported to the given listener.
			mTencent.requestAsync("share/add_share", params, "POST", listener, null);
		}

	}

}
