/*
 * Robolectric tests of the account screens against a stub HTTP server. Each test opens activities
 * through their full lifecycle and drives their views or public click handlers. It then checks
 * toasts, the next started intent, the Appdata session and the records StubServer holds. Replies
 * arrive asynchronously, so each check after a request first waits on a condition such as a toast,
 * finishing or a loaded list. Most tests sign in first through signIn; the others start logged out
 * and some run failedAutoLogin.
 */
package com.dornevel.app.jz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dornevel.adapter.jz.VolunteerItemAdapter;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.host.AppTestCase;
import com.dornevel.service.jz.LoginService;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;

import stubserver.StubServer;

public class AccountsTest extends AppTestCase {

	static <T extends Activity> T open(Class<T> c, Intent it) {
		// setup() runs the lifecycle through resume and makes the activity visible, so views are
		// laid out and list rows exist before a test reads them.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static <T extends Activity> T open(Class<T> c) {
		return open(c, null);
	}

	static <T extends View> T view(Activity a, int id) {
		// Generic findViewById lets the caller's variable type choose the view class without a
		// cast.
		return a.findViewById(id);
	}

	/** Clicks and waits for the toast that the reply (or a local check) shows. */
	static String click(View v) {
		// The reset matters: a toast left from an earlier step would otherwise satisfy the wait at
		// once.
		ShadowToast.reset();
		v.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent next(Activity a) {
		// Returns the most recently started intent and removes it, so two calls in a row read the
		// starts newest first, as the logout test relies on.
		return shadowOf(a).getNextStartedActivity();
	}

	static JSONObject user(String id) {
		// Looks up the user record the stub holds for this id, so a test can check what a request
		// stored.
		return StubServer.find("user", "id", id);
	}

	/** What a fresh install does at start: the auto-login fails, and brings the city and volunteer lists. */
	static void failedAutoLogin() {
		// create() runs only the service's onCreate. The short idle lets posted main-thread work
		// run, then the wait holds until the volunteer list arrives, which the registration test
		// needs for its suggestions.
		Robolectric.buildService(LoginService.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		waitFor(() -> Appdata.getInstance().getVolunteerList() != null);
	}

	@Test
	public void settingTabLoggedOutThenLoggedIn() throws Exception {
		SettingActivity a = open(SettingActivity.class);
		assertEquals(View.VISIBLE, view(a, R.id.loginArea).getVisibility());
		assertEquals(View.GONE, view(a, R.id.label_info).getVisibility());
		assertEquals(View.GONE, view(a, R.id.listViewMine).getVisibility());
		ListView normal = view(a, R.id.listViewNormal);
		// Logged out, the normal list has three rows, and the third opens the disclaimer.
		assertEquals(3, normal.getChildCount());
		normal.performItemClick(normal.getChildAt(2), 2, 2);
		assertEquals(DisclaimerActivity.class.getName(), next(a).getComponent().getClassName());
		a.releasejob(null);
		// While logged out, releasejob shows the not-logged-in toast and queues LoginActivity.
		assertEquals("亲，您还没有登录哦", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());

		signIn("ac.setting@app.example", "pw3001");
		// The broadcast makes the already open screen re-read the session. Idling the main looper
		// delivers it before the checks.
		a.sendBroadcast(new Intent("com.dornevel.app.jz.action.bindqqsucceed"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, view(a, R.id.loginArea).getVisibility());
		assertEquals(View.VISIBLE, view(a, R.id.label_info).getVisibility());
		assertEquals("陈设置", ((TextView) view(a, R.id.text_real_name)).getText().toString());
		assertEquals("3001", ((TextView) view(a, R.id.text_id)).getText().toString());
		assertEquals("86%", ((TextView) view(a, R.id.info_finish)).getText().toString());
		ListView mine = view(a, R.id.listViewMine), other = view(a, R.id.listViewOther);
		// A second idle lets the lists' adapters lay out their rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, mine.getChildCount());
		assertEquals(3, other.getChildCount());
		assertEquals("我的收藏", ((TextView) mine.getChildAt(0).findViewById(R.id.TVtitle)).getText().toString());
		other.performItemClick(other.getChildAt(2), 2, 2);
		assertEquals(BindInviteIdActivity.class.getName(), next(a).getComponent().getClassName());
		view(a, R.id.label_info).performClick();
		assertEquals(ModifyInfoActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void loginWithEmailThenLogout() throws Exception {
		failedAutoLogin();
		LoginActivity a = open(LoginActivity.class);
		EditText email = view(a, R.id.editTextEmail), psw = view(a, R.id.editTextPsw);
		View login = view(a, R.id.btn_login);
		assertEquals("Email地址不能为空！", click(login));
		// The surrounding spaces are deliberate: the saved user is later checked without them, and
		// the password with a trailing space still logs in.
		email.setText(" ac.setting@app.example ");
		assertEquals("输入密码不能为空！", click(login));
		psw.setText("wrong");
		assertEquals("邮箱或密码错误", click(login));
		psw.setText("pw3001 ");
		login.performClick();
		waitFor(a::isFinishing);
		assertTrue(Appdata.getInstance().isLogin());
		assertEquals("3001", Appdata.getInstance().getValue("id"));
		assertEquals("ac.setting@app.example", Appdata.getInstance().ReadSharedPreferences(false).get("user"));
		// the preferences cache still holds the stored values after the failed auto-login
		Appdata.getInstance().initCollectionData();
		// The newly logged-in account starts with no collected jobs.
		assertEquals(0, Appdata.getInstance().getCollectDataList().size());

		SettingActivity s = open(SettingActivity.class);
		// After logout, the session id and the stored data both read as "".
		s.changeAccount(null);
		assertFalse(Appdata.getInstance().isLogin());
		assertEquals("", Appdata.getInstance().getValue("id"));
		assertEquals("", Appdata.getInstance().ReadSharedPreferences(false).get("data"));
		// the main frame is rebuilt with the login screen on top
		assertEquals(LoginActivity.class.getName(), next(s).getComponent().getClassName());
		assertEquals(Mainframe.class.getName(), next(s).getComponent().getClassName());
		Appdata.getInstance().initCollectionData();
	}

	@Test
	public void registerWithInviterFromVolunteerList() throws Exception {
		failedAutoLogin();
		RegisterActivity a = open(RegisterActivity.class);
		EditText email = view(a, R.id.editTextEmail);
		EditText psw = view(a, R.id.editTextPsw), sure = view(a, R.id.editTextPswSure);
		email.setText("new.student@app.example");
		psw.setText("abc123");
		sure.setText("abc124");
		// The local checks are hit one at a time: the unchecked agreement first, then mismatched
		// passwords, then an address with no domain dot. This fixes their order.
		a.register(null);
		assertEquals("请勾选协议", ShadowToast.getTextOfLatestToast());
		((CheckBox) view(a, R.id.cbtn_Accept)).setChecked(true);
		a.register(null);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		sure.setText("abc123");
		email.setText("new.student@app");
		a.register(null);
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		email.setText("xiaoming@app.example");
		// Reset before the server call, since the previous toast would satisfy the wait.
		ShadowToast.reset();
		a.register(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// An existing account's address gets the server's user-exists reply.
		assertEquals("该用户已存在", ShadowToast.getTextOfLatestToast());

		AutoCompleteTextView vol = view(a, R.id.autoEditTextAmd);
		assertEquals(View.VISIBLE, vol.getVisibility());
		// Typing filters the volunteer list loaded by failedAutoLogin. Moving focus to the email
		// field then fills the chosen volunteer's id, name and school.
		vol.requestFocus();
		vol.setText("华南师范");
		VolunteerItemAdapter adapter = (VolunteerItemAdapter) vol.getAdapter();
		waitFor(() -> adapter.getLastMatch() != null);
		email.requestFocus();
		assertEquals("3001 陈设置 华南师范大学", vol.getText().toString());
		email.setText("new.student@app.example");
		a.register(null);
		waitFor(a::isFinishing);
		assertEquals(Mainframe.class.getName(), next(a).getComponent().getClassName());
		assertTrue(Appdata.getInstance().isLogin());
		// The stub stored the inviter id taken from the chosen suggestion.
		assertEquals("3001", StubServer.find("user", "email", "new.student@app.example").getString("invite_id"));
		// the session is saved, so that a profile change and the next start find it
		assertEquals("new.student@app.example", Appdata.getInstance().ReadSharedPreferences(false).get("user"));
		assertTrue(Appdata.getInstance().ReadSharedPreferences(false).get("data").contains(Appdata.getInstance().getToken()));
	}

	@Test
	public void qqSignInThenBindEmailAndShare() throws Exception {
		// With no extras, the screen signs in by QQ and finishes on its own.
		QQRegisterActivity a = open(QQRegisterActivity.class);
		waitFor(a::isFinishing);
		assertTrue(Appdata.getInstance().isLogin());
		assertEquals("QQTESTOPENID0000000000000000001", Appdata.getInstance().getValue("openid"));

		Intent it = new Intent().putExtra("bindEmail", true);
		QQRegisterActivity b = open(QQRegisterActivity.class, it);
		View bind = view(b, R.id.btn_register);
		assertEquals(View.VISIBLE, bind.getVisibility());
		EditText email = view(b, R.id.editTextEmail);
		email.setText("xiaoming@app.example");
		// A taken address gets the server's error and the screen stays open.
		assertEquals("邮箱已经存在，请使用其他邮箱注册，谢谢！", click(bind));
		// nanoTime keeps the address unique, so reruns against the same stub data do not collide.
		String mine = "qq" + System.nanoTime() + "@app.example";
		email.setText(mine);
		bind.performClick();
		waitFor(b::isFinishing);
		assertEquals(ModifyInfoActivity.class.getName(), next(b).getComponent().getClassName());
		assertEquals(mine, Appdata.getInstance().getEmail());
		assertTrue(Helper.hasBindEmail());

		// With share extras, the same screen shares and finishes with a success toast.
		it = new Intent().putExtra("share", "1").putExtra("comment", "好活动").putExtra("summary", "一起来");
		QQRegisterActivity c = open(QQRegisterActivity.class, it);
		waitFor(c::isFinishing);
		assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setPassword() throws Exception {
		signIn("ac.password@app.example", "pw3002");
		SetPasswordActivity a = open(SetPasswordActivity.class);
		EditText p1 = view(a, R.id.etContent), p2 = view(a, R.id.etContent1);
		p1.setText("new3002");
		p2.setText("new3003");
		a.bind(null);
		// Mismatched passwords are rejected before the content is checked.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		p1.setText("   ");
		p2.setText("   ");
		a.bind(null);
		// Whitespace-only passwords pass the equality check and are then rejected as invalid
		// input.
		assertEquals("输入字符不合法", ShadowToast.getTextOfLatestToast());
		p1.setText("new3002");
		p2.setText("new3002");
		a.bind(null);
		waitFor(a::isFinishing);
		assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
		// signIn returns the reply, and code 1 confirms that the new password works.
		assertEquals(1, signIn("ac.password@app.example", "new3002").getInt("code"));
	}

	@Test
	public void fillRealNameInfo() throws Exception {
		signIn("ac.profile@app.example", "pw3003");
		SetPirvateInfoActivity a = open(SetPirvateInfoActivity.class);
		// The reminder toast appears as soon as the screen opens.
		assertEquals("提现前请填写真实信息，审核通过后才能提现", ShadowToast.getTextOfLatestToast());
		((EditText) view(a, R.id.etrealname)).setText("林实名");
		a.doNext(null);
		// With only the real name filled in, doNext asks for all the information.
		assertEquals("请认真填写信息，审核通过后将不能修改", ShadowToast.getTextOfLatestToast());
		((EditText) view(a, R.id.etuid)).setText("20140007");
		((EditText) view(a, R.id.etphone)).setText("13900003003");
		view(a, R.id.btn_next).performClick();
		waitFor(a::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JSONObject u = user("3003");
		// All three fields reached the stub's record for this user.
		assertEquals("林实名 20140007 13900003003", u.get("real_name") + " " + u.get("uid") + " " + u.get("phone"));
	}

	@Test
	public void changeSchoolAndSex() throws Exception {
		signIn("ac.profile@app.example", "pw3003");
		ModifyInfoActivity info = open(ModifyInfoActivity.class);
		ListView edit = view(info, R.id.listViewEdit), base = view(info, R.id.listViewBase);
		// Four editable rows are listed, and row 0 is the school.
		assertEquals(4, edit.getChildCount());
		edit.performItemClick(edit.getChildAt(0), 0, 0);
		Intent it = next(info);
		// The intent captured from the list click is opened directly, since Robolectric does not
		// start it.
		ModifyActivity m = open(ModifyActivity.class, it);
		EditText field = view(m, R.id.editText);
		assertEquals("广州大学", field.getText().toString());
		String realName = user("3003").getString("real_name");
		field.setText("华南农业大学");
		view(m, R.id.button).performClick();
		waitFor(m::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("华南农业大学", user("3003").getString("school"));
		// Only the school changed on the server; the real name read before the edit is the same.
		assertEquals(realName, user("3003").getString("real_name"));
		// The saved session data already holds the new school.
		assertTrue(Appdata.getInstance().ReadSharedPreferences(false).get("data").contains("华南农业大学"));
		// Delivering RESULT_OK for the original request makes the info screen refresh its rows;
		// idling lets the list redraw.
		shadowOf(info).receiveResult(it, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("学校  华南农业大学", ((TextView) edit.getChildAt(0).findViewById(R.id.TVtitle)).getText().toString());

		// The sex row's "woman" button sends the change at once and stores sex 1.
		assertEquals("修改成功", click(base.getChildAt(1).findViewById(R.id.woman)));
		assertEquals(1, Appdata.getInstance().getValueInt("sex"));
		assertEquals("1", user("3003").getString("sex"));
		base.performItemClick(base.getChildAt(2), 2, 2);
		assertEquals(SetPasswordActivity.class.getName(), next(info).getComponent().getClassName());
	}

	@Test
	public void bindInviterId() throws Exception {
		signIn("ac.invite@app.example", "pw3004");
		BindInviteIdActivity a = open(BindInviteIdActivity.class);
		EditText id = view(a, R.id.etContent);
		View bind = view(a, R.id.btnBind);
		// Four attempts in order: an empty id, the user's own id, an unknown id, then a valid
		// inviter.
		assertEquals("邀请者ID不能为空", click(bind));
		id.setText("3004");
		assertEquals("邀请者ID不能为自己", click(bind));
		id.setText("99999");
		assertEquals("对不起，该用户不存在！", click(bind));
		id.setText("3001");
		assertEquals("绑定成功", click(bind));
		// A successful bind closes the screen.
		assertTrue(a.isFinishing());
		assertEquals("3001", user("3004").getString("invite_id"));
		BindInviteIdActivity b = open(BindInviteIdActivity.class);
		// Reopening shows the bound id and hides the bind button, so an inviter is bound only
		// once.
		assertEquals("您已绑定邀请人ID：3001", ((TextView) view(b, R.id.tvMyBind)).getText().toString());
		assertEquals(View.GONE, view(b, R.id.btnBind).getVisibility());
	}

	@Test
	public void changeAvatarFromGalleryThenShownFromServer() throws Exception {
		signIn("ac.avatar@app.example", "pw3005");
		File cached = new File(Constant.APP_AVATAR_FOLDER + "3005.jpg");
		// a failed download (no avatar stored yet) leaves no cache file behind
		assertNull(SettingActivity.loadAvatarFromUrl("http://app.example/userdata/avatar/3005.jpg"));
		assertFalse(cached.exists());
		SettingActivity a = open(SettingActivity.class);
		// Tapping the avatar opens a menu dialog, whose local-picture button starts ACTION_PICK.
		view(a, R.id.avatar).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.btn_local_pic).performClick();
		Intent pick = next(a);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = next(a);
		// The picked image goes to the crop action with the same Uri.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Object shown = ((ImageView) view(a, R.id.avatar)).getDrawable();
		// The crop result carries a 200x200 bitmap in the "data" extra.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertNotNull(((ImageView) view(a, R.id.avatar)).getDrawable());
		// The avatar view gets a new drawable right away, before the upload finishes.
		assertNotSame(shown, ((ImageView) view(a, R.id.avatar)).getDrawable());
		// Waits until the stub user has an image_big value, showing that the upload reached the
		// server.
		waitFor(() -> !user("3005").optString("image_big").isEmpty());

		// Deleting the cached file forces the next screen to fetch the avatar from the server, and
		// the last check shows that it caches it again.
		assertTrue(cached.delete());
		signIn("ac.avatar@app.example", "pw3005");
		SettingActivity b = open(SettingActivity.class);
		waitFor(() -> ((ImageView) view(b, R.id.avatar)).getDrawable() != null);
		assertTrue(cached.exists());
	}

	@Test
	public void dialHotlineAndReleaseJobPage() throws Exception {
		signIn("ac.setting@app.example", "pw3001");
		SettingActivity a = open(SettingActivity.class);
		a.callmaster(null);
		Intent dial = next(a);
		// The hotline opens in the dialer rather than being called directly.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:020-85550000", dial.getDataString());
		a.releasejob(null);
		Intent browse = next(a);
		assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
		String url = browse.getStringExtra("url");
		// The release-job page URL ends with the signed-in session's token.
		assertEquals("http://app.example/api/doMakeJob/token-ac-3001", url);
		// A GET returns the form; the form-encoded POST after it stores a job, whose title, city
		// and tag are then read back from the stub.
		assertTrue(http(url, null).contains("<form"));
		assertTrue(http(url, "title=%E5%8F%91%E4%BC%A0%E5%8D%95&content=ok&tag=100&city=020").contains("发布成功"));
		JSONObject job = StubServer.find("job", "user_id", "3001");
		assertEquals("发传单 020 100", job.get("title") + " " + job.get("city") + " " + job.get("tag"));
	}

	static String http(String url, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A body turns the request into a POST through setDoOutput; without one it is a plain GET.
		// The reply is read as UTF-8.
		if (post != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(post.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void aboutLinksAndButtons() throws Exception {
		AboutActivity a = open(AboutActivity.class);
		TextView tips = view(a, R.id.tvTips);
		assertTrue(tips.getText().toString().startsWith("大学生兼职 版本 1.0"));
		assertTrue(tips.getMovementMethod() instanceof LinkMovementMethod);
		Helper.MyURLSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), Helper.MyURLSpan.class);
		// The about text holds exactly one MyURLSpan. Calling its onClick starts BrowserActivity
		// with the link.
		assertEquals(1, links.length);
		links[0].onClick(tips);
		Intent it = next(a);
		assertEquals(BrowserActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("http://www.app.example", it.getStringExtra("url"));
		view(a, R.id.btnCallmaster).performClick();
		assertEquals(Intent.ACTION_DIAL, next(a).getAction());
		// the two update buttons ask the server for the newest beta and stable versions
		view(a, R.id.btnCheckBeta).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.2测试版"));
		// Reset so the next wait sees only the dialog from the stable-version button.
		ShadowAlertDialog.reset();
		view(a, R.id.btnGoBack).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.1"));
	}

	@Test
	public void sendFeedback() throws Exception {
		signIn("ac.setting@app.example", "pw3001");
		FeedbackActivity a = open(FeedbackActivity.class);
		EditText content = view(a, R.id.etContent);
		content.setText("  ");
		a.tell(null);
		// Whitespace-only content counts as empty.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		String text = "收藏的工作过期后希望能自动提醒我，另外希望增加按薪酬排序的功能。";
		content.setText(text);
		a.tell(null);
		waitFor(a::isFinishing);
		assertEquals("非常感谢您的反馈", ShadowToast.getTextOfLatestToast());
		JSONObject f = StubServer.find("feedback", "content", text);
		// The stored feedback carries the signed-in user's email.
		assertEquals("ac.setting@app.example", f.getString("email"));
	}

	@Test
	public void disclaimer() throws Exception {
		DisclaimerActivity a = open(DisclaimerActivity.class);
		assertEquals("免责声明", ((TextView) view(a, R.id.app_title)).getText().toString());
		view(a, R.id.btn_before).performClick();
		// The back button only finishes the screen.
		assertTrue(a.isFinishing());
	}
}
