/*
 * Hosts the first tab's screens as child activities. onCreate starts NavigationActivity under the
 * id "FirstActivity" and uses that child's window decor as its own content. Two public statics,
 * the group and the keyword, let other code reach the host and share a search keyword without
 * passing intents.
 */
package com.dornevel.app.jz;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * 首页标签的ActivityGroup：导航、分类、其他在其中切换
 */
public class JobGroup extends ActivityGroup {

	/**
	 * Assigned in onCreate, so it is null until a group has been created and then refers to the
	 * most recently created one.
	 */
	public static JobGroup group;

	/**
	 * Starts as "", so getKeyword returns null only after setKeyword(null).
	 */
	private static String m_keyword = "";

	public static void setKeyword(String keyword) {
		m_keyword = keyword;
	}

	public static String getKeyword() {
		return m_keyword;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
		Intent intent = new Intent(this, NavigationActivity.class);
		Window w = getLocalActivityManager().startActivity("FirstActivity", intent);
		setContentView(w.getDecorView());
	}
}
