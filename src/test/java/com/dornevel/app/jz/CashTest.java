/*
 * Robolectric tests drive the comment screen, the report screen, the withdrawal form, and the
 * lists of cash requests and invited users against an in-process stub server. Each test signs in
 * with the inherited signIn, opens an activity from an intent, and waits on toasts through
 * waitFor. It then checks list rows and the records each action leaves in StubServer tables. The
 * helpers open activities through the full lifecycle, send a touch pull, read TextViews and pick
 * the newest matching server record. The invite test removes the users it adds in a finally block,
 * so later checks see only the seeded table.
 */
package com.dornevel.app.jz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.dornevel.appData.jz.Appdata;
import com.dornevel.host.AppTestCase;

import stubserver.StubServer;

/** Comments on an activity, reports, withdrawals, my cash requests and my invited users. */
public class CashTest extends AppTestCase {

	/**
	 * Sets the intent's target to c and runs create, start and resume through setup, so the
	 * returned activity has its views laid out and its start-up requests already sent; the
	 * caller's intent is changed in place.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** Opens the comments of an activity as HomeActivity's activity panel does. */
	private static CommentsListActivity openComments(String id, String count, String joinTitle) {
		// The extras are the ones the comment screen reads: id picks the stub thread,
		// comment_count is passed as a string and content carries HTML markup.
		Intent it = new Intent().putExtra("id", id).putExtra("title", "校园招聘会").putExtra("content", "<b>本周六</b>在体育馆")
				.putExtra("comment_count", count).putExtra("images", "");
		// join_title is added only when given; a screen opened with it by a signed-in user is
		// expected to post that text as a comment on its own.
		if (joinTitle != null)
			it.putExtra("join_title", joinTitle);
		return open(CommentsListActivity.class, it);
	}

	/**
	 * A down, move and up sequence at x 100, starting at y 10 and moving dy pixels down, 50 ms
	 * apart, all dispatched synchronously. With dy 5 the list must ask for nothing; with dy 400 it
	 * loads the next page.
	 */
	private static void pull(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}

