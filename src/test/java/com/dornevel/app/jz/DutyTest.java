/*
 * Robolectric tests cover the duty panel's four tabs, the duty detail screen, the download
 * service, timed app trials, proof submission and editing, joined-list paging, the balance screen
 * and the leaderboard. Everything runs against the stub server and the local DatabaseUtil join
 * log. Helpers open the panel, fetch tab activities from its LocalActivityManager by label, find
 * rows by title, open a detail and wait for its title, and read or write local join rows. Trial
 * tests rewind DutyDetailActivity's private m_curTime through reflection to fake time spent in the
 * launched app. The leaderboard test removes the users it adds in a finally block.
 */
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import com.dornevel.appData.jz.Appdata;
import com.dornevel.host.AppTestCase;
import com.dornevel.service.jz.DownloadService;
import com.dornevel.unity.jz.DatabaseUtil;
import com.dornevel.unity.jz.Helper;

import stubserver.StubServer;

public class DutyTest extends AppTestCase {

	static DutyActivity openPanel() {
		// Full setup with openbyoutsite set, so all four tabs are built and the first tab starts
		// loading.
		return Robolectric.buildActivity(DutyActivity.class, new Intent().putExtra("openbyoutsite", 1)).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(DutyActivity panel, int label) {
		// Tab tags are the label strings, so the label's text finds the tab's activity; the cast
		// is unchecked and the caller's type must match the tab.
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
		// The adapter is checked on each pass, so a list with no adapter yet gives -1 instead of
		// throwing. Each row is inflated afresh to read its title.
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

	/** The signed-in user's own join rows, as the joined list or a join writes them. */
	static DatabaseUtil.JoinDutyBean localJoin(int did) {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
		// Looks up the row by the signed-in user's id and the duty id.
		DatabaseUtil.JoinDutyBean b = db.fetchJoinLog(Appdata.getInstance().getValueInt("id"), did);
		db.close();
		return b;
	}

	static void writeLocalJoin(int did, int jid, String first, String second) {
		DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
		// The user id is fixed at 1003, the id the link test sees logged for the same signed-in
		// account. The first trial time is stored with join id jid, and a second time is stored as
		// stage 2 only when given.
		db.createJoinDutyLog(1003, did, jid, first);
		if (second != null)
			db.updateJoinTaste(1003, did, 2, second);
		db.close();
	}

	/** A long press on row pos of a shown list, as a finger gives it. */
	static void longPress(ListView lv, int pos) {
		// Idling first lets the list lay out its children. The child index is pos minus the first
		// visible position, and the press lands 5 px from the left at mid-height.
		shadowOf(Looper.getMainLooper()).idle();
		View child = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		float x = child.getLeft() + 5, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock past the tap and long-press timeouts, plus 100 ms, lets the
		// long-press callback fire before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	static Intent nextStarted() {
		// Read from the application, so starts made from any context are seen, including the
		// service's.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The activity on top of the task, as ActivityManager reports it to DownloadService. */
	static void topActivity(Class<?> c) {
		// A single fake running task whose top activity is c; the download service uses it to
		// decide between installing directly and raising its alert screen.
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
		// The panel opens on the not-joined tab among four tabs.
		assertEquals(panel.getString(R.string.nojoinduty), host.getCurrentTabTag());
		waitFor(() -> list(tab(panel, R.string.nojoinduty)).getAdapter() != null);
		// Each tab's activity is created when its tab is first selected.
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
		// Ended duties and duties the user has joined are left out of the not-joined list.
		assertEquals(-1, find(lv, "旧版游戏")); // ended
		assertEquals(-1, find(lv, "记单词")); // joined
		lv.performItemClick(r, pos, pos);
		Intent it = shadowOf(noJoin).getNextStartedActivity();
		assertEquals(DutyDetailActivity.class.getName(), it.getComponent().getClassName());
		// The detail gets the duty id as a string extra.
		assertEquals("1", it.getStringExtra("id"));
	}

	@Test
	public void detailShowsRewardsAndTrialStates() throws Exception {
		signIn("dagang@app.example", "111111");
		// Local log for duty 8 with join id 2: first trial six days ago and second four days ago.
		// The detail then marks the first two trials done and the third not done, and shows the
		// third's reward as the next price.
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
		// another duty opened over it: each screen keeps its own
		int toasts = ShadowToast.shownToastCount();
		openDetail("3");
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals("任务奖励：2400兼职币", text(v, R.id.tvPrice));
		// a duty the server no longer has: the screen is turned and stays
		ActivityController<DutyDetailActivity> gone = Robolectric.buildActivity(DutyDetailActivity.class, new Intent().putExtra("id", "99")).setup();
		waitFor(() -> ShadowToast.showedToast(Helper.getError(d, 2)));
		gone.recreate();
		// a screen turned before its detail came: its waiting dialog goes with it, as the device
		// closes the windows of a destroyed screen
		ActivityController<DutyDetailActivity> turned;
		DutyDetailActivity before;
		// Holding the StubServer class lock keeps the server from answering until the screen has
		// been recreated and the old screen's windows have been closed.
		synchronized (StubServer.class) { // the server answers once the screen is turned
			turned = Robolectric.buildActivity(DutyDetailActivity.class, new Intent().putExtra("id", "8")).setup();
			before = turned.get();
			turned.recreate();
			WindowManagerGlobal.getInstance().closeAll(before.getActivityToken(), "DutyDetailActivity", "Activity");
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both the destroyed screen and the new one must still receive and show their detail once
		// the lock is released.
		waitFor(() -> text(before.getWindow().getDecorView(), R.id.app_title).length() > 0
				&& text(turned.get().getWindow().getDecorView(), R.id.app_title).length() > 0);
	}

	@Test
	public void downloadInstallsWhenTheDetailIsOnTop() throws Exception {
		// Mounted external storage is needed before the service can save a package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(DownloadService.class).create();
		// the service takes download requests from this app alone
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w ->
				w.intentFilter.hasAction("com.dornevel.app.action.newdownload") && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
		// a package that the server lacks fails, and leaves the service free for the next one
		Bundle gone = new Bundle();
		gone.putString("id", "99");
		gone.putString("FileName", "无此任务");
		gone.putString("url", "http://www.app.example/duty/file/99.apk");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dornevel.app.action.newdownload").putExtra("download", gone));
		// The failed download of duty 99 must clear isDownloading, or the next request would be
		// ignored.
		waitFor(() -> !DownloadService.isDownloading);
		DutyDetailActivity d = openDetail("1").get();
		assertEquals("立即下载", button(d));
		// With the detail on top, the finished package is installed directly from this screen.
		topActivity(DutyDetailActivity.class);
		d.findViewById(R.id.btnCommit).performClick();
		// Not being on WiFi makes the first dialog ask; its negative button goes ahead with the
		// download.
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog(); // not on WiFi: asked first
		wifi.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> button(d).equals("下载完成，点击安装"));
		// The next dialog is the progress one: it reaches at least 99, is dismissed when done, and
		// the wake lock is released.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(wifi, progress);
		assertTrue(((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress() >= 99);
		assertFalse(progress.isShowing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent install = nextStarted();
		// Skips other started intents until the VIEW intent that installs the 3000-byte package
		// file.
		while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()))
			install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(3000, new java.io.File(install.getData().getPath()).length());
		// the file is found again under the name it was saved under: no second download
		DutyDetailActivity again = openDetail("1").get();
		// A new detail finds the saved file and offers to install it; the click opens the same
		// path without downloading again.
		assertEquals("下载完成，点击安装", button(again));
		again.findViewById(R.id.btnCommit).performClick();
		assertEquals(install.getData().getPath(), shadowOf(again).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void downloadFinishedElsewhereOffersTheDetail() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(DownloadService.class).create();
		DutyDetailActivity d = openDetail("2").get();
		// With another screen on top, the finished download raises DownloadAlertDialogActivity
		// instead of installing.
		topActivity(Mainframe.class);
		d.findViewById(R.id.btnCommit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent[] dialog = new Intent[1];
		waitFor(() -> {
			// Drains the started intents until the alert screen's intent is found; others are
			// discarded.
			for (Intent i = nextStarted(); i != null && dialog[0] == null; i = nextStarted())
				if (i.getComponent() != null && i.getComponent().getClassName().equals(DownloadAlertDialogActivity.class.getName()))
					dialog[0] = i;
			return dialog[0] != null;
		});
		DownloadAlertDialogActivity alert = Robolectric.buildActivity(DownloadAlertDialogActivity.class, dialog[0]).setup().get();
		// The jump button opens the detail of duty 2 and closes the alert.
		alert.findViewById(R.id.btn_jump).performClick();
		Intent detail = shadowOf(alert).getNextStartedActivity();
		assertEquals(DutyDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("id"));
		assertTrue(alert.isFinishing());
	}

	@Test
	public void trialTimedFromLaunchIsRefusedWhenShortAndRecordedWhenLong() throws Exception {
		signIn("dagang@app.example", "111111");
		// Duty 7, join id 1: first trial yesterday and no second one yet, so the second trial is
		// due.
		writeLocalJoin(7, 1, Helper.getToDay(-1) + " 09:00:00", null);
		String pkg = "com.example.words";
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// Registers a launcher activity for the package so the detail can resolve and start it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		ActivityController<DutyDetailActivity> c = openDetail("7");
		// Recreating before any trial leaves no timing dialog showing.
		c.recreate(); // turned before any trial: nothing is timed
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		DutyDetailActivity d = c.get();
		assertEquals("立即体验", button(d));
		d.findViewById(R.id.btnCommit).performClick();
		assertEquals(main, nextStarted().getComponent());
		// Resuming 300 ms after launching is under the one-minute minimum: a refusal dialog
		// appears and the server keeps second_do_time empty.
		Thread.sleep(300); // back within the first second
		c.pause().resume();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的体验不够一分钟，请重新体验", shadowOf(refused).getTitle().toString());
		assertEquals("", StubServer.find("duty_join", "id", "1").getString("second_do_time"));
		// The positive button launches the app again.
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // relaunches
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(main, nextStarted().getComponent());
		Field started = DutyDetailActivity.class.getDeclaredField("m_curTime");
		started.setAccessible(true);
		// Moving m_curTime back by 90000 ms makes the next resume measure 90 s away, above the
		// one-minute minimum.
		started.setLong(d, started.getLong(d) - 90000); // 90 s in the app
		c.pause().resume();
		waitFor(() -> "体验成功".equals(ShadowToast.getTextOfLatestToast()));
		String second = StubServer.find("duty_join", "id", "1").getString("second_do_time");
		// The second trial time is stamped today on the server, and the local log keeps the same
		// value.
		assertTrue(second.startsWith(Helper.getToDay(0)));
		assertEquals(second, localJoin(7).JOIN_DUTY_KEY_SECOND_TIME);
		// turned after the trial was recorded: it is not sent again
		ShadowToast.reset();
		// A screen recreated after the trial was recorded sends nothing again, so no toast
		// appears.
		c.recreate();
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		// the third trial's window opens on day 5: a trial today is refused and nothing changes
		ActivityController<DutyDetailActivity> c2 = openDetail("7");
		DutyDetailActivity d2 = c2.get();
		// The third trial's window has not opened yet, so the button reads waiting. A timed trial
		// is still refused with the repeat-action message, and neither the server nor the local
		// log records a third trial.
		assertEquals("等待体验", button(d2));
		d2.findViewById(R.id.btnCommit).performClick();
		started.setLong(d2, started.getLong(d2) - 90000);
		c2.pause().resume();
		waitFor(() -> d2.getString(R.string.US_REPEAT_ACTION).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", StubServer.find("duty_join", "id", "1").getString("three_do_time"));
		assertFalse(localJoin(7).isThreeTaste());
	}

	@Test
	public void linkDutyOpensInTheBrowserAndIsSubmitted() throws Exception {
		signIn("dagang@app.example", "111111");
		DutyDetailActivity d = openDetail("4").get();
		// A link duty's button opens BrowserActivity; the page at the given url is fetched
		// straight from the stub server to check its content.
		assertEquals("去浏览", button(d));
		d.findViewById(R.id.btnCommit).performClick();
		Intent it = shadowOf(d).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), it.getComponent().getClassName());
		String page = new String(new java.net.URL(it.getStringExtra("url")).openStream().readAllBytes(), "UTF-8");
		assertTrue(page.contains("兼职资讯"));
		// The load-succeeded broadcast stands for the browser finishing the page, which the commit
		// needs.
		d.sendBroadcast(new Intent("com.dornevel.app.jz.loadurlsucceed")); // the browser has loaded it
		// The table size before committing is the index of the record the commit appends.
		int logged = StubServer.table("ad_log").size();
		d.doCommit(null);
		waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		org.json.JSONObject log = StubServer.table("ad_log").get(logged);
		assertEquals("4", log.getString("id"));
		assertEquals("1003", log.getString("user_id"));
		// A second commit the same day is refused.
		d.doCommit(null);
		waitFor(() -> "本任务今天已经参与".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commitNeedsLoginAndForADownloadTheInstalledApp() throws Exception {
		DutyDetailActivity d = openDetail("3").get();
		d.doCommit(null);
		// Signed out, committing only shows the not-logged-in toast.
		assertEquals(d.getString(R.string.nologin), ShadowToast.getTextOfLatestToast());
		signIn("dagang@app.example", "111111");
		d = openDetail("1").get();
		d.doCommit(null);
		// A download duty whose app is not installed is refused and starts nothing.
		assertEquals("亲，请按照规定做任务，谢谢！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void proofSubmittedMovesTheDutyToTheJoinedListAndIsEditedThere() throws Exception {
		signIn("xiaohong@app.example", "654321");
		DutyActivity panel = openPanel();
		ListView noJoin = list(tab(panel, R.string.nojoinduty));
		waitFor(() -> noJoin.getAdapter() != null);
		assertNotEquals(-1, find(noJoin, "问卷调查"));
		panel.getTabHost().setCurrentTab(1);
		JoinedActivity joinedTab = tab(panel, R.string.joinedduty);
		ListView joined = list(joinedTab);
		// This user has joined nothing, so the joined tab shows the no-more toast and never sets
		// an adapter.
		waitFor(() -> joinedTab.getString(R.string.nomore).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(joined.getAdapter()); // nothing joined yet

		DutyDetailActivity d = openDetail("6").get();
		d.doCommit(null);
		Intent it = shadowOf(d).getNextStartedActivity();
		// Committing a proof duty starts ModifyJoinDuty with the intent the detail built.
		ModifyJoinDuty m = Robolectric.buildActivity(ModifyJoinDuty.class, it).setup().get();
		assertEquals("填写问卷编号", text(m.getWindow().getDecorView(), R.id.tvCommitType));
		((TextView) m.findViewById(R.id.etContent)).setText("  Q-2026 ");
		m.findViewById(R.id.btn_next).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog shows the entered text with surrounding spaces trimmed; its negative
		// button confirms.
		assertEquals("Q-2026", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(m::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// After submission the duty leaves the not-joined list and takes the top of the joined
		// list, and a local join row is written.
		waitFor(() -> find(noJoin, "问卷调查") == -1 && find(joined, "问卷调查") == 0);
		assertEquals("800", text(row(joined, 0), R.id.price));
		assertNotNull(localJoin(6));
		// a second submission of the same duty is refused
		ModifyJoinDuty again = Robolectric.buildActivity(ModifyJoinDuty.class, it).setup().get();
		((TextView) again.findViewById(R.id.etContent)).setText("Q-2027");
		again.doNext(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "您已提交，请到提交列表中进行修改！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		// a long press on the row edits the proof; a row click still opens the detail
		String jid = StubServer.find("duty_join", "to_id", "6").getString("id");
		joined.performItemClick(row(joined, 0), 0, 0);
		// A row click opens the detail, while a long press opens the editor with the join id, duty
		// id and current proof.
		assertEquals(DutyDetailActivity.class.getName(), shadowOf(joinedTab).getNextStartedActivity().getComponent().getClassName());
		longPress(joined, 0);
		Intent edit = shadowOf(joinedTab).getNextStartedActivity();
		ModifyJoinDuty e = Robolectric.buildActivity(ModifyJoinDuty.class, edit).setup().get();
		assertEquals(jid, edit.getStringExtra("jid"));
		assertEquals("6", edit.getStringExtra("id"));
		assertEquals("填写问卷编号", text(e.getWindow().getDecorView(), R.id.tvCommitType));
		TextView content = (TextView) e.findViewById(R.id.etContent);
		assertEquals("Q-2026", content.getText().toString());
		content.setText("Q-2027");
		e.doNext(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(e::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("Q-2027", StubServer.find("duty_join", "id", jid).getString("content"));
		// After the edit, the long press passes the new content, so the joined list has refreshed
		// its rows.
		longPress(joined, 0);
		assertEquals("Q-2027", shadowOf(joinedTab).getNextStartedActivity().getStringExtra("content"));
	}

	@Test
	public void joinedListShowsTrialStatesAndSyncsThemLocally() throws Exception {
		signIn("dagang@app.example", "111111");
		DutyActivity panel = openPanel();
		panel.getTabHost().setCurrentTab(1);
		ListView joined = list(tab(panel, R.string.joinedduty));
		waitFor(() -> joined.getAdapter() != null);
		// A verified duty with its second trial done offers a last-trial button and shows the
		// right arrow; a failed one shows the fail text and hides the modify area.
		View bus = row(joined, find(joined, "公交查询")); // verified, second trial done 4 days ago
		assertEquals("最后体验", ((Button) bus.findViewById(R.id.btnModify)).getText().toString());
		assertEquals(View.VISIBLE, bus.findViewById(R.id.imgRight).getVisibility());
		View books = row(joined, find(joined, "读书社区")); // verification failed
		assertEquals(panel.getString(R.string.verifyfail), text(books, R.id.anchorRight));
		assertEquals(View.GONE, books.findViewById(R.id.modifyArea).getVisibility());
		// Loading the joined list writes the server's trial state into the local log: join id 2,
		// second trial done, third not.
		DatabaseUtil.JoinDutyBean local = localJoin(8);
		assertEquals(2, local.JOIN_DUTY_KEY_JOIN_ID);
		assertTrue(local.isSecondTaste());
		assertFalse(local.isThreeTaste());
		// The button starts the detail with autoTaste true, so the trial runs at once.
		bus.findViewById(R.id.btnModify).performClick(); // try again: the detail runs the trial at once
		Intent it = nextStarted();
		assertEquals("8", it.getStringExtra("id"));
		assertTrue(it.getBooleanExtra("autoTaste", false));
	}

	@Test
	public void joinedListPagesOnAndLeavesNoSpinner() throws Exception {
		// 郑十全 has 120 joins of this test only: two pages
		for (int i = 0; i < 120; i++)
			StubServer.table("duty_join").add(new JSONObject().put("id", 5000 + i).put("uid", "908").put("to_id", "7").put("content", "第" + i + "次")
					.put("verify_type", "0").put("create_time", StubServer.date(0)).put("second_do_time", "").put("three_do_time", ""));
		signIn("rank908@app.example", "rank908");
		Robolectric.buildActivity(Mainframe.class).setup();
		DutyActivity panel = openPanel();
		panel.getTabHost().setCurrentTab(1);
		ListView joined = list(tab(panel, R.string.joinedduty));
		waitFor(() -> joined.getAdapter() != null && joined.getAdapter().getCount() == 100);
		// scrolling to the bottom adds the second page to the first
		joined.setSelection(99);
		waitFor(() -> joined.getAdapter().getCount() == 120 && !JobsTest.spinnerShown());
		// a list request heard once the last page is in leaves no spinner
		panel.sendBroadcast(new Intent("com.dornevel.app.jz.getjoindutylist"));
		assertFalse(JobsTest.spinnerShown());
	}

	@Test
	public void balanceShowsTheUsersMoney() throws Exception {
		signIn("dagang@app.example", "111111");
		MyCountActivity count = Robolectric.buildActivity(MyCountActivity.class).setup().get();
		View v = count.getWindow().getDecorView();
		assertEquals("90000", text(v, R.id.tvjzmoney));
		// 90000 coins are shown as 9.0元, a rate of 10000 coins per yuan.
		assertEquals("9.0元", text(v, R.id.tvrmbmoney));
		count.apply(null);
		assertEquals(ApplyCashActivity.class.getName(), shadowOf(count).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leaderboardPagesBackAndForth() throws Exception {
		// The leaderboard loads without any sign-in.
		DutyActivity panel = openPanel();
		panel.getTabHost().setCurrentTab(3);
		TopCashListActivity rank = tab(panel, R.string.rank);
		View v = rank.getWindow().getDecorView();
		waitFor(() -> text(v, R.id.cashOneName).length() > 0);
		assertEquals("张**", text(v, R.id.cashOneName));
		assertEquals("980000", text(v, R.id.cashOneMomeny));
		assertEquals("王**", text(v, R.id.cashThreeName));
		ListView lv = list(rank);
		// The top three fill the header, so the list's seven rows are ranks 4 to 10 and row 6
		// holds rank 10.
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals("4", text(row(lv, 0), R.id.tvorder));
		long tenth = Long.parseLong(text(row(lv, 6), R.id.tvcount));
		rank.doNext(null);
		waitFor(() -> !text(v, R.id.cashOneName).equals("张**"));
		// The next page starts at rank 11, whose money cannot exceed rank 10's; its list then
		// starts at rank 14.
		assertTrue(Long.parseLong(text(v, R.id.cashOneMomeny)) <= tenth); // ranks 11 on
		assertEquals("14", text(row(lv, 0), R.id.tvorder));
		rank.doBefore(null);
		waitFor(() -> text(v, R.id.cashOneName).equals("张**"));
		rank.doBefore(null);
		// On the first page, going back only shows a toast, asserted without waiting.
		assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
		// users added for the while make the last page hold one entry: its header rows 2 and 3 are empty
		java.util.List<org.json.JSONObject> users = StubServer.table("user");
		// Pads the table to one past a multiple of ten. With 23 users, 23 % 10 is 3, 11 - 3 is 8,
		// and 31 users leave one entry on the last page. At a remainder of 1 this adds none, and
		// at 0 it adds one.
		int added = (11 - users.size() % 10) % 10;
		for (int i = 0; i < added; i++)
			users.add(new org.json.JSONObject().put("id", "99" + i).put("name", "排").put("total_money_count", "0"));
		try {
			// Page count is the size divided by ten, rounded up; each step waits for its success
			// toast before the next.
			for (int page = 2; page <= (users.size() + 9) / 10; page++) {
				ShadowToast.reset();
				rank.doNext(null);
				waitFor(() -> "获取成功".equals(ShadowToast.getTextOfLatestToast()));
			}
			assertEquals("", text(v, R.id.cashTwoName) + text(v, R.id.cashTwoMomeny) + text(v, R.id.cashThreeName) + text(v, R.id.cashThreeMomeny));
			assertEquals("**", text(v, R.id.cashOneName)); // a one-character name shows none of it
		} finally {
			// Removes exactly the entries added above, from the end of the table.
			users.subList(users.size() - added, users.size()).clear();
		}
	}
}
