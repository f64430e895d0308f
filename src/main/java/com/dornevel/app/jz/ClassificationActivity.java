/*
 * Loads search results page by page into one growing list. onResume re-reads JobGroup's keyword,
 * builds a fresh PageAutoLoadHolder over m_dataList, clears old rows and broadcasts the search
 * action. The receiver calls search, which posts the holder's current page and the keyword to
 * "/api/search". The callback appends the returned rows through initData. Scrolling to the last
 * row asks the holder for the next page. m_dataList is shared by the adapter, the click listener
 * and the page holder. Back, whether the key or doBefore, swaps JobGroup's content to
 * NavigationActivity.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.dornevel.unity.jz.PageAutoLoadHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged search results for JobGroup's keyword. Each page load starts when this activity receives
 * the "com.dornevel.app.action.search" broadcast, which it also sends itself.
 */
public class ClassificationActivity extends Activity {
	public static Window window;
	private TextView tv_AppTitle;
	/**
	 * Every row loaded so far across all pages; it is only cleared in onResume, so each new page
	 * is appended after the earlier ones.
	 */
	private ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();
	private Helper.SmartJSONArray m_dataObj = null;
	private boolean m_bSelectingCity = false;
	private ListView m_dataListView;
	private String keyword;
	private PageAutoLoadHolder m_pageholder;
	public LocationClient mLocationClient = null;
	Resources mRes;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.classification);

		tv_AppTitle = (TextView) this.findViewById(R.id.app_title);
		mRes = this.getResources();
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setVisibility(View.VISIBLE);
		Button btnBack = (Button) findViewById(R.id.btn_before);
		btnBack.setVisibility(View.VISIBLE);
		Appdata.getInstance().initImageCache(this);
		m_dataListView = (ListView) this.findViewById(R.id.listViewRecommend);
		m_dataListView.setOnItemClickListener(new DataOICL());
		m_dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					Log.i("log", "滑到顶部");
				}
				// The last row is on screen when first + visible equals the total; for example,
				// first 10 + visible 5 = 15 of 15 rows requests the next page. With only zero or
				// one row this never fires.
				int total = firstVisibleItem + visibleItemCount;
				if (totalItemCount > 1) {
					if (total == totalItemCount) {
						if (!m_bSelectingCity) {
							if (totalItemCount > 0) {
								// The page holder was constructed with the same search action
								// string that this activity's receiver listens for.
								m_pageholder.doNextPage();
							}
						}
					}
					
				}
			}
		});

		
		// Registered in onCreate and removed in onDestroy, so broadcasts still reach search while
		// the activity is paused.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dornevel.app.action.search");
        this.registerReceiver(br, intentFilter);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
		
		// Keyword and page holder are rebuilt on every resume, so paging restarts from the
		// holder's initial page for the current keyword.
		keyword = JobGroup.getKeyword();
		tv_AppTitle.setText(keyword);
		
		
	    m_pageholder =new PageAutoLoadHolder("com.dornevel.app.action.search", this, m_dataList);
		
		// The adapter only exists after a first non-empty page, so on the first resume there are
		// no rows to clear.
		ItemAdapter ha = (ItemAdapter) m_dataListView.getAdapter();
		if (ha != null) {
			m_dataList.clear();
			ha.notifyDataSetChanged();
		}
		
		// Starts the first page load through the receiver and search, the same path later pages
		// take.
		sendBroadcast(new Intent("com.dornevel.app.action.search"));
		
	}
	
	private void search() {
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken()); // 创建Task
		Map<String, String> params = new HashMap<String, String>();
		// The page number is read before doCheckState runs, and the isLastPage test below runs
		// after it.
		int page = m_pageholder.getCurPage();
		params.put("page", String.valueOf(page));
		params.put("tag", keyword);
		m_pageholder.doCheckState(null); //检查状态
		// Once the holder reports the last page, nothing is sent and no loading dialog appears.
		if (m_pageholder.isLastPage()) {
			// 表示已经加载到尽头，不想再移动了
		} else {
			LoadingDialog.showDialog(getApplicationContext());
			httpService.AsynPost(new HttpUtilService.CallbackListener() {

				@Override
				public void callback(String result) {
					LoadingDialog.closeDialog(getApplicationContext());
					// endLoad runs before parsing, so the holder is reset even when the code is
					// not 1 or the JSON fails to parse.
					m_pageholder.endLoad(); //恢复初始状态
					Log.i("result", result);
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 1) {

							m_dataObj = new Helper.SmartJSONArray(obj.getJSONArray("data"));
							// The holder gets the row count of this page, before the rows are
							// appended.
							m_pageholder.checkEndState(m_dataObj.getLength());
							initData();
							String tip = "获取成功";
			    			// A page with no rows shows the "nomore" string instead of the success
			    			// tip.
			    			if (m_dataObj.getLength() <= 0)
			    				tip = getString(R.string.nomore);
			    			Toast ta = Toast.makeText(ClassificationActivity.this, tip, Toast.LENGTH_LONG);
			    			ta.show();
														
							
						} else {
							Toast ta = Toast.makeText(ClassificationActivity.this, "获取失败：" + code, Toast.LENGTH_LONG);
							ta.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast toast = Toast.makeText(ClassificationActivity.this, result, Toast.LENGTH_LONG);
						toast.show();
					}

				}
			}, "/api/search", params); // 第一个参数是回调函数
		}
	}
	/**
	 * Appends the current page's rows to m_dataList. The adapter is created on the first non-empty
	 * page and only notified after that. An empty page adds nothing and leaves visibility
	 * unchanged.
	 */
	protected void initData() {
		int count = m_dataObj.getLength();
		if (count < 1) {
		} else {
			m_dataListView.setVisibility(View.VISIBLE);
			String resultCount = String.format(getString(R.string.historyResult), keyword);
			for (int i = 0; i < count; i++) {

				m_dataList.add(m_dataObj.getObj(i));
			}
			
			ItemAdapter ha = (ItemAdapter) m_dataListView.getAdapter();
			if (ha == null) {
				ItemAdapter dia = new ItemAdapter(this);
				m_dataListView.setAdapter(dia);
			} else
				ha.notifyDataSetChanged();
		}
		// Runs whether or not rows were added.
		m_dataListView.scrollTo(0, 0);
	}

	public void doSearch(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}
	/**
	 * Replaces JobGroup's content with NavigationActivity's decor view, started under the id
	 * "FirstActivity"; onKeyDown does the same for back.
	 */
	public void doBefore(View v) {
		Intent intent = new Intent();
		intent.setClass(this, NavigationActivity.class);
		Window w = JobGroup.group.getLocalActivityManager().startActivity("FirstActivity", intent);
		View view = w.getDecorView();
		JobGroup.group.setContentView(view);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(br);
	}

	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.dornevel.app.action.search")) {
				search();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		// Back is handled like doBefore and consumed, so the default finish of this activity does
		// not happen.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.setClass(this, NavigationActivity.class);
			Window w = JobGroup.group.getLocalActivityManager().startActivity("FirstActivity", intent);
			View view = w.getDecorView();
			JobGroup.group.setContentView(view);
			return true;
		}
		// Only back is consumed here; other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Opens JobDetailActivity for the tapped row, passing that row's "id". If the row has no "id"
	 * the error is only logged and nothing opens.
	 */
	class DataOICL implements AdapterView.OnItemClickListener {
		public DataOICL() {

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent(ClassificationActivity.this, JobDetailActivity.class);
			 try {
				 intent.putExtra("id", m_dataList.get(position).getString("id"));
				ClassificationActivity.this.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

	}
	/**
	 * Draws rows straight from m_dataList. getItem and getItemId return placeholders, so row data
	 * is read by position, not through the adapter.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ClassificationActivity.this.m_dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			itemData item;

			// A new row view gets its child views looked up once and stored as its tag. Recycled
			// rows reuse the tag and clear the time and price text first.
			if (convertView == null)
			{
				item = new itemData();
				convertView = mInflater.inflate(R.layout.list_item_data, parent, false);

				item.TVtitle = (TextView) convertView.findViewById(R.id.title);
				item.TVtime = (TextView) convertView.findViewById(R.id.time);
				item.TVPrice = (TextView) convertView.findViewById(R.id.tvprice);
				item.TVcount = (TextView) convertView.findViewById(R.id.count);
				item.IVCo = (ImageView) convertView.findViewById(R.id.IVCo);
				convertView.setTag(item);
			}
			else
			{
				item = (itemData) convertView.getTag();
				resetView(item);
			}
			// Even and odd positions get different background colors, set every time because rows
			// are recycled.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.color.listBGEven);
			} else {
				convertView.setBackgroundResource(R.color.listBgCardinal);
			}

			try {
				String title = m_dataList.get(position).getString("title");
				item.TVtitle.setText(Helper.SmartText(Helper.outToTextArea(title), 16, true));

				String strBeginTime = m_dataList.get(position).getString("modify_time");
				// The month is taken from characters 5–6 and the day from 8–9 of "modify_time", so
				// a shorter string throws StringIndexOutOfBoundsException, which the JSON catch
				// does not handle.
				String begintime = String.format("%s月%s日", strBeginTime.substring(5, 7), strBeginTime.substring(8, 10));
				// "time" is parsed as an int and converted by Helper.getToDay; that string feeds
				// the color test below.
				String strEndTime = Helper.getToDay(Integer.parseInt(m_dataList.get(position).getString("time")));
				String endtime = String.format("%s月%s日结束", strEndTime.substring(5, 7), strEndTime.substring(8, 10));
				item.TVtime.setText(begintime);
				
				item.TVPrice.setText(m_dataList.get(position).getString("tag"));
				item.TVcount.setText(String.format("浏览:%s", m_dataList.get(position).getString("look_count")));
				// A negative result from Helper.getToDays shows the time in red, anything else in
				// green.
				if (Helper.getToDays(strEndTime) < 0)
					item.TVtime.setTextColor(mRes.getColor(R.color.rednormal));
				else
					item.TVtime.setTextColor(mRes.getColor(R.color.green));
				// Both branches set visibility, so a recycled row never keeps the icon from an
				// earlier position.
				if (m_dataList.get(position).getString("is_com_co").equals("1")) {
					item.IVCo.setVisibility(View.VISIBLE);
				} else {
					item.IVCo.setVisibility(View.GONE);
				}
			} catch (JSONException e) {

				// A missing key stops filling at that field, leaving later fields of this row as
				// cleared or as they were.
				e.printStackTrace();
			}

			return convertView;
		}

		public void resetView(itemData item) {
			item.TVtime.setText(null);
			item.TVPrice.setText(null);
		}

	}

	/**
	 * Child views cached per row view through setTag and getTag.
	 */
	public class itemData {
		public TextView TVtitle;
		public TextView TVtime;
		public TextView TVcount;
		public TextView TVPrice;
		public ImageView IVCo;
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
}
