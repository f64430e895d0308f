package com.baidu.sharesdk.weixin;

import android.app.Activity;

/**
 * Stand-in for the Baidu social share SDK's WeChat callback activity, which no registry serves:
 * there is no WeChat here, so it handles nothing beyond being an Activity.
 */
public class WXEventHandlerActivity extends Activity {
}