	private static String text(View root, int id) {
		// The cast is unchecked, so id must name a TextView under root or this throws.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void waitToast(String text) {
		// Only the latest toast is compared, so a matching toast that was already replaced by
		// another one is never seen.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The last record of a server table whose key holds the value. */
	private static JSONObject last(String table, String key, String value) {
		// Scans the whole table and overwrites found on each match, so the result is the record
		// added last; null when nothing matches. optString yields "" for a missing key.
		JSONObject found = null;
		for (JSONObject o : StubServer.table(table))
			if (o.optString(key).equals(value))
				found = o;
		return found;
	}

	@Test
	public void readCommentsPageAndPullToRefresh() throws Exception {
		CommentsListActivity a = openComments("1", "3", null);
		ListView list = (ListView) a.findViewById(R.id.listViewShow);
		waitToast("获取成功");
		assertEquals("校园招聘会", text(a.getWindow().getDecorView(), R.id.app_title));
		// Thread 1 holds three comments; the adapter count is one more because position 0 is a
		// header, so comments start at position 1 with floors counting down from 3.
		assertEquals(1 + 3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("小明", text(row, R.id.TVname));
		assertEquals("3楼", text(row, R.id.TVfloor));
		assertEquals("1楼", text(list.getAdapter().getView(3, null, list), R.id.TVfloor));
		// a pull shorter than the header asks for nothing
		ShadowToast.reset();
		// A 5-pixel pull stays under the header height; the sleep gives any request it might start
		// time to answer before checking that no toast appeared.
		pull(list, 5);
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(ShadowToast.getTextOfLatestToast());
		// a pull past it loads the next page, which is empty
		pull(list, 400);
		waitToast("没有更多了");
		assertEquals(1 + 3, list.getAdapter().getCount());
		ShadowToast.reset();
		// This is asserted without waiting, so once an empty page has been seen, asking for more
		// must answer at once on the main thread.
		a.moreComment(null);
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void postCommentAndReply() throws Exception {
		CommentsListActivity a = openComments("801", "0", null);
		ListView list = (ListView) a.findViewById(R.id.listViewShow);
		EditText box = (EditText) a.findViewById(R.id.editTextComment);
		// Thread 801 starts empty, so the first page load ends with the no-more toast.
		waitToast("没有更多了");
		box.setText("好活动");
		// Signed out, posting is refused with a toast and the QQ register screen is started.
		a.comment(null);
		assertEquals("您还没有登陆，请先登陆哦，亲！", ShadowToast.getTextOfLatestToast());
		assertEquals(QQRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		signIn("xiaoming@app.example", "123456");
		// Text made only of spaces counts as empty.
		box.setText("  ");
		a.comment(null);
		assertEquals("输入内容不能空", ShadowToast.getTextOfLatestToast());
		box.setText("好活动");
		a.comment(null);
		waitToast("发布成功");
		// A successful post clears the box and puts the new comment at position 1 as floor 1.
		assertEquals("", box.getText().toString());
		assertEquals("1楼", text(list.getAdapter().getView(1, null, list), R.id.TVfloor));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.dornevel.app.action.commentsucceed".equals(i.getAction())));
		String firstId = last("comment", "to_id", "801").getString("id");
		// tapping a comment opens the reply area; the reply names it
		View row = list.getAdapter().getView(1, null, list);
		// Clicking a comment row makes it the reply target; the next post carries that comment's
		// id in reply and is prefixed with the target's nick and quoted text.
		list.performItemClick(row, 1, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ReplyArea).getVisibility());
		box.setText("同意");
		ShadowToast.reset();
		a.comment(null);
		waitToast("发布成功");
		JSONObject reply = last("comment", "to_id", "801");
		assertEquals(firstId, reply.getString("reply"));
		assertEquals("回复@小明 \"好活动\":同意", reply.getString("content"));
		assertEquals(View.GONE, a.findViewById(R.id.ReplyArea).getVisibility());
		// The reply becomes floor 2 and takes the top row, so the list stays newest first.
		assertEquals("2楼", text(list.getAdapter().getView(1, null, list), R.id.TVfloor));
	}

	@Test
	public void postWhileThePageLoads() throws Exception {
		signIn("xiaoming@app.example", "123456");
		// A comment is seeded into thread 805 before the screen opens, so the page load has
		// something to return.
		StubServer.table("comment").add(new JSONObject().put("id", StubServer.nextId("comment")).put("to_id", "805").put("content", "早就报名了")
				.put("time", StubServer.date(0)).put("from_nick", "小红").put("from_id", "1002").put("reply", ""));
		Intent it = new Intent().putExtra("id", "805").putExtra("title", "义卖").putExtra("content", "").putExtra("comment_count", "1");
		// created only: the page request and the comment both go out before either reply is read
		CommentsListActivity a = Robolectric.buildActivity(CommentsListActivity.class, it).create().get();
		((EditText) a.findViewById(R.id.editTextComment)).setText("一起去");
		ShadowToast.reset();
		a.comment(null);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		ListView list = (ListView) a.findViewById(R.id.listViewShow);
		boolean shown = false; // the page's comment is in the list, with the new one
		// Starts at 1 to skip the header; the seeded comment must survive beside the posted one,
		// so neither reply replaces the other's rows.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			shown |= text(list.getAdapter().getView(i, null, list), R.id.TVcontent).equals("早就报名了");
		assertTrue(shown);
	}

	@Test
	public void blessTextPostedOnJoining() throws Exception {
		signIn("xiaoming@app.example", "123456");
		// Signed in before opening, so join_title is posted at once and appears as the first
		// comment.
		CommentsListActivity a = openComments("802", "0", "祝活动圆满成功");
		ListView list = (ListView) a.findViewById(R.id.listViewShow);
		waitToast("发布成功");
		assertEquals("祝活动圆满成功", last("comment", "to_id", "802").getString("content"));
		assertEquals("祝活动圆满成功", text(list.getAdapter().getView(1, null, list), R.id.TVcontent));
	}

	@Test
	public void voiceInputGoesIntoTheBox() {
		CommentsListActivity a = openComments("803", "0", null);
		EditText box = (EditText) a.findViewById(R.id.editTextComment);
		box.setText("活动");
		// The cursor sits at offset 0, so recognized text is inserted before the existing text:
		// the result is the spoken words followed by the original words.
		box.setSelection(0);
		a.voice(null);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals(1234, asked.requestCode);
		// Feeds the recognizer result back under the request code the screen used.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("很好的"))));
		assertEquals("很好的活动", box.getText().toString());
	}

	@Test
	public void shareToWeChatAndQQ() throws Exception {
		CommentsListActivity a = openComments("804", "0", null);
		// Registers the WeChat API first, as share needs it; the share then writes a record to the
		// stub share table keyed by the activity id.
		Appdata.getInstance().installWX(a); // as Mainframe does at start
		a.share(null);
		assertEquals("分享中...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> last("share", "id", "804") != null);
		assertEquals("校园招聘会", last("share", "id", "804").getString("title"));
		a.qzshare(null);
		// Signed out, the QQ share starts an activity without the share flag.
		assertNull(shadowOf(a).getNextStartedActivity().getStringExtra("share"));
		signIn("xiaoming@app.example", "123456");
		a.qzshare(null);
		Intent qq = shadowOf(a).getNextStartedActivity();
		assertEquals(QQRegisterActivity.class.getName(), qq.getComponent().getClassName());
		assertEquals("true", qq.getStringExtra("share"));
		// Signed in, the QQ register screen gets share "true" and a summary that embeds the
		// activity title in quotes.
		assertEquals("亲，我参加了大学生兼职手机app的一个活动:\"校园招聘会\".赶紧到安卓市场下载后参与哦~", qq.getStringExtra("summary"));
	}

	private static ReportActivity openReport(String id) {
		// The tip line shows to_nick, so ids 9000 to 9002 give distinct tips.
		return open(ReportActivity.class, new Intent().putExtra("to_id", id).putExtra("to_nick", "兼职" + id));
	}

	@Test
	public void reportJobEachType() throws Exception {
		signIn("xiaoming@app.example", "123456");
		// Spinner positions 0, 1 and 2 map to action_type values 0, 1 and 100.
		String[] types = { "0", "1", "100" };
		for (int pos = 0; pos < 3; pos++) {
			ReportActivity a = openReport("900" + pos);
			assertEquals("您将举报：兼职900" + pos, text(a.getWindow().getDecorView(), R.id.tvTips));
			((Spinner) a.findViewById(R.id.sptype)).setSelection(pos);
			// Lets the spinner's selection callback run before reporting.
			waitFor(() -> true);
			// Position 2 needs written content: an empty report is refused with a toast, and the
			// content is then stored with the record.
			if (pos == 2) {
				a.tell(null);
				assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
				((EditText) a.findViewById(R.id.etContent)).setText("要先交押金");
			}
			a.tell(null);
			waitToast("非常感谢您的反馈");
			assertTrue(a.isFinishing());
			assertEquals(types[pos], last("report", "to_id", "900" + pos).getString("action_type"));
			ShadowToast.reset();
		}
		assertEquals("要先交押金", last("report", "to_id", "9002").getString("content"));
		// A second report on the same target is refused by the server, yet the screen still
		// finishes.
		ReportActivity again = openReport("9000");
		again.tell(null);
		waitToast("亲,您已经举报过了哦！");
		assertTrue(again.isFinishing());
	}

	@Test
	public void requestWithdrawal() throws Exception {
		signIn("cash3@app.example", "200303");
		// An account without private details is sent straight to the private info screen when the
		// form opens.
		ApplyCashActivity unverified = open(ApplyCashActivity.class, new Intent());
		assertEquals(SetPirvateInfoActivity.class.getName(), shadowOf(unverified).getNextStartedActivity().getComponent().getClassName());

		signIn("cash2@app.example", "200202");
		// This account's balance is below the smallest withdrawal, so submitting gives the
		// low-balance toast.
		open(ApplyCashActivity.class, new Intent()).doNext(null);
		waitToast("亲，您的余额不足提现");

		signIn("cash1@app.example", "200101");
		ApplyCashActivity a = open(ApplyCashActivity.class, new Intent());
		// A ready account opens the form without any redirect.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("35.0元", text(a.getWindow().getDecorView(), R.id.tvrmbmoney));
		((RadioButton) a.findViewById(R.id.btnalipay)).setChecked(true);
		((RadioButton) a.findViewById(R.id.btn30)).setChecked(true);
		// Picking Alipay pre-fills the account field with the user's stored account, which can
		// then be overwritten.
		assertEquals("cash1@alipay.example", text(a.getWindow().getDecorView(), R.id.etContent));
		((EditText) a.findViewById(R.id.etContent)).setText("pay1@alipay.example");
		a.doNext(null);
		waitToast("提现申请已经提交，我们将在3个工作日内完成审核付款！");
		assertTrue(a.isFinishing());
		JSONObject req = last("cash", "uid", "2001");
		// The request records the method and amount as its title, the amount alone in
		// verify_count, and the account entered.
		assertEquals("支付宝30元", req.getString("from_nick"));
		assertEquals("30", req.getString("verify_count"));
		assertEquals("pay1@alipay.example", req.getString("account"));
		// At the 10000-coin-per-yuan rate seen in the balance test (90000 shown as 9.0元), 35.0元 is
		// 350000 coins, and 30元 taken off leaves 50000.
		assertEquals("50000", StubServer.find("user", "id", "2001").getString("money_count"));
		ShadowToast.reset();
		open(ApplyCashActivity.class, new Intent()).doNext(null);
		// A pending request blocks any new one until it has been reviewed.
		waitToast("亲，您上次申请未审核，需要审核过后才能再申请哦！");
	}

	@Test
	public void listMyCashRequests() throws Exception {
		signIn("xiaoming@app.example", "123456");
		MyApplyListActivity a = open(MyApplyListActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.listViewShow);
		waitFor(() -> list.getAdapter() != null);
		// Rows come newest first: pending, failed, then succeeded, each labelled with its
		// verify-state string.
		String[][] rows = { { "支付宝50元", "50", a.getString(R.string.verifying) }, { "支付宝30元", "30", a.getString(R.string.verifyfail) },
				{ "手机充值10元", "10", a.getString(R.string.verifysucceed) } };
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertArrayEquals(rows[i], new String[] { text(row, R.id.tvtitle), text(row, R.id.tvcount), text(row, R.id.tvverifytype) });
		}
		// the last row in view asks for the next page of this list, which is empty
		waitToast(a.getString(R.string.nomore));
		assertEquals(3, list.getAdapter().getCount());
		// 吴九州 has 130 requests of this test only: the second page adds to the first
		for (int i = 0; i < 130; i++)
			StubServer.table("cash").add(new JSONObject().put("id", 5000 + i).put("uid", "907").put("from_nick", "支付宝1元")
					.put("verify_count", "1").put("verify_type", "0").put("time", StubServer.date(0)));
		signIn("rank907@app.example", "rank907");
		MyApplyListActivity b = open(MyApplyListActivity.class, new Intent());
		ListView more = (ListView) b.findViewById(R.id.listViewShow);
		// The first page holds 100 rows; selecting the last one asks for the second page, which
		// adds the other 30.
		waitFor(() -> more.getAdapter() != null && more.getAdapter().getCount() == 100);
		more.setSelection(99);
		waitFor(() -> more.getAdapter().getCount() == 130);
		// the second page's reply ends its load, so the bottom asks for the third, which is empty
		ShadowToast.reset();
		more.setSelection(129);
		waitToast(b.getString(R.string.nomore));
	}

	@Test
	public void listUsersIInvited() throws Exception {
		signIn("xiaoming@app.example", "123456");
		InviteListActivity a = open(InviteListActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.listViewShow);
		waitFor(() -> list.getAdapter() != null);
		// The title count is derived from the seeded users whose invite_id is 1001, so it follows
		// the seed data.
		long invited = StubServer.table("user").stream().filter(u -> u.optString("invite_id").equals("1001")).count();
		assertEquals("我邀请的好友(" + invited + ")", text(a.getWindow().getDecorView(), R.id.app_title));
		View row = list.getAdapter().getView(0, null, list);
		// A name keeps its first character and is followed by two asterisks; the money column
		// shows the invited user's total_money_count.
		assertEquals("大**", text(row, R.id.tvtitle));
		assertEquals("90000", text(row, R.id.tvcount));

		// a full first page, then an empty second one: the rows stay, with no tip
		signIn("cash3@app.example", "200303");
		java.util.List<JSONObject> users = StubServer.table("user");
		for (int i = 0; i < 100; i++)
			users.add(new JSONObject().put("id", "98" + i).put("name", "友").put("invite_id", "2003").put("total_money_count", "0"));
		try {
			InviteListActivity full = open(InviteListActivity.class, new Intent());
			ListView rows = (ListView) full.findViewById(R.id.listViewShow);
			waitFor(() -> rows.getAdapter() != null);
			assertEquals("**", text(rows.getAdapter().getView(0, null, rows), R.id.tvtitle)); // a one-character name shows none of it
			// The bottom of a full page asks for a second one, which is empty: the no-more toast
			// is shown while the rows and list stay.
			rows.setSelection(99);
			waitToast(full.getString(R.string.nomore));
			assertEquals(View.VISIBLE, rows.getVisibility());
			assertEquals(View.GONE, full.findViewById(R.id.notInviteTips).getVisibility());
		} finally {
			// Removes the last 100 entries, which are the ones appended above as long as nothing
			// else was added meanwhile.
			users.subList(users.size() - 100, users.size()).clear();
		}

		signIn("cash2@app.example", "200202");
		InviteListActivity none = open(InviteListActivity.class, new Intent());
		// With nobody invited, the tip replaces the list and the title shows 0.
		waitFor(() -> none.findViewById(R.id.notInviteTips).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.listViewShow).getVisibility());
		assertEquals("我邀请的好友(0)", text(none.getWindow().getDecorView(), R.id.app_title));
	}
}
