/*
 * Turns broadcasts from the push service into launches of StartActivity, each carrying the data it
 * received. It handles three actions: a pushed message, a response to a method call, and a click
 * on a push notification. Each builds a new Intent aimed explicitly at StartActivity and adds
 * FLAG_ACTIVITY_NEW_TASK, since a receiver context has no activity task to start into. Any other
 * action is ignored.
 */
package com.dornevel.receiver.jz;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dornevel.app.jz.StartActivity;

public class PushMessageReceiver extends BroadcastReceiver {
	/* TAG用来标识打印的Log */
	public static final String TAG = PushMessageReceiver.class.getSimpleName();
	AlertDialog.Builder builder;
	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")){
			String message = intent.getExtras().getString("message_string");
			Log.i(TAG, "onMessage: " + message);
			
			// The custom action lets StartActivity tell this launch apart, but setClass below
			// makes the intent explicit, so the action plays no part in choosing the target.
			Intent intent1 = new Intent("com.baiud.pushdemo.action.MESSAGE");
			intent1.putExtra("message", message);
			intent1.setClass(context, StartActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
			
		}else if(intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")){
			String method = intent
					.getStringExtra("method");
			// Read as an int that defaults to 0 when the extra is absent, then forwarded below
			// under the key "errcode".
			int result = intent.getIntExtra("error_msg",
					0);
			String content = new String(intent.getByteArrayExtra("content"));
			Log.d(TAG, "onMessage: method : " + method);
			Log.d(TAG, "onMessage: result : " + result);
			Log.d(TAG, "onMessage: content : " + content);
			Toast.makeText(context, "method : " + method + "\n result: " + result + "\n content = "+ content,
					Toast.LENGTH_SHORT).show();
			
			Intent intent1 = new Intent("bccsclient.action.RESPONSE");
			intent1.putExtra("method", method);
			intent1.putExtra("errcode", result);
			intent1.setClass(context, StartActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
			
		}
        // 消息被用户点击的处理
        else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
            // toUri(0) writes out the whole incoming intent, extras included, for debugging the
            // click.
            Log.d(TAG, "intent=" + intent.toUri(0));
            Intent aIntent = new Intent();
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            aIntent.setClass(context, StartActivity.class);

            // 通知的标题和内容
            String title = intent.getStringExtra("notification_title");
            // Title and content are copied as-is; either is null if the notification lacked it.
            aIntent.putExtra("notification_title", title);
            String content = intent.getStringExtra("notification_content");
            aIntent.putExtra("notification_content", content);
            context.startActivity(aIntent);
        }

	}
}
