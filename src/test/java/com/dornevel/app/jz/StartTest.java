package com.dornevel.app.jz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dornevel.appData.jz.Appdata;
import com.dornevel.host.AppTestCase;
import com.dornevel.receiver.jz.PushMessageReceiver;
import com.dornevel.service.jz.DownloadService;
import com.dornevel.service.jz.LoginService;
import com.dornevel.unity.jz.UpdateManager;

import stubserver.StubServer;

public class StartTest extends AppTestCase {

	/** Starts the launcher and follows it to Mainframe, as the host does. */
	static Mainframe launch(Intent intent) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		assertTrue(start.isFinishing());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(Mainframe.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Mainframe.class, next).setup().get();
	}

	@Test
	public void startsFromLauncherToMainframeWithItsTabs() {
		Mainframe main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		TabWidget tabs = main.getTabHost().getTabWidget();
		String[] labels = { "首页", "兼职", "设置" };
		assertEquals(3, tabs.getTabCount());
		for (int i = 0; i < 3; i++)
			assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_name)).getText().toString());
		assertSame(JobGroup.group, main.getLocalActivityManager().getActivity("首页"));
		NavigationActivity nav = (NavigationActivity) JobGroup.group.getLocalActivityManager().getActivity("FirstActivity");
		GridView grid = (GridView) nav.findViewById(R.id.navigation);
		assertSame(main.getWindow().getDecorView(), grid.getRootView());
		assertEquals(12, grid.getCount());
		assertEquals("大学生兼职", ((TextView) nav.findViewById(R.id.app_title)).getText().toString());
		waitFor(() -> nav.findViewById(R.id.containerBody).getVisibility() == View.VISIBLE);
	}

	@Test
	public void autoLoginSignsTheSavedSessionBackInAndLoadsTheCities() throws Exception {
		// the session that a previous login left
		String token = StubServer.find("user", "email", "dagang@app.example").getString("token");
		JSONObject saved = new JSONObject().put("code", 1).put("token", token).put("data", "false")
				.put("userdata", new JSONObject().put("id", "1003").put("email", "dagang@app.example").put("openid", ""));
		RuntimeEnvironment.getApplication().getSharedPreferences(Appdata.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(Appdata.USER, "dagang@app.example").putString(Appdata.DATA, saved.toString()).commit();

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent service = shadowOf(start).getNextStartedService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LoginService.class, service).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		waitFor(() -> Appdata.getInstance().getCityList() != null);

		assertTrue(Appdata.getInstance().isLogin());
		assertNotEquals(token, Appdata.getInstance().getToken());
		assertEquals("大刚", Appdata.getInstance().getValue("name"));
		assertEquals(4, Appdata.getInstance().getCityList().length());
	}

	@Test
	public void aPushOpensTheAppAndShowsWhatItBrings() {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] pushes = {
				new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", "今天有新的兼职"),
				new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_bind")
						.putExtra("error_msg", 0).putExtra("content", "{}".getBytes()),
				new Intent("com.baidu.android.pushservice.action.notification.CLICK")
						.putExtra("notification_title", "报名成功").putExtra("notification_content", "请准时到岗") };
		String[] shown = { "今天有新的兼职", "推送服务：method_bind，返回码：0", "报名成功\n请准时到岗" };
		for (int i = 0; i < pushes.length; i++) {
			new PushMessageReceiver().onReceive(app, pushes[i]);
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
			launch(opened);
			assertEquals(shown[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void theOptionsMenuOpensAboutAndFeedbackAndExits() {
		Mainframe main = launch(new Intent(Intent.ACTION_MAIN));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("关于我们", menu.findItem(R.id.menu_about).getTitle().toString());
		assertEquals(3, menu.size());

		shadowOf((Activity) main).clickMenuItem(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		shadowOf((Activity) main).clickMenuItem(R.id.menu_feedback);
		assertEquals(FeedbackActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		shadowOf((Activity) main).clickMenuItem(R.id.menu_exit);
		assertEquals(DownloadService.class.getName(), shadowOf((Activity) main).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theUpdateCheckOffersANewerVersionAndHandsItToTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Mainframe main = launch(new Intent(Intent.ACTION_MAIN));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(offer).getTitle().toString());
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("发现新版本1.2测试版"));

		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf((Activity) main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals("jz-1.2-beta.apk", apk.getName());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void goingBackOffersTheStableVersionOnlyWhenItIsAnother() {
		Mainframe main = launch(new Intent(Intent.ACTION_MAIN));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.reset();
		Appdata.getInstance().setVersion(3);
		new UpdateManager(main).checkUpdate(true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("发现新版本1.1"));

		Appdata.getInstance().setVersion(2);
		new UpdateManager(main).checkUpdate(true);
		waitFor(() -> "当前已是稳定版本".equals(ShadowToast.getTextOfLatestToast()));
	}
}
