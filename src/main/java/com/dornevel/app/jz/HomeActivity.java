/*
 * Shows a paged list of job records for the chosen city, fetched by a POST to "/api/get_cur_jobs",
 * together with an optional activity panel whose title becomes the hint of the blessing box. Most
 * control runs through one broadcast receiver registered in onCreate: a "getrecommend" broadcast
 * starts the request, and its callback stores the page in m_recommendDataObj, appends it to
 * m_recommendDataList through initData and refreshes ItemAdapter. City choice comes either from a
 * location result ("getcity") or from the context menu on the city button, and it ends in
 * "citychange", which resets paging and asks for the list again. PageAutoLoadHolder keeps the
 * current page, loading and end state, and is shared by the scroll listener, the item click
 * handler, the receiver and the adapter's footer row.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.LoadingDialog;
import com.dornevel.unity.jz.LocationManager;
import com.dornevel.unity.jz.PageAutoLoadHolder;
import com.dornevel.unity.jz.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity {

	private EditText m_et_bless;
	private ListView m_recommendDataListView;

	/**
	 * Rows shown by ItemAdapter; each page is appended here, the same list is handed to
	 * m_pageholder in onCreate, and it is written to the saved state as a string.
	 */
	private ArrayList<JSONObject> m_recommendDataList = new ArrayList<JSONObject>();
	/**
	 * Holds the last page received, or the list restored from saved state; initData copies its
	 * entries into m_recommendDataList.
	 */
	private Helper.SmartJSONArray m_recommendDataObj = null;
	public static Window window;
	private PageAutoLoadHolder m_pageholder;
	/**
	 * Comment total for the current activity; zero or less means it is not known yet, so
	 * startComment falls back to the server's comment_count, and each commentsucceed broadcast
	 * adds one.
	 */
	private int m_nCountCommentTotal = 0;
	/**
	 * Parsed activity object from initActivityState; it stays null until a usable activity string
	 * arrives, and startComment reads its id, title, content, comment_count and images.
	 */
	private Helper.SmartJSONObject m_activity = null;
	private Button m_btn_downarrow;

	private LinearLayout m_activity_pannel;

	Resources mRes;
	/**
	 * Set in onCreate to "NavigationActivity" or "mainframe" from the launching intent; onKeyDown
	 * decides the back behaviour from it.
	 */
	public String parent;
	private Intent intent;
	/**
	 * True while the city menu is open or about to open; it stops the scroll listener from paging
	 * and stops initselectcity from opening the menu a second time.
	 */
	private boolean m_bSelectingCity = false;

	public LocationClient mLocationClient = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		((TextView) findViewById(R.id.app_title)).setText(R.string.app_name);
		mRes = getResources();

		m_et_bless = (EditText) this.findViewById(R.id.et_bless);
		m_btn_downarrow = (Button) this.findViewById(R.id.btn_downarrow);
		m_btn_downarrow.setVisibility(View.VISIBLE);
		Button btnSearch = (Button) this.findViewById(R.id.btn_search);
		btnSearch.setVisibility(View.VISIBLE);

		Appdata.getInstance().initImageCache(this);

		m_activity_pannel = (LinearLayout) this
				.findViewById(R.id.activity_pannel);
		m_recommendDataListView = (ListView)findViewById(R.id.listViewRecommend);
		m_recommendDataListView.setOnItemClickListener(new DataOICL());

		// Paging is driven by scrolling: when first plus visible equals the total, the last row is
		// on screen, e.g. first 8, visible 5, total 13 gives 13 and calls doNextPage.
		m_recommendDataListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					Log.i("log", "滑到顶部");
				}

				// load the next page once the last item becomes visible
				int total = visibleItemCount + firstVisibleItem;
				// totalItemCount > 1 skips the case where only the footer row exists, since the
				// adapter always reports one row more than the list holds.
				if (totalItemCount > 1 && total == totalItemCount
						&& !m_bSelectingCity) {
					if (totalItemCount > 0)
						m_pageholder.doNextPage();
				}
			}
		});

		// The holder is built with the same action string the receiver treats as a load request,
		// and with the shared row list.
		m_pageholder = new PageAutoLoadHolder("com.dornevel.app.jz.getrecommend", this,
				m_recommendDataList);

		// The city button's context menu is the city picker; doNext opens it programmatically as
		// well.
		registerForContextMenu(m_btn_downarrow);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.jz.getrecommend");
		intentFilter.addAction("com.dornevel.app.action.commentsucceed");
		intentFilter.addAction("com.dornevel.app.action.selectcity");
		intentFilter.addAction("com.dornevel.app.action.citychange");
		intentFilter.addAction("com.dornevel.app.action.initselectcity");
		intentFilter.addAction("com.dornevel.app.jz.getcity");
		// One receiver serves load requests, the comment counter and every step of city selection;
		// onDestroy unregisters it.
		registerReceiver(br, intentFilter);

		Helper.getDeviceUID(this);
		m_btn_downarrow.setText(Appdata.getInstance().getCity());
		// On recreation the activity and rows come back from the bundle with no network call; if
		// the saved list fails to parse, the list stays empty.
		if (savedInstanceState != null) {
			initActivityState(savedInstanceState.getString("activityObj"));
			try {
				m_recommendDataObj = new Helper.SmartJSONArray(new JSONArray(
						savedInstanceState.getString("recommendDataObj")));
				initData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			m_nCountCommentTotal = savedInstanceState
					.getInt("countCommentTotal");
		} else {
			// With no city chosen yet, location lookup is started; otherwise the first page is
			// requested at once through the getrecommend broadcast.
			if (!Appdata.getInstance().isSelectCity()) {
				initLocationInfo();
			} else {
				Intent itgetRecommend = new Intent("com.dornevel.app.jz.getrecommend");
				sendBroadcast(itgetRecommend);
			}
		}

		window = this.getWindow();
		// 获取调用这个activity的intent，判断是不是从导航本进去的
		intent = this.getIntent();

		// Opened from the navigation screen, the city button is hidden and the back button shown
		// instead.
		if ("NavigationActivity".equals(intent.getStringExtra("parent"))) {
			m_btn_downarrow.setVisibility(View.GONE);
			this.findViewById(R.id.btn_before).setVisibility(View.VISIBLE);
			this.parent = "NavigationActivity";
		} else {
			this.parent = "mainframe";
		}
	}

	private void initLocationInfo() {
		LocationManager manager = LocationManager
				.getInstance(getApplicationContext());
		manager.registerLocationClient();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false under the "mainframe" parent leaves the back key unhandled here;
		// otherwise JobGroup's content is replaced by NavigationActivity's window, as in doBefore.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (parent.equals("mainframe")) {
				return false;
			}
			Intent intent = new Intent();
			intent.setClass(this, NavigationActivity.class);
			Window w = JobGroup.group.getLocalActivityManager().startActivity(
					"FirstActivity", intent);
			View view = w.getDecorView();
			JobGroup.group.setContentView(view);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// "false" marks that no activity exists; initActivityState ignores that value on restore.
		if (m_activity != null) {
			outState.putString("activityObj", m_activity.getObj().toString());
		} else {
			outState.putString("activityObj", "false");
		}
		outState.putString("recommendDataObj", m_recommendDataList.toString());
		outState.putInt("countCommentTotal", m_nCountCommentTotal);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Set before the items are added so a scroll during selection does not fetch a page for
		// the old city.
		m_bSelectingCity = true;
		menu.setHeaderTitle(R.string.selectcity);
		JSONArray objArray = Appdata.getInstance().getCityList();
		int total = objArray.length();
		for (int i = 0; i < total; i++) {
			try {
				// Each item's id is the city's index in getCityList, so onContextItemSelected can
				// pass the id straight to SetSelect.
				menu.add(0, i, 0, objArray.getJSONObject(i).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int i = aItem.getItemId();
		// Only when SetSelect returns true are paging reset, the button relabelled and citychange
		// broadcast; the flag is cleared in either case.
		if (Appdata.getInstance().SetSelect(i)) {
			m_pageholder.clearCurState();
			m_btn_downarrow.setText(Appdata.getInstance().getCityNormal());
			Intent intent = new Intent("com.dornevel.app.action.citychange");
			sendBroadcast(intent);
		}
		m_bSelectingCity = false;
		return false;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		m_bSelectingCity = false;
	}

	public void doBefore(View v) {
		Intent intent = new Intent();
		intent.setClass(this, NavigationActivity.class);
		Window w = JobGroup.group.getLocalActivityManager().startActivity(
				"FirstActivity", intent);
		View view = w.getDecorView();
		JobGroup.group.setContentView(view);
	}

	public void doSearch(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	public void doJoin(View v) {
		if (!Appdata.getInstance().isLogin()) {
			// 未登录则跳到登陆页面并提示
			Intent intent = new Intent(this, QQRegisterActivity.class);
			Toast.makeText(this,
					"您还没有登陆，请先登陆哦，亲！",
					Toast.LENGTH_LONG).show();
			startActivity(intent);
		} else {
			String str = m_et_bless.getText().toString();
			str = str.trim();
			Intent intent = new Intent(this, CommentsListActivity.class);
			// A non-empty trimmed text travels as join_title, and the box is emptied with its hint
			// set back to the activity title.
			if (str.length() != 0) {
				intent.putExtra("join_title", str);
				m_et_bless.setText("");
				m_et_bless.setHint(m_activity.getData("title"));
			}

			startComment(intent);
		}
	}

	public void doGoDetail(View v) {
		Intent i = new Intent(this, CommentsListActivity.class);
		startComment(i);
	}

	// 点击寄语和评论的时候都跳转到评论（CommentListActivity）
	private void startComment(Intent i) {

		i.putExtra("id", m_activity.getData("id"));
		i.putExtra("title", m_activity.getData("title"));
		i.putExtra("content", m_activity.getData("content"));
		// When no total is known, the server's comment_count string is parsed and cached; after
		// that the cached total wins, e.g. "12" becomes 12, and two commentsucceed broadcasts
		// later "14" is passed.
		if (m_nCountCommentTotal <= 0) {
			m_nCountCommentTotal = Integer.parseInt(m_activity
					.getData("comment_count"));
			i.putExtra("comment_count", m_activity.getData("comment_count"));
		} else {
			i.putExtra("comment_count", m_nCountCommentTotal + "");
		}
		i.putExtra("images", m_activity.getData("images"));

		startActivity(i);
	}

	private BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final boolean bRecommend = action
					.equals("com.dornevel.app.jz.getrecommend");
			if (bRecommend) {
				final HttpUtilService httpService = new HttpUtilService(
						Appdata.getInstance().getToken());
				Map<String, String> params = new HashMap<String, String>();
				// The page number is read before doCheckState(null) runs, so the request carries
				// the holder's page as it was before that call.
				params.put("page", m_pageholder.getCurPage() + "");
				m_pageholder.doCheckState(null);
				// On the last page nothing is sent and no loading dialog is shown.
				if (m_pageholder.isLastPage()) {
					return;
				}
				LoadingDialog.showDialog(getApplicationContext());
				httpService.AsynPost(new HttpUtilService.CallbackListener() {

					@Override
					public void callback(String result) {
						LoadingDialog.closeDialog(getApplicationContext());
						m_pageholder.endLoad();

						JSONObject obj;
						Toast ta;
						try {
							obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Code 1 means success: the new page replaces m_recommendDataObj, the
							// activity panel is rebuilt, checkEndState gets the page length and
							// initData appends the rows; any other code is shown in a toast.
							if (code == 1) {
								if (m_recommendDataObj != null)
									m_recommendDataObj = null;
								if (bRecommend) {
									Log.i("m_recommendDataObj",
											"m_recommendDataObj");
									m_recommendDataObj = new Helper.SmartJSONArray(
											obj.getJSONArray("data"));
									initActivityState(obj
											.getString("activity"));
								}
								m_pageholder.checkEndState(m_recommendDataObj
										.getLength());
								initData();
								 ta = Toast.makeText(
										HomeActivity.this, "获取成功",
										Toast.LENGTH_LONG);
								ta.show();
							} else {
								 ta = Toast.makeText(HomeActivity.this,
										 "获取失败：" + code,
										Toast.LENGTH_LONG);
								ta.show();

							}

						} catch (JSONException e) {
							e.printStackTrace();

							// A reply that is not valid JSON is shown as raw text in a toast.
							Toast toast = Toast.makeText(HomeActivity.this,
									result, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}, "/api/get_cur_jobs", params);

			} else if (action
					.equals("com.dornevel.app.action.commentsucceed")) {
				// The next startComment passes the raised total on to the comment screen.
				m_nCountCommentTotal++;
			} else if (action.equals("com.dornevel.app.action.initselectcity")) {
				// The flag is set before the selectcity broadcast so repeated initselectcity
				// broadcasts open the menu only once.
				if (!m_bSelectingCity && !Appdata.getInstance().isSelectCity()) {
					m_bSelectingCity = true;
					Intent it = new Intent("com.dornevel.app.action.selectcity");
					sendBroadcast(it);
				}
			} else if (action.equals("com.dornevel.app.action.selectcity")) {
				// Paging is reset before the menu opens so the list restarts for whichever city is
				// picked.
				m_pageholder.clearCurState();
				doNext(null);
			} else if (action.equals("com.dornevel.app.action.citychange")) {
				Utils.initTag(getBaseContext());
				// Paging is cleared before the direct onReceive call, so the request starts from
				// the holder's reset page.
				m_pageholder.clearCurState();
				m_btn_downarrow.setText(Appdata.getInstance().getCity());

				Intent itgetnow = new Intent("com.dornevel.app.jz.getrecommend");
				onReceive(context, itgetnow); // 只取本页的列表，其他打开的列表各自收到citychange
			} else if (action.equals("com.dornevel.app.jz.getcity")) {
				// A location result is used only while no city has been chosen; an empty or
				// rejected city name falls back to initselectcity, which leads to the manual
				// picker.
				if (!Appdata.getInstance().isSelectCity()) {
					String strCity = intent.getStringExtra("city");
					if (!TextUtils.isEmpty(strCity)) {
						if (Appdata.getInstance().setSelect(strCity)) {
							m_pageholder.clearCurState();
							m_btn_downarrow.setText(Appdata.getInstance()
									.getCityNormal());

							Intent intentLocation = new Intent(
									"com.dornevel.app.action.citychange");
							sendBroadcast(intentLocation);

						} else {
							Intent it = new Intent("com.dornevel.app.action.initselectcity");
							sendBroadcast(it);
						}

					} else {
						Intent it = new Intent("com.dornevel.app.action.initselectcity");
						sendBroadcast(it);
					}

				}
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	public void doNext(View v) {
		openContextMenu(m_btn_downarrow);
	}

	private void initData() {
		// Rows are appended, never replaced; the adapter is created on the first non-empty page
		// and only notified afterwards, and an empty page marks the end.
		final int count = m_recommendDataObj.getLength();
		if (count >= 1) {
			for (int i = 0; i < count; i++) {
				m_recommendDataList.add(m_recommendDataObj.getObj(i));
			}
			ItemAdapter adapter = (ItemAdapter) m_recommendDataListView
					.getAdapter();
			if (adapter == null) {
				ItemAdapter newAdapter = new ItemAdapter(HomeActivity.this);
				m_recommendDataListView.setAdapter(newAdapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		} else
			m_pageholder.setEndPage();

	}

	private void initActivityState(String strAc) {
		// Strings of five characters or fewer, null or "false" are ignored, leaving m_activity and
		// the panel as they were; if parsing fails, any earlier m_activity is kept and checked.
		if (strAc != null && strAc.length() > 5 && !strAc.equals("false")) {
			try {
				m_activity = new Helper.SmartJSONObject(new JSONObject(strAc));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The panel is shown only for an activity with a non-empty id.
			if (m_activity != null && m_activity.getData("id").length() > 0) {
				m_et_bless.setHint(m_activity.getData("title"));
				m_activity_pannel.setVisibility(View.VISIBLE);
			} else {
				m_activity_pannel.setVisibility(View.GONE);
			}
		}
	}

	class DataOICL implements AdapterView.OnItemClickListener {
		public DataOICL() {
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v,
				int position, long id) {
			Log.i("onItemClick",
					position + ":" + m_recommendDataList.size() + "");
			// Position equal to the list size is the footer row; tapping it relabels the footer
			// and, unless the holder is already loading, resets the load state and asks for the
			// next page.
			if (position == m_recommendDataList.size()) {
				if (!m_pageholder.isLastPage()) {// load next page
					itemData item = (itemData) v.getTag();
					item.btnMore
							.setText(R.string.pull_to_refresh_refreshing_label);

					if (!m_pageholder.isLoading()) {
						m_pageholder.reSetLoadState();
						m_pageholder.doNextPage();
					}
				}
			} else {// goto show detail
				// Any other row opens the detail screen with that record's id.
				Intent i = new Intent(HomeActivity.this,
						JobDetailActivity.class);
				try {

					i.putExtra("id", m_recommendDataList.get(position).getString("id"));
					startActivity(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// one extra row for the "load more" footer
			return m_recommendDataList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		/**
		 * Views are recycled with an itemData holder kept in the view's tag; a reused view has its
		 * time and price cleared before being filled.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			itemData item;
			if (convertView == null) {
				item = new itemData();
				convertView = mInflater.inflate(R.layout.list_item_data, parent,
						false);
				item.TVtitle = (TextView) convertView.findViewById(R.id.title);
				item.TVtime = (TextView) convertView.findViewById(R.id.time);
				item.TVPrice = (TextView) convertView.findViewById(R.id.tvprice);
				item.rMainArea = (LinearLayout) convertView
						.findViewById(R.id.rMainArea);
				item.lBtnArea = (LinearLayout) convertView
						.findViewById(R.id.lBtnArea);
				item.btnMore = (TextView) convertView.findViewById(R.id.btnMore);
				item.IVCo = (ImageView) convertView.findViewById(R.id.IVCo);
				item.TVcount = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(item);
			} else {
				item = (itemData) convertView.getTag();
				resetView(item);
			}

			if (position != m_recommendDataList.size()) {
				convertView.setVisibility(View.VISIBLE);
				item.rMainArea.setVisibility(View.VISIBLE);
				item.lBtnArea.setVisibility(View.GONE);
				// Even and odd rows get different backgrounds.
				if (position % 2 == 0)
					convertView.setBackgroundResource(R.color.listBGEven);
				else
					convertView.setBackgroundResource(R.color.listBgCardinal);
				String title;

				try {
					title = m_recommendDataList.get(position).getString("title");
					item.TVtitle.setText(Helper.SmartText(Helper.outToTextArea(title),
							16, true));

					String strBeginTime = m_recommendDataList.get(position)
							.getString("modify_time");
					// Characters 5–6 and 8–9 of modify_time, read as a "yyyy-MM-dd" string, give
					// the month and day shown in the row.
					String begintime = String.format("%s月%s日",
							strBeginTime.substring(5, 7),
							strBeginTime.substring(8, 10));
					// The "time" field is turned into a date string by Helper.getToDay; a negative
					// getToDays on it turns the date red, otherwise green.
					String strEndTime = Helper
							.getToDay(Integer
									.parseInt(m_recommendDataList.get(position)
											.getString("time")));
					String endtime = String.format("%s月%s日结束",
							strEndTime.substring(5, 7),
							strEndTime.substring(8, 10));
					item.TVtime.setText(String.format("日期:%s", begintime));
					item.TVPrice.setText(Helper.SmartText(m_recommendDataList.get(position)
							.getString("tag"), 10, true));
					item.TVcount.setText("浏览:"
							+ m_recommendDataList.get(position).getString(
									"look_count"));
					if (Helper.getToDays(strEndTime) < 0) {
						item.TVtime.setTextColor(mRes
								.getColor(R.color.rednormal));
					} else {
						item.TVtime.setTextColor(mRes.getColor(R.color.green));
					}
					// The IVCo icon is shown only when is_com_co is "1".
					if(m_recommendDataList.get(position).getString("is_com_co").equals("1")){
						item.IVCo.setVisibility(View.VISIBLE);
					}else{
						item.IVCo.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (m_pageholder.isAutoLoadEnd()) {
				item.rMainArea.setVisibility(View.GONE);
				item.lBtnArea.setVisibility(View.VISIBLE);
				if (m_pageholder.isLastPage())
					item.btnMore.setText(R.string.nomore);
				else
					item.btnMore
							.setText(R.string.pull_to_refresh_tap_label);
				convertView.setVisibility(View.VISIBLE);
			} else {
				convertView.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Only the time and price texts are cleared; every other field is set again for each data
		 * row.
		 */
		public void resetView(itemData item) {
			item.TVtime.setText(null);
			item.TVPrice.setText(null);
		}
	}

	public class itemData {
		public ImageView IVCo;
		public TextView TVtitle;
		public TextView TVtime;
		public TextView TVPrice;
		public TextView TVcount;
		public LinearLayout lBtnArea;
		public LinearLayout rMainArea;
		public TextView btnMore;
	}

	/**
	 * compare returns 1 when getDiffDays(o1, o2) is negative and 0 otherwise, including when a
	 * field is missing, so it never reports o1 as ordered first.
	 */
	class SortByTime implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			try {
				if (Helper.getDiffDays(o1.getString("modify_time"),
						o2.getString("modify_time")) < 0)
					return 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	@Override
	public void onResume() {
		Log.w(toString(), "Activity1.OnResume()");
		super.onResume();
		// The two analytics agents are told about resume here and about pause in onPause, keeping
		// each pair balanced.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		Log.w(toString(), "Activity1.onPause()");
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

}
