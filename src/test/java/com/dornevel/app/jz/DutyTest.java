package com.dornevel.app.jz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dornevel.host.AppTestCase;
import com.dornevel.service.jz.DownloadService;
import com.dornevel.unity.jz.DatabaseUtil;
import com.dornevel.unity.jz.Helper;

import stubserver.StubServer;

public class DutyTest extends AppTestCase {

	static DutyActivity openPanel() {
		return Robolectric.buildActivity(DutyActivity.class, new Intent().putExtra("openbyoutsite", 1)).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(DutyActivity panel, int label) {
		return (T) panel.getLocalActivityManager().getActivity(panel.getString(label));
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listViewShow);
	}

	static View row(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Position of the row whose title shows the text, or -1. */
	static int find(ListView lv, String title) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (text(row(lv, i), R.id.title).equals(title))
				return i;
		return -1;
	}

	static ActivityController<DutyDetailActivity> openDetail(String id) {
		ActivityController<DutyDetailActivity> c = Robolectric.buildActivity(DutyDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("autoTaste", false)).setup();
		waitFor(() -> text(c.get().getWindow().getDecorView(), R.id.app_title).length() > 0);
		return c;
	}

	static String button(Activity a) {
		return ((Button) a.findViewById(R.id.btnCommit)).getText().toString();
	}

	/** The user's own join rows, as the joined list or a join writes them. */
	static DatabaseUtil.JoinDutyBean localJoin(int did) {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
		DatabaseUtil.JoinDutyBean b = db.fetchJoinLog(1003, did);
		db.close();
		return b;
	}

	static void writeLocalJoin(int did, int jid, String first, String second) {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
		db.createJoinDutyLog(1003, did, jid, first);
		if (second != null)
			db.updateJoinTaste(1003, did, 2, second);
		db.close();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The activity on top of the task, as ActivityManager reports it to DownloadService. */
	static void topActivity(Class<?> c) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), c);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(t));
	}

	@Test
	public void panelOpensOnNotJoinedTabAndSwitchesTabs() throws Exception {
		signIn("dagang@app.example", "111111");
		DutyActivity panel = openPanel();
		TabHost host = panel.getTabHost();
		assertEquals(4, host.getTabWidget().getTabCount());
		assertEquals(panel.getString(R.string.nojoinduty), host.getCurrentTabTag());
		waitFor(() -> list(tab(panel, R.string.nojoinduty)).getAdapter() != null);
		for (int i = 1; i < 4; i++) {
			host.setCurrentTab(i);
			assertNotNull(panel.getLocalActivityManager().getActivity(host.getCurrentTabTag()));
		}
		waitFor(() -> list(tab(panel, R.string.joinedduty)).getAdapter() != null && list(tab(panel, R.string.rank)).getAdapter() != null);
	}

	@Test
	public void notJoinedListShowsRunningDutiesAndOpensOne() throws Exception {
		signIn("dagang@app.example", "111111");
		NoJoinActivity noJoin = tab(openPanel(), R.string.nojoinduty);
		ListView lv = list(noJoin);
		waitFor(() -> lv.getAdapter() != null);
		int pos = find(lv, "快乐记账");
		View r = row(lv, pos);
		assertEquals("下载注册", text(r, R.id.type));
		assertEquals("3000", text(r, R.id.price));
		assertEquals(-1, find(lv, "旧版游戏")); // ended
		assertEquals(-1, find(lv, "记单词")); // joined
		lv.performItemClick(r, pos, pos);
		Intent it = shadowOf(noJoin).getNextStartedActivity();
		assertEquals(DutyDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1", it.getStringExtra("id"));
	}

	@Test
	public void detailShowsRewardsAndTrialStates() throws Exception {
		signIn("dagang@app.example", "111111");
		writeLocalJoin(8, 2, Helper.getToDay(-6) + " 09:00:00", Helper.getToDay(-4) + " 09:00:00");
		DutyDetailActivity d = openDetail("8").get();
		assertEquals("获取成功", ShadowToast.getTextOfLatestToast());
		View v = d.getWindow().getDecorView();
		assertEquals("任务奖励：2400兼职币", text(v, R.id.tvPrice));
		assertEquals("安装包大小：1.8M", text(v, R.id.tvPackageSize));
		assertEquals("800", text(v, R.id.tvThreeCount));
		assertEquals("已完成", text(v, R.id.tvFirstState));
		assertEquals("已完成", text(v, R.id.tvSecondState));
		assertEquals("未完成", text(v, R.id.tvThreeState));
		assertEquals("立即体验", button(d));
		assertEquals("+800", text(v, R.id.tvNextPrice));
	}

	@Test
	public void downloadInstallsWhenTheDetailIsOnTop() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(DownloadService.class).create();
		DutyDetailActivity d = openDetail("1").get();
		assertEquals("立即下载", button(d));
		topActivity(DutyDetailActivity.class);
		d.findViewById(R.id.btnCommit).performClick();
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog(); // not on WiFi: asked first
		wifi.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> button(d).equals("下载完成，点击安装"));
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(wifi, progress);
		assertTrue(((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress() >= 99);
		assertFalse(progress.isShowing());
		Intent install = nextStarted();
		while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()))
			install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(3000, new java.io.File(install.getData().getPath()).length());
		// the file is found again under the name it was saved under: no second download
		DutyDetailActivity again = openDetail("1").get();
		assertEquals("下载完成，点击安装", button(again));
		again.findViewById(R.id.btnCommit).performClick();
		assertEquals(install.getData().getPath(), shadowOf(again).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void downloadFinishedElsewhereOffersTheDetail() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(DownloadService.class).create();
		DutyDetailActivity d = openDetail("2").get();
		topActivity(Mainframe.class);
		d.findViewById(R.id.btnCommit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent[] dialog = new Intent[1];
		waitFor(() -> {
			for (Intent i = nextStarted(); i != null && dialog[0] == null; i = nextStarted())
				if (i.getComponent() != null && i.getComponent().getClassName().equals(DownloadAlertDialogActivity.class.getName()))
					dialog[0] = i;
			return dialog[0] != null;
		});
		DownloadAlertDialogActivity alert = Robolectric.buildActivity(DownloadAlertDialogActivity.class, dialog[0]).setup().get();
		alert.findViewById(R.id.btn_jump).performClick();
		Intent detail = shadowOf(alert).getNextStartedActivity();
		assertEquals(DutyDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("id"));
		assertTrue(alert.isFinishing());
	}
}
