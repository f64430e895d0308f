/*
 * Runs once at launch. It toasts any push text carried by the launch intent, starts LoginService
 * for the auto-login and creates the app folders. It then opens Mainframe and finishes itself, so
 * Back from the main screen does not return here.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dornevel.service.jz.LoginService;
import com.dornevel.unity.jz.FolderManager;

/**
 * 启动界面：显示推送交来的消息，启动自动登录，建立文件夹，然后打开主界面
 */
public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		// Only the intent that created this activity is examined. The message action is checked
		// first, then the response action, then a notification title extra.
		showPush(getIntent());

		// 自动登录，同时取得城市列表与志愿者列表
		startService(new Intent(this, LoginService.class));
		FolderManager.initSystemFolder(this);

		startActivity(new Intent(this, Mainframe.class));
		// Finishing removes the start screen from the back stack.
		finish();
	}

	/** PushMessageReceiver 交来的消息、推送服务的回应或被点击的通知 */
	private void showPush(Intent intent) {
		String action = intent.getAction();
		String text = null;
		if ("com.baiud.pushdemo.action.MESSAGE".equals(action)) {
			text = intent.getStringExtra("message");
		} else if ("bccsclient.action.RESPONSE".equals(action)) {
			// For example, method "bind" with errcode 0 gives "推送服务：bind，返回码：0". A missing errcode
			// also reads as 0.
			text = "推送服务：" + intent.getStringExtra("method") + "，返回码："
					+ intent.getIntExtra("errcode", 0);
		} else if (intent.hasExtra("notification_title")) {
			// A title with no content extra shows the title, a newline and "null".
			text = intent.getStringExtra("notification_title") + "\n"
					+ intent.getStringExtra("notification_content");
		}
		// Any other intent, such as a plain launcher start, leaves text null and no toast is
		// shown.
		if (text != null) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}
}
