/*
 * Robolectric tests that drive the job screens against StubServer tables of cities, jobs, ads and
 * the logs the app writes back. Each test opens screens through open(), polls with waitFor until a
 * list or view reaches the wanted state, then checks row titles, visibilities, toasts, dialogs and
 * started intents. The helpers titles, logs, spinnerShown and dialogText read that state back, and
 * tapCategory walks the home grid inside JobGroup. The city list is stored before every test so
 * city menus and codes resolve. Tests that set the baidu.location.city property clear it in
 * finally, so later tests see the default location again.
 */
package com.dornevel.app.jz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dornevel.appData.jz.Appdata;
import com.dornevel.ctl.jz.AdView;
import com.dornevel.unity.jz.LocationManager;
import com.dornevel.host.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Extends AppTestCase, which supplies the waitFor polling and the signIn login used across these
 * tests.
 */
public class JobsTest extends AppTestCase {

	/** The city list, as LoginService stores it at start. */
	@Before
	public void storeCityList() {
		// Runs before each test, so a menu choice such as RoboMenuItem(2) maps to the same city
		// (上海 in these tests) every time.
		Appdata.getInstance().StoreCityList(new JSONArray(StubServer.table("city")));
	}

	/** The titles of the job rows a list shows. */
	static List<String> titles(ListView lv) {
		// Built fresh on each call, so waitFor conditions always see the adapter's current rows.
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		// The null check gives an empty list while a screen has no adapter yet, so a wait can
		// start before the first load ends.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Passing null as convertView makes a new row each time, so no recycled view carries
			// stale text.
			View row = a.getView(i, null, lv);
			View main = row.findViewById(R.id.rMainArea);
			// A row counts only when both the row and its rMainArea are visible, so totals such as
			// 100 or 152 count shown jobs only.
			if (row.getVisibility() == View.VISIBLE && main.getVisibility() == View.VISIBLE)
				out.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return out;
	}

	/**
	 * Counts rows of a stub table whose action and id both match; optString gives "" for a missing
	 * key, so such rows never match a non-empty argument.
	 */
	static int logs(String table, String action, String id) {
		int n = 0;
		for (JSONObject o : StubServer.table(table))
			if (o.optString("action").equals(action) && o.optString("id").equals(id))
				n++;
		return n;
	}

