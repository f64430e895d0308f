/*
 * Shows one task's details and walks the user through doing it: installing an app, registering
 * through a link, or opening a link, and then reporting the result to a server. The task JSON is
 * fetched when the page sends itself a broadcast; its receiver posts to the detail API and calls
 * initData. initData reads the local join-history record to fill the three trial rows and the
 * commit button, and for install tasks checks the time elapsed since m_curTime to decide between a
 * retry prompt and a submit. Downloads are handed to a service by broadcast, and progress and
 * completion come back through the same receiver. A Handler then updates the progress bar, and a
 * wake lock keeps the screen bright while the progress dialog is open.
 */
package com.dornevel.app.jz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.AsyncImageLoader;
import com.dornevel.unity.jz.DatabaseUtil;
import com.dornevel.service.jz.DownloadService;
import com.dornevel.unity.jz.FileUtil;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DutyDetailActivity extends DSActivity {
	private TextView m_TVTitle;
	private TextView m_TVContent;
	private TextView m_TVCommitType;
	private TextView m_tvPrice;
	private TextView m_tvPackageSize;
	private TextView m_tvNextPrice;
	private TextView m_tvFirstTaste;
	private TextView m_tvSecondTaste;
	private TextView m_tvThreeTaste;
	private TextView m_tvFirstTasteCount;
	private TextView m_tvSecondTasteCount;
	private TextView m_tvThreeTasteCount;
	private TextView m_tvFirstState;
	private TextView m_tvSecondState;
	private TextView m_tvThreeState;
	private ImageView m_imgTitle;
	private Button m_btnCommit;
	/**
	 * Task id kept as a string; it is parsed with Helper.getInt where a number is needed, with a
	 * fallback when it is not numeric.
	 */
	private String m_id = "0";
	/**
	 * Written in onResume, so it holds the id of the most recently resumed detail page.
	 */
	public static String m_shownId = "0"; // 前台详情页的任务id，供下载服务判断

	/**
	 * Trial states: initData moves from ST_NODO to ST_DOING when less than DEF_DISTANCE seconds
	 * have passed since m_curTime, and to ST_DONED otherwise.
	 */
	private static final int ST_NODO = 0;
	private static final int ST_DOING = 1;
	private static final int ST_DONED = 2;
	private int m_curState = ST_NODO;
	/**
	 * Threshold in seconds, checked against the time elapsed since m_curTime and against the
	 * m_secCount tick counter.
	 */
	private static int DEF_DISTANCE = 80;

	private Helper.SmartJSONObject m_jobObj = null;
	/**
	 * Start of the current trial in epoch milliseconds. The value 0 means no trial has started,
	 * and initData then skips the timing check; m_secCount holds the seconds already counted.
	 */
	private long m_curTime = 0L;
	private long m_secCount = 0L;

	/**
	 * Set once initData finds a finished trial; doAction reads it.
	 */
	private boolean m_tasteFinish = false;
	/**
	 * True when a local join record exists, so doReturn asks the server to update that join
	 * instead of starting a new commit.
	 */
	private boolean m_bUpdateTaste = false;
	/**
	 * Makes doReturn submit only once; it is saved and restored so recreation does not submit
	 * again.
	 */
	private boolean m_hascommit = false;
	/**
	 * Taken from the launching intent; it fires a single autotaste broadcast after the first
	 * initData.
	 */
	private boolean m_autoDoAction = false;
	private DatabaseUtil.JoinDutyBean m_join_history_obj = null;
	private ProgressDialog m_progressDialog = null; // 等待服务器回复的进度框，页面销毁时随之关闭

	private static PowerManager pManager;
	private static PowerManager.WakeLock mWakeLock;

	/**
	 * Saves the id, the raw task JSON, the timer start and the commit flag. The JSON is written
	 * only when it has loaded, and onCreate restores only when that key exists, so an early save
	 * leads to a fresh fetch. m_curState is not saved; initData recomputes it from m_curTime.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", m_id);
		if (m_jobObj != null)
			outState.putString("dutyObj", m_jobObj.getObj().toString());
		outState.putLong("curTime", m_curTime);
		outState.putBoolean("hascommit", m_hascommit);
	}

	private ImageLoader mAsyncImageLoader;

	private String sdpath;
	private String FileName;
	private String mFilePath;
	private boolean isFileExist = false;
	private Dialog mDownloadDialog;
	private ProgressBar mProgress = null;

	private int progress;
	/**
	 * Message codes understood by the handler below.
	 */
	public static final int delay_commit = 0x01;
	public static final int update_progress = 0x02;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.duty_detail);

		m_TVTitle = (TextView) findViewById(R.id.app_title);
		m_TVContent = (TextView) findViewById(R.id.content);
		m_TVCommitType = (TextView) findViewById(R.id.committype);
		m_tvPrice = (TextView) findViewById(R.id.tvPrice);
		m_tvPackageSize = (TextView) findViewById(R.id.tvPackageSize);
		m_tvNextPrice = (TextView) findViewById(R.id.tvNextPrice);

		m_tvFirstTasteCount = (TextView) findViewById(R.id.tvFirstCount);
		m_tvSecondTasteCount = (TextView) findViewById(R.id.tvSecondCount);
		m_tvThreeTasteCount = (TextView) findViewById(R.id.tvThreeCount);

		m_tvFirstTaste = (TextView) findViewById(R.id.tvFirstTaste);
		m_tvSecondTaste = (TextView) findViewById(R.id.tvSecondTaste);
		m_tvThreeTaste = (TextView) findViewById(R.id.tvThreeTaste);
		m_tvFirstState = (TextView) findViewById(R.id.tvFirstState);
		m_tvSecondState = (TextView) findViewById(R.id.tvSecondState);
		m_tvThreeState = (TextView) findViewById(R.id.tvThreeState);

		m_imgTitle = (ImageView) findViewById(R.id.imgTitle);
		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		m_btnCommit = (Button) findViewById(R.id.btnCommit);

		// Register the broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		// Besides the download-service events, the receiver listens for its own getdutydetail
		// action, which is how the page starts the detail request.
		intentFilter.addAction("com.dornevel.app.jz.getdutydetail");
		intentFilter.addAction("com.dornevel.app.action.downloadsucceed");
		intentFilter.addAction("com.dornevel.app.jz.loadurlsucceed");
		intentFilter.addAction("com.dornevel.app.jz.autotaste");
		intentFilter.addAction("com.dornevel.app.action.stopdownload");
		intentFilter.addAction("com.dornevel.app.action.alrealdydownload");
		intentFilter.addAction("com.dornevel.app.action.install");
		intentFilter.addAction("com.dornevel.app.action_download_updateprogress");
		intentFilter.addAction("com.dornevel.app.action_JUMP");
		intentFilter.addAction("com.dornevel.app.action.responsequery");
		// Registered here and unregistered in onDestroy, so events still arrive while the page is
		// paused.
		registerReceiver(br, intentFilter);

		mAsyncImageLoader = new ImageLoader(DutyDetailActivity.this);
		// Restore path: rebuild the task from saved JSON rather than asking the server again.
		if (savedInstanceState != null && savedInstanceState.containsKey("dutyObj")) {
			m_id = savedInstanceState.getString("id");
			try {
				m_jobObj = new Helper.SmartJSONObject(new JSONObject(savedInstanceState.getString("dutyObj")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			m_curTime = savedInstanceState.getLong("curTime");
			m_hascommit = savedInstanceState.getBoolean("hascommit");
			initData();
		} else {
			m_curState = ST_NODO;
			Intent intentFrom = getIntent();
			Bundle bd = intentFrom.getExtras();
			// Fresh start: the launching intent must carry an "id" extra; "autoTaste" defaults to
			// false.
			m_id = bd.getString("id");
			m_autoDoAction = bd.getBoolean("autoTaste");
			// 请求接口返回app数据
			Intent intent = new Intent("com.dornevel.app.jz.getdutydetail");
			sendBroadcast(intent);
		}

		// Asks the download side about this id; a responsequery broadcast back makes the receiver
		// open the progress dialog.
		sendBroadcast(new Intent("com.dornevel.app.action.querydownload")
				.putExtra("id", m_id));
	}

	public void onDestroy() {
		super.onDestroy();
		// Closes a spinner whose request is still in flight so it does not stay attached to the
		// destroyed window.
		if (m_progressDialog != null)
			m_progressDialog.dismiss();
		unregisterReceiver(br);
	}

	public void onResume() {
		super.onResume();
		// 友盟统计
		StatService.onResume(this);
		MobclickAgent.onResume(DutyDetailActivity.this);
		m_shownId = m_id;
		// Re-runs initData on every resume, so coming back from the launched app or browser
		// re-checks the elapsed time and refreshes the button.
		if (m_jobObj != null)
			initData();
		
		// Locks the page to landscape when no orientation was requested.
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
            //横屏   
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
           System.out.println("屏幕切换");
        }
	}

	/**
	 * Dispatches on the broadcast action; each branch runs on the main thread.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dornevel.app.jz.getdutydetail")) {
				final ProgressDialog progressDialog = ProgressDialog.show(DutyDetailActivity.this, null, "亲，稍等片刻哦...", true,
							false);
				progressDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Kept in a field so onDestroy can close it if the page goes away first.
				m_progressDialog = progressDialog;
				HttpUtilService httpService = new HttpUtilService(Appdata
						.getInstance().getToken());
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", m_id);
				// On code 1 the "data" object becomes the task and the page is filled. Other codes
				// go to Helper.checkErrorCode, and a reply that is not JSON is shown raw in a
				// toast.
				httpService.AsynPost(new HttpUtilService.CallbackListener() {
					public void callback(String result) {
						progressDialog.dismiss();
						Log.i("get_duty_detail", result);
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 1) {
								JSONObject objData = obj
										.getJSONObject("data");
								m_jobObj = new Helper.SmartJSONObject(objData);
								initData();
								Toast ta = Toast.makeText(
										DutyDetailActivity.this, "获取成功",
										Toast.LENGTH_LONG);
								ta.show();
							} else {
								Helper.checkErrorCode(DutyDetailActivity.this,code);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast toast = Toast.makeText(
									DutyDetailActivity.this, result,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}, "/api/get_duty_detail", params);
			} else if (action.equals("com.dornevel.app.action.install")) {
				// An install event starts the trial timer, like loadurlsucceed below.
				m_curTime = System.currentTimeMillis();
			} else if (action.equals("com.dornevel.app.jz.loadurlsucceed")) {
				m_curTime = System.currentTimeMillis();
			} else if (action.equals("com.dornevel.app.jz.autotaste")) {
				// Auto trial: runs the same path as the action button, with no view.
				doAction(null);
			} else if(action.equals("com.dornevel.app.action_download_updateprogress")) {
				// Stores the percentage in a field and lets the handler apply it to the bar.
				progress = intent.getIntExtra("progress", 0);
				handler.sendEmptyMessage(update_progress);
			}else if(action.equals("com.dornevel.app.action.downloadsucceed")){
				// Marks the package as present, shows "download complete", closes the progress
				// dialog and releases the screen lock taken when it opened.
				isFileExist = true;
				m_btnCommit.setText(R.string.downloadcomplete);
				if(mDownloadDialog != null) mDownloadDialog.dismiss();
				unlockKeepScreenOff();
			}else if(action.equals("com.dornevel.app.action_JUMP")){
				finish();
			}else if(action.equals("com.dornevel.app.action.responsequery")){
				DutyDetailActivity.this.showDownloadDialog();
			}
		}
	};

	/**
	 * Builds the package path from the SD path plus "download/" and the task title, so title "Foo"
	 * gives "<sd>/download/Foo". download() reuses mFilePath for every type, but the button is
	 * relabelled only for install tasks.
	 */
	private void setIfFileExist(){
		sdpath = DownloadService.getSDPath() + "/";
		FileName = m_jobObj.getData("title");
		mFilePath = sdpath + "download/" + FileName;
		if(isneedDownload()&&FileUtil.isExist(mFilePath)){
			isFileExist = true;
			m_btnCommit.setText(R.string.downloadcomplete);
		}
	}
	
	/**
	 * Types "0" and "1" show the package size and leave the button label to the other methods.
	 * Types "2" and "3" set the label themselves, and any other type changes nothing.
	 */
	private void toggleUpReturn() {
		String type = m_jobObj.getData("type");
		String strAction = "";
		String strType = "";
		if (type.equals("0")) {
			strAction = getString(R.string.AT_INSTALL);
			strType = getString(R.string.DT_DOWNLOADREGISTER);
			m_tvPackageSize.setVisibility(View.VISIBLE);
		} else if (type.equals("1")) {
			strAction = getString(R.string.AT_INSTALL);
			strType = getString(R.string.DT_ACTIVITY);
			m_tvPackageSize.setVisibility(View.VISIBLE);
		} else if (type.equals("2")) {
			strAction = getString(R.string.AT_REGISTER);
			strType = getString(R.string.DT_LINKREGISTER);
			m_btnCommit.setText(strAction);
		} else if (type.equals("3")) {
			strAction = getString(R.string.AT_LINKTO);
			strType = getString(R.string.DT_LINK);
			m_btnCommit.setText(strAction);
		}
	}

	/**
	 * With no join record, the button reads "download now" and the reward shown is
	 * first_cash_count, or cash_count when that is "0" (first "0", cash "5" gives "+5"). Otherwise
	 * nDiff counts the days from the first trial to today. Day 0 waits for the second trial, due
	 * the day after the first trial. Days 1–2 offer the second trial unless it is done. Days 3–4
	 * offer a restart if it was missed, or else wait for the third trial, due five days after the
	 * first. Days 5–7 offer the third trial only when the second is done.
	 */
	private void toggleDownloadState(DatabaseUtil.JoinDutyBean obj) {
		if (obj == null) {
			Log.i("joindutybean", "null");
			m_btnCommit.setText(R.string.downloadnow);
			String strFirstCount = m_jobObj.getData("first_cash_count");
			if (strFirstCount.equals("0")) {
				m_tvNextPrice.setText("+" + m_jobObj.getData("cash_count"));
			} else {
				m_tvNextPrice.setText("+" + strFirstCount);
			}
		} else {
			obj.Log();
			Log.i("day", "" + obj.JOIN_DUTY_KEY_FIRST_TIME + "-----"
					+ Helper.getToDay(0));
			long nDiff = Helper.getDiffDays(obj.JOIN_DUTY_KEY_FIRST_TIME,Helper.getToDay(0));
			String strSecondTasteDay = Helper.getMonthDays(Helper.getToDay(obj.JOIN_DUTY_KEY_FIRST_TIME,1));
			String strThreeTasteDay = Helper.getMonthDays(Helper.getToDay(obj.JOIN_DUTY_KEY_FIRST_TIME,5));
			Log.i("nDiff", "-----" + nDiff);
			// Example: first trial two days ago with no second trial gives nDiff 2, so the button
			// reads "taste now" and the label shows "+second_cash_count".
			if (nDiff >= 0 && nDiff < 1) {
				m_btnCommit.setText(R.string.btn_wait_taste);
				m_tvNextPrice.setText(strSecondTasteDay + "体验获得+"
						+ m_jobObj.getData("second_cash_count"));
			} else if (nDiff >= 1 && nDiff <= 2) {
				if (obj.isSecondTaste()) {
					m_btnCommit.setText(R.string.btn_wait_taste);
					m_tvNextPrice.setText(strThreeTasteDay + "体验获得+"
							+ m_jobObj.getData("three_cash_count"));
				} else {
					m_btnCommit.setText(R.string.btn_taste_now);
					m_tvNextPrice.setText("+"
							+ m_jobObj.getData("second_cash_count"));
				}
			} else if (nDiff > 2 && nDiff < 5) {
				if (!obj.isSecondTaste()) {
					m_btnCommit.setText(R.string.btn_again);
					m_tvNextPrice.setText("");
				} else {
					m_btnCommit.setText(R.string.btn_wait_taste);
					m_tvNextPrice.setText(strThreeTasteDay + "体验获得+"
							+ m_jobObj.getData("three_cash_count"));
				}
			} else if (nDiff >= 5 && nDiff <= 7) {
				if (!obj.isThreeTaste() && obj.isSecondTaste()) {
					m_btnCommit.setText(R.string.btn_taste_now);
					m_tvNextPrice.setText("+"+ m_jobObj.getData("three_cash_count"));
				} else {
					m_btnCommit.setText(R.string.btn_again);
					m_tvNextPrice.setText("");
				}
			} else {
				m_btnCommit.setText(R.string.btn_again);
			}
		}
	}

	/**
	 * The trial timer starts only when the app actually launched.
	 */
	public void startApp(View v) {
		if (Helper.startApp(DutyDetailActivity.this,
				m_jobObj.getData("brief"))) {
			m_curTime = System.currentTimeMillis();
		}
	}

	/**
	 * Looks up the join record by the logged-in user's id and the task id (-1 when m_id is not
	 * numeric), then sets the button state and the three reward counts. With a record, each trial
	 * row shows its date with red "finished" colours, or plain text with green "unfinished"
	 * colours. The database is opened and closed within this call.
	 */
	public void initHistoryData() {
		DatabaseUtil help = new DatabaseUtil(this);
		help.open();
		m_join_history_obj = help.fetchJoinLog(Appdata.getInstance().getValueInt("id"), Helper.getInt(m_id, -1));
		toggleDownloadState(m_join_history_obj);

		m_tvFirstTasteCount.setText(m_jobObj.getData("first_cash_count"));
		m_tvSecondTasteCount.setText(m_jobObj.getData("second_cash_count"));
		m_tvThreeTasteCount.setText(m_jobObj.getData("three_cash_count"));

		if (m_join_history_obj != null) {
			m_bUpdateTaste = true;
			Resources res = getResources();
			// 加载颜色
			int redColor = res.getColor(R.color.rednormal);
			int redLightColor = res.getColor(R.color.lightRed);
			int greenColor = res.getColor(R.color.green);
			int greenLightColor = res.getColor(R.color.lightGreen);
			if (m_join_history_obj.isFirstTaste()) {
				String str = getString(R.string.firstTaste) + "("+ Helper.getMonthDays(m_join_history_obj.JOIN_DUTY_KEY_FIRST_TIME)+ ")";
				m_tvFirstTaste.setText(str);
				m_tvFirstState.setText(R.string.hasfinishduty);
				m_tvFirstState.setTextColor(redColor);
				m_tvFirstState.setBackgroundColor(redLightColor);
			} else {
				m_tvFirstTaste.setText(R.string.firstTaste);
				m_tvFirstState.setText(R.string.nofinishduty);
				m_tvFirstState.setTextColor(greenColor);
				m_tvFirstState.setBackgroundColor(greenLightColor);
			}
			if (m_join_history_obj.isSecondTaste()) {
				String str = getString(R.string.secondTaste) + "("+ Helper.getMonthDays(m_join_history_obj.JOIN_DUTY_KEY_SECOND_TIME)+ ")";
				m_tvSecondTaste.setText(str);
				m_tvSecondState.setText(R.string.hasfinishduty);
				m_tvSecondState.setTextColor(redColor);
				m_tvSecondState.setBackgroundColor(redLightColor);
			} else {
				m_tvSecondTaste.setText(R.string.secondTaste);
				m_tvSecondState.setText(R.string.nofinishduty);
				m_tvSecondState.setTextColor(greenColor);
				m_tvSecondState.setBackgroundColor(greenLightColor);
			}

			if (m_join_history_obj.isThreeTaste()) {
				String str = getString(R.string.threeTaste) + "("+ Helper.getMonthDays(m_join_history_obj.JOIN_DUTY_KEY_THREE_TIME)+ ")";
				m_tvThreeTaste.setText(str);
				m_tvThreeState.setText(R.string.hasfinishduty);
				m_tvThreeState.setTextColor(redColor);
				m_tvThreeState.setBackgroundColor(redLightColor);
			} else {
				m_tvThreeTaste.setText(R.string.threeTaste);
				m_tvThreeState.setText(R.string.nofinishduty);
				m_tvThreeState.setTextColor(greenColor);
				m_tvThreeState.setBackgroundColor(greenLightColor);
			}
		} else {
			m_bUpdateTaste = false;
		}

		help.close();

	}

	/**
	 * Reads the join record afresh and does nothing when none exists. Otherwise it posts the join
	 * id to update_duty_taste and, on code 1, writes the returned trial type and time into the
	 * local record.
	 */
	public void updateJoinData() {
		DatabaseUtil help = new DatabaseUtil(this);
		help.open();
		DatabaseUtil.JoinDutyBean obj = help.fetchJoinLog(Appdata.getInstance().getValueInt("id"), Helper.getInt(m_id, -1));
		help.close();

		if (obj != null) {
			final ProgressDialog progressDialog = ProgressDialog.show(DutyDetailActivity.this, null, "亲，稍等片刻哦...", true,
						false);
			progressDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog = progressDialog;

			HttpUtilService httpService = new HttpUtilService(Appdata
					.getInstance().getToken());
			Map<String, String> params = new HashMap<String, String>();
			params.put("jid", obj.JOIN_DUTY_KEY_JOIN_ID + "");
			httpService.AsynPost(new HttpUtilService.CallbackListener() {
				public void callback(String result) {
					progressDialog.dismiss();
					Log.i("JOIN_DUTY_UPDATE_TASTE", result);
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 1) {
							JSONObject objData = obj.getJSONObject("data");
							int type = objData.getInt("type");

							DatabaseUtil helpTemp = new DatabaseUtil(DutyDetailActivity.this);
							helpTemp.open();
							helpTemp.updateJoinTaste(Appdata.getInstance()
									.getValueInt("id"), Helper
									.getInt(m_id, 0), type, objData
									.getString("time"));
							helpTemp.close();
							Toast ta = Toast.makeText(DutyDetailActivity.this,"体验成功", Toast.LENGTH_LONG);
							ta.show();
						} else {
							Helper.checkErrorCode(DutyDetailActivity.this, code);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast toast = Toast.makeText(DutyDetailActivity.this, result, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}, "/api/update_duty_taste", params);

		}

	}

	/**
	 * Order matters because later steps overwrite the button text. initHistoryData sets the label
	 * and m_bUpdateTaste, toggleUpReturn relabels link tasks, and setIfFileExist relabels an
	 * install task whose package file is already present.
	 */
	public void initData() {
		initHistoryData();
		toggleUpReturn();
		
		setIfFileExist();

		m_TVTitle.setText(m_jobObj.getData("title"));
		m_TVContent.setText(m_jobObj.getData("content"));
		m_TVCommitType.setText(m_jobObj.getData("commit_type"));
		m_tvPackageSize.setText(String.format(getString(R.string.packageSize),
				m_jobObj.getData("package_size")));
		m_tvPrice.setText(String.format(getString(R.string.owncash),
				m_jobObj.getData("cash_count")));

		// 检测是否需要截断弹框
		if (isneedDownload()) {
			// Example: a trial started 30 s ago gives sec 30, which is below DEF_DISTANCE, so the
			// state is ST_DOING and the retry dialog opens. At 100 s the state is ST_DONED and
			// doReturn submits. With no timer the previous state stands.
			if (m_curTime > 0L) {
				// 判断是否计时器值大于设定值
				long sec = (System.currentTimeMillis() - m_curTime) / 1000L;
				// A negative difference, when the clock moved back, falls through to ST_DONED.
				if (sec >= 0L && sec < DEF_DISTANCE) {
					m_secCount = sec;
					m_curState = ST_DOING;
				} else {
					m_curState = ST_DONED;
				}
			}

			if (m_curState == ST_DOING) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("您的体验不够一分钟，请重新体验");
				builder.setPositiveButton("好的，重新体验",
						new DialogInterface.OnClickListener() {
							// Retry: relaunch the app and restart the timer when it is installed,
							// otherwise start the download or install again.
							public void onClick(DialogInterface arg0, int arg1) {
								String strPackage = m_jobObj
										.getData("brief");
								if (Helper.isContainPackage(
										DutyDetailActivity.this, strPackage)) {
									m_curTime = System.currentTimeMillis();
									Helper.startApp(getBaseContext(),
											strPackage);
								} else {
									download();
								}
							}
						});
				builder.show();
			} else if (m_curState == ST_DONED) {
				m_tasteFinish = true;
				doReturn();
			}
		}

		// 绑定一个匿名监听器
		Bitmap bitmap = mAsyncImageLoader.loadDrawable(m_jobObj.getData("title"),m_jobObj.getData("pic_url"), m_imgTitle,new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Bitmap bitmap,String title) {
								Log.i("loadDrawable", title);
								if (bitmap != null &&!TextUtils.isEmpty(title)) {
									if (m_imgTitle != null) {
										Log.i("loadDrawable","m_imgTitle.setImageBitmap(bitmap)");
										m_imgTitle.setImageBitmap(bitmap);
									}
								} else {
									Log.i("loadDrawable", "bitmap == null");
								}
							}
						});

		if (bitmap != null) {
			m_imgTitle.setImageBitmap(bitmap);
		} else {
			m_imgTitle.setImageResource(R.drawable.duty);
		}
		if (m_autoDoAction) {
			// The flag is cleared before sending, so the auto trial fires only once even though
			// onResume calls initData again.
			m_autoDoAction = false;
			Intent it = new Intent("com.dornevel.app.jz.autotaste");
			sendBroadcast(it);
		}
	}

	/**
	 * Types "0" and "1" are the tasks that install an app.
	 */
	private boolean isneedDownload() {
		String type = m_jobObj.getData("type");
		boolean retValue = false;
		if (type.equals("0") || type.equals("1")) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Runs its body only on the first call. It updates the existing join when one exists and
	 * commits otherwise. m_hascommit is set even when the request fails or doCommit returns early.
	 */
	public void doReturn() {
		if (!m_hascommit) {
			if (m_bUpdateTaste) {
				updateJoinData();
			} else {
				doCommit(null);
			}
			m_hascommit = true;
		}
	}

	/**
	 * Requires a login. Install tasks also need the package installed. Type "3" is reported
	 * straight to ad_log, and the remaining cases open ModifyJoinDuty with the task fields and
	 * bModify false.
	 */
	public void doCommit(View v) {
		if (Appdata.getInstance().isLogin() == false) {
			Toast.makeText(getBaseContext(), R.string.nologin, Toast.LENGTH_SHORT).show();
			return;
		} else {
			if(isneedDownload()){
				if(!Helper.isContainPackage(this, m_jobObj.getData("brief"))){
					Toast.makeText(getBaseContext(), "亲，请按照规定做任务，谢谢！", Toast.LENGTH_LONG).show();
					return;
				}
			}else if(m_jobObj.getData("type").equals("3")){
				doCommitUrDuty();
				return; 
			}
			
			Intent it = new Intent(this, ModifyJoinDuty.class);
			it.putExtra("id", m_jobObj.getData("id"));
			it.putExtra("title", m_jobObj.getData("title"));
			it.putExtra("commit_type", m_jobObj.getData("commit_type"));
			it.putExtra("package_size", m_jobObj.getData("package_size"));
			it.putExtra("cash_count", m_jobObj.getData("cash_count"));
			it.putExtra("pic_url", m_jobObj.getData("pic_url"));
			it.putExtra("title", m_jobObj.getData("title"));
			it.putExtra("bModify", false);
			startActivity(it);
		}
	}
	
	/**
	 * If the package file exists, it hands it to the system installer. Otherwise it warns when not
	 * on Wi-Fi, offering the settings screen or going ahead. Both download paths send newdownload
	 * with id, file name and url, then querydownload so the progress dialog opens.
	 */
	public void download(){
		if (FileUtil.isExist(mFilePath)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(new File(mFilePath)),"application/vnd.android.package-archive");
			startActivity(i);
		}else{
			if (!Helper.isWIFI(getBaseContext())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.wifitips);
				builder.setPositiveButton(R.string.setwifi,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						});
				builder.setNegativeButton(R.string.gotodown,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent("com.dornevel.app.action.newdownload");
								Bundle bundle= new Bundle();
								bundle.putString("id", m_id);
								bundle.putString("FileName", m_jobObj.getData("title"));
								bundle.putString("url",m_jobObj.getData("url"));
								sendBroadcast(intent.putExtra("download", bundle));
								sendBroadcast(new Intent("com.dornevel.app.action.querydownload").putExtra("id", m_id));
							}
						});
				builder.show();
			}else {
				Intent intent = new Intent("com.dornevel.app.action.newdownload");
				Bundle bundle= new Bundle();
				bundle.putString("id", m_id);
				bundle.putString("FileName", m_jobObj.getData("title"));
				bundle.putString("url",
						m_jobObj.getData("url"));
				sendBroadcast(intent.putExtra("download", bundle));
				sendBroadcast(new Intent("com.dornevel.app.action.querydownload").putExtra("id", m_id));
			}
		}
	}
	
	/**
	 * For install tasks, the app is launched only when it is installed and a join record exists;
	 * otherwise the timer starts and download() runs. Other task types open the task URL in
	 * BrowserActivity.
	 */
	public void doAction(View v) {
		if (isneedDownload()) {
			String strPackage = m_jobObj.getData("brief");
			if (Helper.isContainPackage(DutyDetailActivity.this,strPackage) && m_join_history_obj != null) {
				m_curTime = System.currentTimeMillis();
				Helper.startApp(getBaseContext(), strPackage);
			}else{
				m_curTime = System.currentTimeMillis();
				download();
			}
		} else {
			if (m_tasteFinish == false) {
				Intent itbrowser = new Intent(this,BrowserActivity.class);
				itbrowser.putExtra("url", m_jobObj.getData("url"));
				startActivity(itbrowser);
			} else {
				Intent itbrowser = new Intent(this, BrowserActivity.class);
				itbrowser.putExtra("url", m_jobObj.getData("url"));
				startActivity(itbrowser);
			}
		}
	}

	public void doBefore(View v) {
		finish();
	}

	/**
	 * Posts the task id and title with fixed fields to ad_log. Code 1 means submitted, code 12
	 * that the task was already joined today, and code 6 that the user is not logged in; any other
	 * code is shown in the toast.
	 */
	private void doCommitUrDuty() {
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", m_jobObj.getData("id"));
		params.put("title", m_jobObj.getData("title"));
		params.put("type", "50");
		params.put("gourl", "1");
		params.put("duty", "1");
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true,false);
		progressDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_progressDialog = progressDialog;
		httpService.AsynPost(new HttpUtilService.CallbackListener() {
			public void callback(String result) {
				progressDialog.dismiss();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					if (code == 1) {
						Toast.makeText(DutyDetailActivity.this,"提交成功", Toast.LENGTH_LONG).show();
					} else if (code == 12) {
						Toast.makeText(DutyDetailActivity.this,"本任务今天已经参与", Toast.LENGTH_LONG).show();
					} else if (code == 6) {
						Toast.makeText(DutyDetailActivity.this, "您未登陆！",Toast.LENGTH_LONG).show();
					} else {
						Toast ta = Toast.makeText(DutyDetailActivity.this, "提交失败："+ code, Toast.LENGTH_LONG);
						ta.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(DutyDetailActivity.this, result, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}, "/api/ad_log", params);
	}

	/**
	 * Opens at most one dialog at a time and takes the screen lock while it is up. Cancel stops
	 * the download, while the background button only closes the dialog and leaves the download
	 * running. It cannot be cancelled with Back, and mProgress points at the bar the handler
	 * updates.
	 */
	private void showDownloadDialog() {
		if(mDownloadDialog == null || !mDownloadDialog.isShowing()){
			lockKeepScreenOn();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);  
            builder.setTitle(R.string.soft_updating);        
            final LayoutInflater inflater = LayoutInflater.from(this);  
            View v = inflater.inflate(R.layout.softupdate_progress, null);  
            mProgress = (ProgressBar) v.findViewById(R.id.update_progress);  
            builder.setView(v);  
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {    
                    public void onClick(DialogInterface dialog, int which) {  
                            dialog.dismiss();  
                            unlockKeepScreenOff();
                            sendBroadcast(new Intent("com.dornevel.app.action.stopdownload"));
                    }  
            });
            builder.setNegativeButton(R.string.backstage, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {  
                    dialog.dismiss();  
                    unlockKeepScreenOff();
                }  
            });
            builder.setCancelable(false);  
            mDownloadDialog = builder.create();  
            mDownloadDialog.show();  
		}
	}
	
	public void lockKeepScreenOn() {
		pManager = ((PowerManager) getSystemService(POWER_SERVICE));
		// Bright screen lock; ON_AFTER_RELEASE keeps the screen on briefly after release.
		// unlockKeepScreenOff releases it.
		mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "screenLock");
		mWakeLock.acquire();
	}

	public void unlockKeepScreenOff() {
		// Checks isHeld because both the dialog buttons and downloadsucceed call this, and
		// releasing a lock that is not held throws.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	/**
	 * update_progress copies the stored percentage into the bar. delay_commit counts one second,
	 * and at DEF_DISTANCE it marks the trial done, shows the button, submits through doReturn and
	 * caches the id for install tasks.
	 */
	final Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case update_progress:  
                // 设置进度条  
                if(mProgress != null) mProgress.setProgress(progress);
                break;  
            case delay_commit:  
                // 体验计时
                m_secCount++;
                if ( m_secCount >= DEF_DISTANCE) {
					// The handler already runs on the UI thread, so runOnUiThread runs this block
					// at once.
					runOnUiThread(new Runnable() {
						public void run() {
							m_curState = ST_DONED;
							m_btnCommit.setVisibility(View.VISIBLE);
							doReturn();
							if (isneedDownload())Appdata.getInstance().StoreCacheJoin(m_id);
						}
					});
				}
                break;  
            default:  
                    break;  
            }  
            super.handleMessage(msg);  
        }  
	};

	public void onPause() {
	    super.onPause();
	    // Pairs with the analytics calls in onResume.
	    StatService.onPause(this);
	    MobclickAgent.onPause(DutyDetailActivity.this);
	}
}
