/*
 * Shows the page named by the launching intent's "url" extra in a WebView with JavaScript turned
 * on. Each finished page load is announced to the rest of the app by a broadcast.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 内置浏览器：打开 extra url 的网页，加载完成后发出 com.dornevel.app.jz.loadurlsucceed
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_activity);
		WebView wv = (WebView) findViewById(R.id.wv1);
		wv.getSettings().setJavaScriptEnabled(true);
		// The client is set before loadUrl so the first page's finish is reported. onPageFinished
		// also fires for later pages opened inside the view, so the broadcast can arrive more than
		// once.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				sendBroadcast(new Intent("com.dornevel.app.jz.loadurlsucceed"));
			}
		});
		wv.loadUrl(getIntent().getStringExtra("url"));
	}
}
