/*
 * Shows a paged list of the user's invitees, ranked by their "total_money_count". Loading starts
 * and continues through a broadcast with the action "com.dornevel.app.jz.getuserinvitelist". The
 * receiver calls getList, which asks PageAutoLoadHolder for the current page and posts it to
 * "/api/get_user_invite_list". A successful reply is wrapped in m_dataObj and copied by initData
 * into m_dataList, which the holder and ItemAdapter share. Reaching the bottom of the list asks
 * the holder for the next page.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.PageAutoLoadHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteListActivity extends Activity {

	Resources mRes;
	TextView m_txtTitle;
	
	private ListView m_dataListView;
	private ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();
	private Helper.SmartJSONArray m_dataObj;
	private PageAutoLoadHolder m_pageholder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invitelist);
		
		m_txtTitle = (TextView)findViewById(R.id.app_title);
		m_txtTitle.setText(R.string.invitelist);
		mRes = this.getResources();
		
		Button btn = (Button)findViewById(R.id.btn_before);
		btn.setVisibility(View.VISIBLE);
		m_dataListView = (ListView) findViewById(R.id.listViewShow);
		// Loading is driven by scrolling, not a button. For example, with firstVisibleItem 5,
		// visibleItemCount 10 and totalItemCount 15, the sum 15 equals the total, so the holder is
		// asked for the next page. A list of one or no rows never triggers this.
		m_dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
				//判断是否滚动到底部
				if (firstVisibleItem == 0){
					Log.i("log", "滑到顶部");
				}
				int lastVisibleIndex = firstVisibleItem + visibleItemCount;
				if (totalItemCount > 1 && lastVisibleIndex == totalItemCount){
					m_pageholder.doNextPage();			
				}
			}
		});
		// The holder gets the same action string the receiver below listens for, along with the
		// shared m_dataList.
		m_pageholder = new PageAutoLoadHolder("com.dornevel.app.jz.getuserinvitelist", this, m_dataList);
		m_pageholder.setAutoLoadPageCount(100);		
		
		/** 设置广播 */
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.jz.getuserinvitelist");
		// The receiver must be registered before the broadcast on the next lines is sent, or the
		// first page would never be requested.
		registerReceiver(br, intentFilter);
		// 开始载入数据
		Intent itGetlist = new Intent("com.dornevel.app.jz.getuserinvitelist");
		sendBroadcast(itGetlist);
	}
	
	private BroadcastReceiver br = new BroadcastReceiver(){
		@Override
		public void onReceive (Context context, Intent intent) {
			if (intent.getAction().equals("com.dornevel.app.jz.getuserinvitelist")) {
				getList();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registerReceiver call in onCreate.
		unregisterReceiver(br);
	}
	
	/**
	 * The View parameter gives this the signature Android needs for a layout onClick handler; it
	 * closes the screen.
	 */
	public void doBefore(View v){
		finish();
	}
	
	/**
	 * Reads m_dataObj, so it must run only after getList's callback has set that field.
	 */
	private void initData(){
		int count = m_dataObj.getLength();
		if (count >= 1) {
			// A non-empty page replaces the earlier rows instead of adding to them, so the list
			// shows only the latest non-empty page.
			m_dataList.clear();
			for (int i = 0; i < count; i++) {
				m_dataList.add(m_dataObj.getObj(i));
			}
			Collections.sort(m_dataList, new Helper.SortByTime("total_money_count"));		
			// notify the adapter've update the data to update the view
			ItemAdapter ha = (ItemAdapter) m_dataListView.getAdapter();
			// The adapter is created on the first filled page; later pages only notify it, because
			// the adapter reads m_dataList directly.
			if (ha == null) {
				ItemAdapter dia = new ItemAdapter(this);
				m_dataListView.setAdapter(dia);
			} else {
				ha.notifyDataSetChanged();
			}
		} else {
			// An empty page tells the holder no further pages exist.
			m_pageholder.setEndPage();
			// Only a list with no invites gives way to the tip; an empty later page keeps the rows
			if (m_dataList.isEmpty()) {
				m_dataListView.setVisibility(View.GONE);
				LinearLayout tipsBox = (LinearLayout)findViewById(R.id.notInviteTips);
				tipsBox.setVisibility(View.VISIBLE);
			}
		}
		m_dataListView.scrollTo(0, 0);
	}
	
	private void getList(){
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
		Map<String, String> params = new HashMap<String, String>();
		// A current page of -1 means no request is sent.
		int page = m_pageholder.getCurPage();
		params.put("page", page+"");		
		m_pageholder.doCheckState(null);
		if (page != -1){
			httpService.AsynPost(new HttpUtilService.CallbackListener() {
				@Override
				public void callback(String result) {
					Log.i("nojoinactivity", result);
					// Runs first so the holder leaves its loading state whether the reply parses
					// or not.
					m_pageholder.endLoad();
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 1) {
							m_dataObj = new Helper.SmartJSONArray(obj.getJSONArray("data"));
							m_pageholder.checkEndState(m_dataObj.getLength());
							// Only the first page updates the title with the server's total, for
							// example "(12)" after the title text.
							if (page == 1){
								m_txtTitle.setText(getString(R.string.invitelist)+"("+obj.getString("totalcount")+")");
							}
							initData();
							String tip = "获取成功";
							if (m_dataObj.getLength() <= 0){
								tip = getString(R.string.nomore);								
							}							
							Toast.makeText(InviteListActivity.this, tip, Toast.LENGTH_LONG).show();;
						}else{
							Toast ta = Toast.makeText(InviteListActivity.this, "获取失败：" + code, Toast.LENGTH_LONG);
							ta.show();
						}
					}catch (JSONException e){
						e.printStackTrace();
						// A reply that is not the expected JSON is shown to the user as raw text.
						Toast toast = Toast.makeText(InviteListActivity.this, result, Toast.LENGTH_LONG);
						toast.show();
					}
				}				
			}, "/api/get_user_invite_list", params);
		}
	}

	/**
	 * The adapter has no list of its own; each call reads the activity's m_dataList. getItem and
	 * getItemId return fixed values, so rows can only be reached by position.
	 */
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return m_dataList.size();
		}
		public Object getItem(int arg0) {
			return null;
		}
		public long getItemId(int arg0) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {

			itemData item;
			if (convertView == null) {

				item = new itemData();
				convertView = mInflater.inflate(R.layout.listview_item_cash, parent, false);
				
				item.tvname = (TextView)convertView.findViewById(R.id.tvtitle);
				item.tvcount = (TextView)convertView.findViewById(R.id.tvcount);
				item.tvorder = (TextView)convertView.findViewById(R.id.tvorder);
				
				convertView.setTag(item);
			} else {
				// A recycled row reuses the TextViews stored in its tag instead of looking them up
				// again.
				item = (itemData) convertView.getTag();
			}
			try {
				String strName = m_dataList.get(position).getString("name");
				int length = strName.length();
				// Names of three or more characters lose their last two characters, so "abcd"
				// becomes "ab**". A name of two keeps only its first character, so "ab" becomes
				// "a**"; a name of one or none becomes "**".
				if(length>=3)
					strName = strName.substring(0, length-2) + "**";
				else
					strName = strName.substring(0, length > 1 ? 1 : 0) + "**";
				
				item.tvname.setText(strName);
				item.tvcount.setText(m_dataList.get(position).getString("total_money_count"));
				// Because the list is sorted, position+1 is the row's rank within the page.
				item.tvorder.setText((position+1)+"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
	}
	
	/**
	 * Holds the three TextViews of one row and is attached as that row view's tag.
	 */
	public class itemData {
		public TextView tvname;
		public TextView tvcount;
		public TextView tvorder;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts Baidu and Umeng analytics timing for this screen; onPause stops both.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
}
