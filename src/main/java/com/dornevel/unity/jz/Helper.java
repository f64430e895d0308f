/*
 * Static helpers shared by the screens: null-tolerant JSON wrappers, a comparator for server
 * lists, and day arithmetic on "yyyy-MM-dd" strings. It also trims text, handles the keyboard and
 * voice input, and supplies server error text, a cached device id, and network and package
 * queries. The login helpers read and clear the Appdata singleton. Parsed dates are UTC midnights
 * so differences come out in whole days, while today's date is taken from the device's default
 * time zone.
 */
package com.dornevel.unity.jz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.InputFilter;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dornevel.app.jz.LoginActivity;
import com.dornevel.app.jz.Mainframe;
import com.dornevel.app.jz.R;
import com.dornevel.appData.jz.Appdata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公共工具类
 */
public class Helper {

	// 语音识别的请求码，CommentsListActivity.onActivityResult按此值取结果
	private static final int VOICE_REQUEST_CODE = 1234;

	/**
	 * 24*60*60*1000 = 86400000. The L keeps the product a long, so nDays * DAY_MILLIS below is
	 * also computed in long.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	// 服务器返回码1..9依次对应的提示
	private static final int[] US_ERRORS = { R.string.US_OK, R.string.US_PARAM_NOT_CORRECT,
			R.string.US_EXCUTE_FAIL, R.string.US_PERMISSION_DENIED, R.string.US_HAS_LOGIN,
			R.string.US_HAS_LOGOUT, R.string.US_REPEAT_ACTION, R.string.US_USER_EXIST,
			R.string.US_LOGIN_ERROR };

	/**
	 * Filled by the first getDeviceUID call and reused for the life of the process.
	 */
	private static String m_strDeviceUID = null;

	/**
	 * JSON object whose reads never throw: getData gives "" for a missing key and "null" for a
	 * JSON null.
	 */
	public static class SmartJSONObject {
		private JSONObject m_obj;

		public SmartJSONObject(JSONObject obj) {
			m_obj = obj;
		}

		public String getData(String key) {
			// optString also turns numbers and booleans into text; for example, 3001 gives "3001".
			return m_obj.optString(key);
		}

		public JSONObject getObj() {
			return m_obj;
		}

		// JSON文本
		public String getString() {
			return m_obj.toString();
		}
	}

	/**
	 * JSON array whose getObj never throws: an index out of range, or an entry that is not an
	 * object, gives an empty JSONObject, so a caller's getString on it throws JSONException.
	 */
	public static class SmartJSONArray {
		private JSONArray m_array;

		public SmartJSONArray(JSONArray array) {
			m_array = array;
		}

		public int getLength() {
			return m_array.length();
		}

		public JSONObject getObj(int i) {
			// optJSONObject returns null for an index out of range or a non-object entry. That
			// null is replaced with a new empty object here.
			JSONObject obj = m_array.optJSONObject(i);
			return obj == null ? new JSONObject() : obj;
		}
	}

	/**
	 * Sorts by the value under the key, largest first: newest date first, highest number first.
	 * Two numbers compare as numbers; other text compares as strings, which orders
	 * "yyyy-MM-dd HH:mm:ss" times by date. Numbers come before other text, and a missing key
	 * counts as "".
	 */
	public static class SortByTime implements Comparator<JSONObject> {
		private String m_key;

		public SortByTime(String key) {
			m_key = key;
		}

		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			String strL = lhs.optString(m_key);
			String strR = rhs.optString(m_key);
			// For example, "12" and "9.5" compare numerically, so "12" sorts first, whereas
			// comparing the text would put "9.5" first.
			Double numL = toNumber(strL);
			Double numR = toNumber(strR);
			if (numL != null && numR != null)
				return Double.compare(numR, numL);
			if (numL != null)
				return -1;
			if (numR != null)
				return 1;
			// The operands are reversed for descending order: compare("b", "a") is
			// "a".compareTo("b") < 0, so "b" comes first.
			return strR.compareTo(strL);
		}

