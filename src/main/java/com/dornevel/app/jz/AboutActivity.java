/*
 * Shows the about screen and handles its buttons. onCreate formats a string resource with the
 * installed package's version name and parses it as HTML. It then replaces each link span with a
 * Helper.MyURLSpan, so link taps go through that class. The other buttons close the screen, dial a
 * number stored in resources, or start a beta or regular update check through UpdateManager.
 * onResume and onPause forward to the Baidu and Umeng analytics services.
 */
package com.dornevel.app.jz;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.UpdateManager;

public class AboutActivity extends DSActivity {
	// 定义对话框常数
	static final int TIME_DIALOG_ID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about_us);

		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		TextView txtTitle = (TextView) findViewById(R.id.app_title);
		txtTitle.setText(R.string.aboutUs);

		TextView tvTips = (TextView) findViewById(R.id.tvTips);
		PackageManager pm = getPackageManager();
		try {
			// If the package name is not found, the catch leaves the tips view without this text.
			String strUs = String.format(getText(R.string.us).toString(),
					pm.getPackageInfo("com.dornevel.app.jz", 0).versionName);
			Spanned spd = Html.fromHtml(strUs);

			Spannable textWithLinkText = (Spannable) spd;

			// The link spans and their positions are read from the parsed text before the copy's
			// spans are cleared, so each replacement covers the same range as the original link.
			int end = textWithLinkText.length();
			// Get url link span
			URLSpan[] urls = textWithLinkText.getSpans(0, end, URLSpan.class);

			// Ignore any previous span(s)
			SpannableStringBuilder style = new SpannableStringBuilder(
					textWithLinkText);
			style.clearSpans();

			for (URLSpan url : urls) {
				// Add custom url link span
				Helper.MyURLSpan myURLSpan = new Helper.MyURLSpan(url.getURL(), this);
				style.setSpan(myURLSpan,
						textWithLinkText.getSpanStart(url),
						textWithLinkText.getSpanEnd(url),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tvTips.setText(style);
			// Without LinkMovementMethod the spans would render but not respond to taps.
			tvTips.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void doBefore(View v) {
		finish();
	}

	public void callmaster(View v) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_DIAL);
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		i.setData(Uri.parse("tel:" + getString(R.string.nummaster)));
		startActivity(i);
	}

	public void checkBetaVersion(View v) {
		UpdateManager manager = new UpdateManager(this);
		manager.checkBetaUpdate();
	}
	
	public void goBackVersion(View v) {
		UpdateManager manager = new UpdateManager(this);
		manager.checkUpdate(true);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
}