	/**
	 * setup() takes the screen through its start-up calls; a null intent becomes an empty Intent,
	 * so screens that read extras find none.
	 */
	static <T extends Activity> T open(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it == null ? new Intent() : it).setup().get();
	}

	/**
	 * The detail screen reads the job id from the "id" extra, e.g. job("7") opens job 7.
	 */
	static Intent job(String id) {
		return new Intent().putExtra("id", id);
	}

	/** Taps category i of the home tab's grid and gives the screen JobGroup shows then. */
	static Activity tapCategory(int i) {
		// JobGroup.group is static, and its manager keeps the grid as "FirstActivity" and the
		// screen the grid opens as "SecondActivity"; the tests open Mainframe first so the group
		// exists.
		NavigationActivity nav = (NavigationActivity) JobGroup.group.getLocalActivityManager().getActivity("FirstActivity");
		GridView grid = (GridView) nav.findViewById(R.id.navigation);
		// The click goes to the navigation_btn inside a freshly built cell: tile 4 opens 家教, tile
		// 11 opens a HomeActivity, and tile 0 opens the favourites.
		grid.getAdapter().getView(i, null, grid).findViewById(R.id.navigation_btn).performClick();
		return JobGroup.group.getLocalActivityManager().getActivity("SecondActivity");
	}

	/** Whether the loading spinner that Mainframe shows for the lists is left open. */
	static boolean spinnerShown() {
		// Idling first applies any dismiss the load result has posted, so a spinner closed late is
		// not counted as shown.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Only the latest dialog is checked, so an older dialog left open would go unseen.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void pickACategoryOrACity() {
		// Opening Mainframe builds the tab host and the JobGroup grid that tapCategory needs.
		Mainframe main = open(Mainframe.class, null);
		ClassificationActivity c = (ClassificationActivity) tapCategory(4);
		assertEquals("家教", ((TextView) c.findViewById(R.id.app_title)).getText().toString());
		ListView lv = (ListView) c.findViewById(R.id.listViewRecommend);
		// before any city is picked: the default city 广州's jobs only
		waitFor(() -> titles(lv).size() > 0 && !spinnerShown());
		assertEquals(List.of("初中数学家教"), titles(lv));
		// a search, which the category list hears too, leaves no spinner open
		SearchActivity s = open(SearchActivity.class, null);
		((TextView) s.findViewById(R.id.etSearch)).setText("家教");
		s.findViewById(R.id.Button1).performClick();
		ListView sl = (ListView) s.findViewById(R.id.listViewShow);
		waitFor(() -> titles(sl).size() == 1);
		// The search result is also heard by the open category list; this checks that it leaves no
		// spinner there.
		assertFalse(spinnerShown());
		// back to the grid, choose 上海 there, then "其他" lists that city's jobs
		c.doBefore(null);
		NavigationActivity nav = (NavigationActivity) JobGroup.group.getLocalActivityManager().getActivity("FirstActivity");
		// The grid lives inside Mainframe's window: its root view is Mainframe's decor view.
		assertSame(main.getWindow().getDecorView(), nav.findViewById(R.id.navigation).getRootView());
		nav.onContextItemSelected(new RoboMenuItem(2));
		assertEquals("上海", ((TextView) nav.findViewById(R.id.btn_downarrow)).getText().toString());
		// Tile 11 lists the picked city's jobs; 上海 has two of them.
		HomeActivity home = (HomeActivity) tapCategory(11);
		ListView hl = (ListView) home.findViewById(R.id.listViewRecommend);
		waitFor(() -> titles(hl).size() == 2);
		assertTrue(titles(hl).contains("服装平面模特"));
		// the favourites need a login
		home.doBefore(null);
		tapCategory(0);
		// The application's shadow sees starts made from any screen in the group, here the login
		// screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void collectAndUncollectAJob() throws Exception {
		open(Mainframe.class, null);
		// Collecting needs a login, so the user signs in before the detail opens.
		signIn("xiaoming@app.example", "123456");
		JobDetailActivity d = open(JobDetailActivity.class, job("7"));
		View collect = d.findViewById(R.id.btn_collect);
		waitFor(() -> ((TextView) d.findViewById(R.id.TVTitle)).getText().length() > 0);
		assertFalse(collect.isSelected());
		CollectionActivity fav = open(CollectionActivity.class, null);
		// Before any collect, the favourites screen shows its empty-list tip.
		assertEquals(View.VISIBLE, fav.findViewById(R.id.notCollectionTips).getVisibility());
		collect.performClick();
		assertTrue(collect.isSelected());
		// Idling lets the toast from the server reply be posted before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Reopened so the favourites list is loaded again after the collect.
		fav = open(CollectionActivity.class, null);
		ListView lv = (ListView) fav.findViewById(R.id.listViewShow);
		assertEquals(List.of("服装平面模特"), titles(lv));
		// still collected when the detail opens again
		JobDetailActivity again = open(JobDetailActivity.class, job("7"));
		waitFor(() -> again.findViewById(R.id.btn_collect).isSelected());
		again.findViewById(R.id.btn_collect).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		// lv is the earlier favourites list; it empties after the uncollect without being
		// reopened, so that screen hears the change.
		assertEquals(0, lv.getAdapter().getCount());
		// One log row for collecting and one for uncollecting, both with the action "collection".
		waitFor(() -> logs("job_log", "collection", "7") == 2);
	}

	@Test
	public void currentJobsShowActivityPanelAndPageOn() throws Exception {
		// 深圳 has 150 more jobs of this test only: two pages
		for (int i = 0; i < 150; i++)
			StubServer.table("job").add(new JSONObject().put("id", "p" + i).put("title", "分页岗位" + i).put("city", "0755")
					.put("tag", "1元").put("modify_time", "2000-01-01 00:00:00").put("end", StubServer.date(0)).put("look_count", "0").put("is_com_co", "0"));
		// Select index 3, the 深圳 of the test's comment, before the screen opens.
		Appdata.getInstance().SetSelect(3);
		// With the parent extra "NavigationActivity", the screen shows btn_before and hides the
		// city button, as checked below.
		HomeActivity home = open(HomeActivity.class, new Intent().putExtra("parent", "NavigationActivity"));
		ListView lv = (ListView) home.findViewById(R.id.listViewRecommend);
		// The first page holds 100 rows; 150 added plus 2 seeded 深圳 jobs make 152, so page 2
		// brings 52.
		waitFor(() -> titles(lv).size() == 100);
		assertEquals("获取成功", ShadowToast.getTextOfLatestToast());
		// newest first: the seeded 深圳 jobs, then the old paging ones
		assertEquals("婚礼跟拍摄影师", titles(lv).get(0));
		assertEquals(View.VISIBLE, home.findViewById(R.id.activity_pannel).getVisibility());
		assertEquals("新年兼职寄语", ((TextView) home.findViewById(R.id.et_bless)).getHint().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_before).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.btn_downarrow).getVisibility());
		// keys other than back are left to the system
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// a city menu closed without a choice, then scrolling to the bottom loads page 2
		home.openContextMenu(home.findViewById(R.id.btn_downarrow));
		// Closing the menu without a choice must leave the loaded list as it is, so paging still
		// starts from page 1's 100 rows.
		home.closeContextMenu();
		// Selecting the last row reaches the bottom of the list, which loads page 2.
		lv.setSelection(lv.getCount() - 1);
		waitFor(() -> titles(lv).size() == 152);
		// the activity panel leads to its comments
		home.doGoDetail(null);
		Intent it = shadowOf(home).getNextStartedActivity();
		assertEquals(CommentsListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1", it.getStringExtra("id"));
		assertEquals("3", it.getStringExtra("comment_count"));
		// joining while logged out asks for a login
		home.doJoin(null);
		assertEquals(QQRegisterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void jobTabAndGridFollowTheCityInUse() {
		Mainframe main = open(Mainframe.class, null);
		// Tab 1 holds the RecommendJobActivity, whose location picks 北京, as the grid then shows.
		main.getTabHost().setCurrentTab(1);
		RecommendJobActivity rec = (RecommendJobActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView lv = (ListView) rec.findViewById(R.id.listViewRecommend);
		TextView recCity = (TextView) rec.findViewById(R.id.btn_downarrow);
		waitFor(() -> titles(lv).size() > 0);
		assertEquals(List.of("展会英语翻译"), titles(lv));
		// the grid shows the city located on the job tab
		main.getTabHost().setCurrentTab(0);
		NavigationActivity nav = (NavigationActivity) JobGroup.group.getLocalActivityManager().getActivity("FirstActivity");
		assertEquals("北京", ((TextView) nav.findViewById(R.id.btn_downarrow)).getText().toString());
		HomeActivity home = (HomeActivity) tapCategory(11);
		ListView hl = (ListView) home.findViewById(R.id.listViewRecommend);
		// Three 北京 jobs for tile 11, and the spinner must be closed too.
		waitFor(() -> titles(hl).size() == 3 && !spinnerShown());
		// a city picked on the grid: both open lists follow it, each job once, no spinner left
		home.doBefore(null);
		nav.onContextItemSelected(new RoboMenuItem(2));
		// Idling delivers the city change to the job tab before its city label is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("上海", recCity.getText().toString());
		waitFor(() -> titles(lv).contains("车展礼仪小姐") && titles(hl).contains("车展礼仪小姐") && !spinnerShown());
		// Exactly two rows in this order in both lists: a city change heard by each list adds no
		// duplicate rows.
		assertEquals(List.of("车展礼仪小姐", "服装平面模特"), titles(lv));
		assertEquals(List.of("车展礼仪小姐", "服装平面模特"), titles(hl));
		// a list request heard once both lists are at their last page leaves no spinner
		rec.sendBroadcast(new Intent("com.dornevel.app.jz.getrecommend"));
		assertFalse(spinnerShown());
	}

	@Test
	public void coOpJobsOfTheLocatedCity() {
		RecommendJobActivity rec = open(RecommendJobActivity.class, null);
		ListView lv = (ListView) rec.findViewById(R.id.listViewRecommend);
		// the location stand-in reports 北京: chosen, and its co-op jobs listed
		waitFor(() -> titles(lv).size() > 0);
		assertEquals("北京", ((TextView) rec.findViewById(R.id.btn_downarrow)).getText().toString());
		// Locating 北京 also stores its city code 010 in Appdata.
		assertEquals("010", Appdata.getInstance().getCityCode());
		assertEquals(List.of("展会英语翻译"), titles(lv));
		View row = lv.getAdapter().getView(0, null, lv);
		// The IVCo mark is shown on the co-op job's row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.IVCo).getVisibility());
		assertEquals(View.VISIBLE, rec.findViewById(R.id.activity_pannel).getVisibility());
		// a row opens its detail
		lv.performItemClick(row, 0, 0);
		assertEquals("9", shadowOf(rec).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void aCityLocatedOutsideTheListOpensTheCityMenu() {
		// The located city is set through this property; 拉萨市 is not in the stored city list.
		System.setProperty("baidu.location.city", "拉萨市");
		try {
			open(HomeActivity.class, null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("选择城市", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			// No city is chosen for the user; the 选择城市 menu asks instead.
			assertFalse(Appdata.getInstance().isSelectCity());
		} finally {
			// Cleared in finally so a failed assertion cannot leak the city into later tests.
			System.clearProperty("baidu.location.city");
		}
	}

	@Test
	public void theJobTabsCityMenuClosedWithoutAChoiceOpensAgainAtTheNextLocation() {
		System.setProperty("baidu.location.city", "拉萨市");
		try {
			RecommendJobActivity rec = open(RecommendJobActivity.class, null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			// Dismissed without a choice, after which a new location is requested.
			menu.dismiss();
			LocationManager.getInstance(rec.getApplicationContext()).registerLocationClient();
			// Waits for a dialog other than the dismissed one: the menu is built again, not
			// reused.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
			assertEquals("选择城市", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			System.clearProperty("baidu.location.city");
		}
	}

	@Test
	public void cityMenuReloadsTheList() {
		// Index 0 is the city whose list holds 初中数学家教 and not 车展礼仪小姐.
		Appdata.getInstance().SetSelect(0);
		HomeActivity home = open(HomeActivity.class, null);
		ListView lv = (ListView) home.findViewById(R.id.listViewRecommend);
		waitFor(() -> titles(lv).contains("初中数学家教"));
		assertFalse(titles(lv).contains("车展礼仪小姐"));
		// Item 2 picks 上海, which relabels the city button and reloads the list.
		home.onContextItemSelected(new RoboMenuItem(2));
		TextView city = (TextView) home.findViewById(R.id.btn_downarrow);
		assertEquals("上海", city.getText().toString());
		waitFor(() -> titles(lv).contains("车展礼仪小姐"));
		assertEquals(List.of("车展礼仪小姐", "服装平面模特"), titles(lv));
		// the ended job is red, the running one green
		View ended = lv.getAdapter().getView(0, null, lv);
		// The time colour follows the day rule that HelperTest checks for
		// getToDays(getToDay(time)): the first 上海 job has ended and is red.
		assertEquals(home.getResources().getColor(R.color.rednormal), ((TextView) ended.findViewById(R.id.time)).getCurrentTextColor());
		View running = lv.getAdapter().getView(1, null, lv);
		assertEquals(home.getResources().getColor(R.color.green), ((TextView) running.findViewById(R.id.time)).getCurrentTextColor());
	}

	@Test
	public void searchKeepsHistoryAndShowsOutsideLinks() {
		SearchActivity s = open(SearchActivity.class, null);
		AutoCompleteTextView et = (AutoCompleteTextView) s.findViewById(R.id.etSearch);
		assertEquals(View.VISIBLE, s.findViewById(R.id.tvNoHistory).getVisibility());
		// A single character is rejected with a toast, before any request.
		et.setText("家");
		s.findViewById(R.id.Button1).performClick();
		assertEquals("输入字符必须大于2个", ShadowToast.getTextOfLatestToast());
		// The spaces around the term are trimmed: both the red span and the stored history read
		// 家教.
		et.setText(" 家教 ");
		s.findViewById(R.id.Button1).performClick();
		ListView lv = (ListView) s.findViewById(R.id.listViewShow);
		TextView yunyun = (TextView) s.findViewById(R.id.tvyunyun);
		waitFor(() -> titles(lv).size() == 1 && yunyun.getText().length() > 0);
		assertEquals(List.of("初中数学家教"), titles(lv));
		TextView count = (TextView) s.findViewById(R.id.tvResultCount);
		Spanned sp = (Spanned) count.getText();
		// The first colour span of the result count covers exactly the search term.
		ForegroundColorSpan red = sp.getSpans(0, sp.length(), ForegroundColorSpan.class)[0];
		assertEquals("家教", sp.subSequence(sp.getSpanStart(red), sp.getSpanEnd(red)).toString());
		// the outside page: its tab bar cut, its label turned into a link to more results, one link a job
		String page = yunyun.getText().toString();
		// The outside page's tab bar is cut, so its label 图片 no longer appears.
		assertFalse(page.contains("图片"));
		assertTrue(page.startsWith("云云") && page.contains("--来自云云搜索结果") && page.contains("更多结果"));
		ClickableSpan[] links = ((Spanned) yunyun.getText()).getSpans(0, page.length(), ClickableSpan.class);
		// Three links in all; the second one opens BrowserActivity with a search URL.
		assertEquals(3, links.length);
		links[1].onClick(yunyun);
		Intent it = shadowOf(s).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getStringExtra("url").startsWith("http://search.yunyun.com/Search.php?q="));
		// the browser loads the link and tells that the page has loaded
		BrowserActivity b = open(BrowserActivity.class, it);
		WebView wv = (WebView) b.findViewById(R.id.wv1);
		assertEquals(it.getStringExtra("url"), shadowOf(wv).getLastLoadedUrl());
		// onPageFinished is called by hand, and the browser answers with the loadurlsucceed
		// broadcast.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, it.getStringExtra("url"));
		List<Intent> sent = shadowOf(b.getApplication()).getBroadcastIntents();
		assertEquals("com.dornevel.app.jz.loadurlsucceed", sent.get(sent.size() - 1).getAction());
		// a term without jobs: the red term at its place in the tip
		et.setText("火星兼职");
		s.findViewById(R.id.Button1).performClick();
		TextView none = (TextView) s.findViewById(R.id.tvNoResult);
		waitFor(() -> none.getText().length() > 0);
		assertEquals(View.VISIBLE, s.findViewById(R.id.llNoResult).getVisibility());
		sp = (Spanned) none.getText();
		red = sp.getSpans(0, sp.length(), ForegroundColorSpan.class)[0];
		assertEquals("火星兼职", sp.subSequence(sp.getSpanStart(red), sp.getSpanEnd(red)).toString());
		// next time the stored term is offered, with the row that clears the history
		s.finish();
		s = open(SearchActivity.class, null);
		et = (AutoCompleteTextView) s.findViewById(R.id.etSearch);
		assertEquals(View.GONE, s.findViewById(R.id.tvNoHistory).getVisibility());
		// Two rows: 家教 and the row that clears the history, so the term that found no job was not
		// stored.
		assertEquals(2, et.getAdapter().getCount());
		assertEquals("家教", et.getAdapter().getItem(0));
		// Clicking row 1, the clear row, empties the history, so the next screen shows tvNoHistory
		// again.
		et.getOnItemClickListener().onItemClick(null, null, 1, 1);
		s.finish();
		s = open(SearchActivity.class, null);
		assertEquals(View.VISIBLE, s.findViewById(R.id.tvNoHistory).getVisibility());
	}

	@Test
	public void jobDetailWithItsAd() throws Exception {
		JobDetailActivity d = open(JobDetailActivity.class, job("5"));
		TextView title = (TextView) d.findViewById(R.id.TVTitle);
		waitFor(() -> title.getText().length() > 0);
		assertEquals("初中数学家教", title.getText().toString());
		assertEquals("80元/小时", ((TextView) d.findViewById(R.id.TVPrice)).getText().toString());
		// The end time text closes with 日结束.
		assertTrue(((TextView) d.findViewById(R.id.TVTime)).getText().toString().endsWith("日结束"));
		assertEquals("海珠区", ((TextView) d.findViewById(R.id.tvPlace)).getText().toString());
		// Job 5 shows a QQ contact and no email, and a call button instead of apply.
		assertEquals(View.VISIBLE, d.findViewById(R.id.LLQQLabel).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.LLEmailLabel).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_callnow).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.btn_apply).getVisibility());
		AdView ad = (AdView) d.findViewById(R.id.containerBody);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		// an unknown job: the failure told, the ad still shown
		JobDetailActivity none = open(JobDetailActivity.class, job("999"));
		AdView ad2 = (AdView) none.findViewById(R.id.containerBody);
		waitFor(() -> "获取失败：2".equals(ShadowToast.getTextOfLatestToast()) && ad2.getVisibility() == View.VISIBLE);
		// no job to share, keep or report
		none.findViewById(R.id.btn_share).performClick();
		// Signed in so collect and report are not stopped by the login check; they still start
		// nothing.
		signIn("xiaoming@app.example", "123456");
		none.findViewById(R.id.btn_collect).performClick();
		none.findViewById(R.id.btn_report).performClick();
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void reportScreenOpensFromTheDetail() throws Exception {
		JobDetailActivity d = open(JobDetailActivity.class, job("5"));
		TextView title = (TextView) d.findViewById(R.id.TVTitle);
		waitFor(() -> title.getText().length() > 0);
		// Reporting while logged out starts the login first.
		d.findViewById(R.id.btn_report).performClick();
		assertEquals(QQRegisterActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		signIn("xiaoming@app.example", "123456");
		d.findViewById(R.id.btn_report).performClick();
		Intent it = shadowOf(d).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), it.getComponent().getClassName());
		// The report screen gets the job id as to_id and the job title as to_nick.
		assertEquals("5", it.getStringExtra("to_id"));
		assertEquals("初中数学家教", it.getStringExtra("to_nick"));
	}

	/**
	 * Returns the message of the latest alert dialog, or null when none has been shown.
	 */
	static String dialogText() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		return dlg == null ? null : shadowOf(dlg).getMessage().toString();
	}

	@Test
	public void applyNeedsLoginNameAndPhone() throws Exception {
		JobDetailActivity d = open(JobDetailActivity.class, job("13"));
		View apply = d.findViewById(R.id.btn_apply);
		// Job 13 shows apply, with no applications yet.
		waitFor(() -> apply.getVisibility() == View.VISIBLE);
		assertEquals("已经报：0", ((TextView) d.findViewById(R.id.TVCount)).getText().toString());
		apply.performClick();
		assertEquals("请先登陆", dialogText());
		// This account lacks a name or phone, so apply is refused with a prompt to fill them in.
		signIn("dagang@app.example", "111111");
		apply.performClick();
		assertEquals("请填写姓名和手机号码", dialogText());
		signIn("xiaoming@app.example", "123456");
		apply.performClick();
		waitFor(() -> "成功报名".equals(dialogText()));
		apply.performClick();
		// A second apply by the same user is refused with 你已经报名.
		waitFor(() -> "你已经报名".equals(dialogText()));
		// left before the reply: no dialog on the closed screen
		apply.performClick();
		AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
		// Finishing before the reply arrives must close the spinner and show no new dialog.
		d.finish();
		waitFor(() -> !spinner.isShowing());
		assertSame(spinner, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void myApplications() throws Exception {
		signIn("xiaoming@app.example", "123456");
		ApplyJobActivity a = open(ApplyJobActivity.class, null);
		ListView lv = (ListView) a.findViewById(R.id.listViewRecommend);
		// My applications list the jobs applied for; the row shows its state 通过 and its place.
		waitFor(() -> titles(lv).contains("超市饮料促销员"));
		View row = lv.getAdapter().getView(titles(lv).indexOf("超市饮料促销员"), null, lv);
		assertEquals("通过", ((TextView) row.findViewById(R.id.ivtag)).getText().toString());
		assertEquals("正佳广场", ((TextView) row.findViewById(R.id.TVPlace)).getText().toString());
	}

	@Test
	public void callOrTextTheContact() throws Exception {
		JobDetailActivity d = open(JobDetailActivity.class, job("3"));
		View callnow = d.findViewById(R.id.btn_callnow);
		waitFor(() -> callnow.getVisibility() == View.VISIBLE);
		callnow.performClick();
		// The popup is held in the private field m_callnow_pw and is read by reflection.
		PopupWindow pw = ReflectionHelpers.getField(d, "m_callnow_pw");
		GridView grid = (GridView) pw.getContentView().findViewById(R.id.mygridview);
		// The popup offers three contact options.
		assertEquals(3, grid.getAdapter().getCount());
		// logged out: a login first
		grid.performItemClick(null, 0, 0);
		assertEquals(QQRegisterActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		signIn("xiaoming@app.example", "123456");
		grid.performItemClick(null, 0, 0);
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the job's contact number as a tel: URI.
		assertEquals("tel:13900000003", dial.getDataString());
		grid.performItemClick(null, 1, 1);
		Intent sms = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000003", sms.getDataString());
		// Each contact action writes one log row: one "call" and one "sendmessage".
		waitFor(() -> logs("job_log", "call", "3") == 1 && logs("job_log", "sendmessage", "3") == 1);
	}

	@Test
	public void shareAJob() {
		JobDetailActivity d = open(JobDetailActivity.class, job("8"));
		TextView title = (TextView) d.findViewById(R.id.TVTitle);
		waitFor(() -> title.getText().length() > 0);
		d.findViewById(R.id.btn_share).performClick();
		// Sharing writes a row for job 8 into the share table.
		waitFor(() -> StubServer.find("share", "id", "8") != null);
	}

	@Test
	public void eachAdActionWithItsLog() throws Exception {
		// Called before the loop, in which a type 5 ad must show the 分享中... toast.
		Appdata.getInstance().installWX(Appdata.getInstance());
		JobDetailActivity d = open(JobDetailActivity.class, job("4"));
		TextView title = (TextView) d.findViewById(R.id.TVTitle);
		waitFor(() -> title.getText().length() > 0);
		AdView ad = (AdView) d.findViewById(R.id.containerBody);
		View banner = ad.findViewById(R.id.iv_banner);
		// Indexed by ad type: 0 opens the browser, 1 to 4 start the listed actions, and 5 starts
		// nothing.
		String[] expect = { BrowserActivity.class.getName(), Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_INSERT_OR_EDIT, Intent.ACTION_VIEW, null };
		for (JSONObject o : StubServer.table("ad")) {
			int type = o.getInt("type");
			ad.parseAD(o.toString());
			// Only a type 0 ad hides its btn_do button.
			int button = type == 0 ? View.GONE : View.VISIBLE;
			waitFor(() -> ad.getVisibility() == View.VISIBLE && ad.findViewById(R.id.btn_do).getVisibility() == button);
			banner.performClick();
			Intent it = shadowOf(d).getNextStartedActivity();
			if (type == 0)
				assertEquals(o.getString("url"), it.getStringExtra("url"));
			if (type == 4) { // the package downloaded, then handed to the installer
				assertEquals("正在下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
				Intent[] install = { it };
				// The array lets the lambda keep the install intent once it starts after the
				// download, since the lambda cannot assign a local variable.
				waitFor(() -> install[0] != null || (install[0] = shadowOf(d).getNextStartedActivity()) != null);
				it = install[0];
			}
			if (type == 5)
				assertEquals("分享中...", ShadowToast.getTextOfLatestToast());
			// Compares the component class when the intent names one and the action otherwise, or
			// null when nothing started.
			assertEquals(expect[type], it == null ? null : it.getComponent() != null ? it.getComponent().getClassName() : it.getAction());
			// Each ad click adds at least one ad_log row with that ad's type and id.
			waitFor(() -> logs("ad_log", o.optString("type"), o.optString("id")) >= 1);
		}
	}
}