		private static Double toNumber(String s) {
			try {
				// Trimming lets " 42 " count as a number, while "" and "abc" throw and become
				// null.
				return Double.valueOf(s.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/**
	 * 点击后在应用内浏览器中打开链接
	 */
	public static class MyURLSpan extends ClickableSpan {
		private String m_url;
		private Context m_context;

		public MyURLSpan(String url, Context context) {
			m_url = url;
			m_context = context;
		}

		@Override
		public void onClick(View widget) {
			// Targets BrowserActivity by class name and passes the link as the "url" extra that
			// BrowserActivity loads.
			Intent it = new Intent().setClassName(m_context, "com.dornevel.app.jz.BrowserActivity");
			it.putExtra("url", m_url);
			m_context.startActivity(it);
		}
	}

	/*****************
	 * 日期：字符串以yyyy-MM-dd开头，后面可带时间（如yyyy-MM-dd HH:mm:ss），天数按日历日计算
	 **********/

	// 解析日期部分（按UTC零点），无效时返回null
	private static Date parseDate(String date) {
		if (date == null)
			return null;
		// Non-lenient parsing rejects month 00 or 13 and day 32, so "0000-00-00 00:00:00" counts
		// as unset. Parsing stops after the date, so a trailing time is accepted and dropped.
		SimpleDateFormat format = dateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			return format.parse(date.trim());
		} catch (ParseException e) {
			// "", "null" and other non-dates land here.
			return null;
		}
	}

	private static SimpleDateFormat dateFormat(String pattern) {
		// Locale.US keeps the digits ASCII whatever the device language. UTC has no daylight
		// saving, so consecutive midnights are always exactly DAY_MILLIS apart.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	// 今天加nDays天，格式yyyy-MM-dd；getToDay(0)即今天
	public static String getToDay(int nDays) {
		// Calendar.add rolls over months and years; adding 1 on the last day of a month gives the
		// 1st of the next.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, nDays);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
	}

	// date加nDays天，格式yyyy-MM-dd；date无效时返回""
	public static String getToDay(String date, int nDays) {
		Date d = parseDate(date);
		if (d == null)
			return "";
		// Adding whole days to a UTC midnight lands on another midnight. For example, nDays 2 on
		// the 30th of a 30-day month gives the 2nd of the next month.
		return dateFormat("yyyy-MM-dd").format(new Date(d.getTime() + nDays * DAY_MILLIS));
	}

	// 从from到to的天数，to在前为负；任一日期无效时返回0
	public static long getDiffDays(String from, String to) {
		Date dFrom = parseDate(from);
		Date dTo = parseDate(to);
		if (dFrom == null || dTo == null)
			return 0;
		// Both values are UTC midnights, so the division is exact. Two days apart gives 172800000
		// / 86400000 = 2, and any time part was already dropped by parsing.
		return (dTo.getTime() - dFrom.getTime()) / DAY_MILLIS;
	}

	// 从今天到date的天数，已过去为负
	public static long getToDays(String date) {
		// A date equal to today gives 0, tomorrow gives 1, and yesterday gives -1.
		return getDiffDays(getToDay(0), date);
	}

	// 显示为"MM月dd日"，date无效时返回""
	public static String getMonthDays(String date) {
		Date d = parseDate(date);
		if (d == null)
			return "";
		// Only letters are pattern letters, so 月 and 日 print literally; the fifth of March shows
		// as "03月05日".
		return dateFormat("MM月dd日").format(d);
	}

	// 时间是否已设置（""、"null"、"0000-00-00 00:00:00"等都无效）
	public static boolean isTimeValid(String time) {
		return parseDate(time) != null;
	}

	/**
	 * A later trial still counts while it is done, or while its window (up to day 2 after
	 * joining) is open. nDiff is the days from joining to today.
	 */
	public static boolean isSecondTasteValid(long nDiff, String time) {
		// nDiff 2 with an unset time still counts; nDiff 3 counts only if time holds a valid date.
		return isTimeValid(time) || nDiff <= 2;
	}

	/*****************
	 * 文本
	 **********/

	// 最多保留nMax个字符，超出时bEllipsis为true则加"..."
	public static String SmartText(String text, int nMax, boolean bEllipsis) {
		if (text == null)
			return "";
		// Counts code points, so a character made of two chars counts once and the cut never
		// splits a pair. For example, 12 characters with nMax 10 and bEllipsis true give the first
		// 10 plus "...".
		if (text.codePointCount(0, text.length()) <= nMax)
			return text;
		String str = text.substring(0, text.offsetByCodePoints(0, nMax));
		return bEllipsis ? str + "..." : str;
	}

	// 服务器的HTML文本转为显示用的纯文本，保留换行
	public static String outToTextArea(String text) {
		if (text == null)
			return "";
		// Newlines become <br> before parsing because fromHtml treats a bare newline as a space.
		// "\r\n" is replaced first so it yields one break, not two.
		return Html.fromHtml(text.replace("\r\n", "\n").replace("\n", "<br>")).toString();
	}

	public static InputFilter[] getInputFilter(int nMax) {
		return new InputFilter[] { new InputFilter.LengthFilter(nMax) };
	}

	public static int getInt(String s, int def) {
		try {
			// " 7 " gives 7. Null (caught as NullPointerException), "" and values beyond int range
			// all give def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		} catch (NullPointerException e) {
			return def;
		}
	}

	public static boolean isEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/*****************
	 * 界面
	 **********/

	// 收起键盘
	public static void HideIME(Window window, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
	}

	// 开始语音识别，结果由activity的onActivityResult(1234)接收
	public static void beginVoice(Activity activity, String prompt) {
		Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		it.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		try {
			// The result handler must match this request code to read the recognised text.
			activity.startActivityForResult(it, VOICE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// When no app handles ACTION_RECOGNIZE_SPEECH, the exception is caught and a toast is
			// shown instead, so this method never throws for that case.
			Toast.makeText(activity, "亲，您的手机没有语音识别程序", Toast.LENGTH_LONG).show();
		}
	}

	/*****************
	 * 登录状态
	 **********/

	// 已登录返回true；未登录时提示并打开登录界面
	public static boolean checkLogin(Context context) {
		if (Appdata.getInstance().isLogin())
			return true;
		Toast.makeText(context, R.string.nologin, Toast.LENGTH_SHORT).show();
		Intent it = new Intent(context, LoginActivity.class);
		// Starting an activity from a service or the application context requires
		// FLAG_ACTIVITY_NEW_TASK, so the flag is added only for non-Activity contexts.
		if (!(context instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
		return false;
	}

	/**
	 * Forgets the session in memory and in the preferences, then rebuilds the main frame, so every
	 * tab shows the logged-out state, with the login screen on top.
	 */
	public static void Logout(Context context) {
		Appdata.getInstance().clearData();
		// Empty values replace the stored session, so a later start finds nothing to log in with.
		Appdata.getInstance().WriteSharedPreferences("", "");
		Intent main = new Intent(context, Mainframe.class);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// startActivities starts the array in order, so LoginActivity ends on top of Mainframe.
		// CLEAR_TOP removes the screens above an existing Mainframe.
		context.startActivities(new Intent[] { main, new Intent(context, LoginActivity.class) });
	}

	// 未登录时不需要绑定邮箱，返回true
	public static boolean hasBindEmail() {
		Appdata app = Appdata.getInstance();
		if (!app.isLogin())
			return true;
		String email = app.getEmail();
		// An email of "" or the text "null" (what optString gives for a JSON null) counts as
		// unbound.
		return email.length() > 0 && !email.equals("null");
	}

	// 服务器返回码的提示文字
	public static String getError(Context context, int code) {
		// Codes 1..9 index the array at code-1: 1 gives US_OK and 9 gives US_LOGIN_ERROR. 0,
		// negatives and 10 or more get the generic text with the code appended, such as
		// "亲，出了点小差错：12".
		if (code >= 1 && code <= US_ERRORS.length)
			return context.getString(US_ERRORS[code - 1]);
		return "亲，出了点小差错：" + code;
	}

	public static void checkErrorCode(Context context, int code) {
		Toast.makeText(context, getError(context, code), Toast.LENGTH_LONG).show();
	}

	/**
	 * The device's ANDROID_ID, or a random id kept in the preferences when there is none. It is
	 * kept after the first call, and a null context uses the application.
	 */
	public static String getDeviceUID(Context context) {
		if (m_strDeviceUID == null) {
			if (context == null)
				context = Appdata.getInstance();
			String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// When ANDROID_ID comes back null or empty, a UUID under "uuid" in the app preferences
			// is used. It is created on first need, so the same id survives restarts.
			if (uid == null || uid.length() == 0) {
				SharedPreferences sp = context.getSharedPreferences(Appdata.PREFS_NAME, Context.MODE_PRIVATE);
				uid = sp.getString("uuid", "");
				if (uid.length() == 0) {
					uid = UUID.randomUUID().toString();
					// commit writes synchronously, so the new id is stored before it is returned.
					sp.edit().putString("uuid", uid).commit();
				}
			}
			m_strDeviceUID = uid;
		}
		return m_strDeviceUID;
	}

	/*****************
	 * 网络与应用
	 **********/

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which each query below treats as false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isAvailable();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWIFI(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only the type of the active network is checked, not whether it is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// 应用是否已安装
	public static boolean isContainPackage(Context context, String packageName) {
		try {
			// A missing package throws NameNotFoundException, which maps to false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 启动应用，未安装或没有启动界面时返回false
	public static boolean startApp(Context context, String packageName) {
		Intent it = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (it == null)
			return false;
		// Needed when context is not an activity; it also opens the other app in its own task.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
		return true;
	}
}
