/*
 * Runs the base WeChat event handler's creation, then finishes at once, keeping no screen open.
 */
package com.dornevel.app.jz.wxapi;

import android.os.Bundle;

import com.baidu.sharesdk.weixin.WXEventHandlerActivity;

public class WXEntryActivity extends WXEventHandlerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
