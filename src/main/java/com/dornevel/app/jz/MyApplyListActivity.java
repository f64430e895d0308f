/*
 * Shows the current user's cash requests as a list that loads page by page. Loading is driven by
 * the broadcast action com.dornevel.app.jz.getmyapplylist: onCreate registers br for it and sends
 * it once, and br answers by calling doUpdateList, which posts the holder's current page to
 * /api/get_own_cash_list. Each successful reply also stores money_count in Appdata and hands its
 * rows to initData, which adds them to m_dataList, the list shared by the adapter and the page
 * holder. Scrolling to the last row asks the page holder for the next page.
 */
package com.dornevel.app.jz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.PageAutoLoadHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplyListActivity extends DSActivity{
    /**
     * Holds only the rows of the most recent reply; initData copies them into m_dataList, which
     * keeps every page loaded so far.
     */
    private Helper.SmartJSONArray m_dataObj;
	private ListView m_dataListView;
	private ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();
	private PageAutoLoadHolder m_pageholder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myapplylist);
		m_dataListView =(ListView)findViewById(R.id.listViewShow);
		TextView tvTitle = (TextView)findViewById(R.id.app_title);
		tvTitle.setText(R.string.mycountlist);
		Button btnBefore = (Button)findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		m_dataListView =(ListView)findViewById(R.id.listViewShow);

		m_dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			   public void onScrollStateChanged(AbsListView view, int scrollState) {
			   }
			   public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount,int totalItemCount) {
				   if(firstVisibleItem == 0){
					   Log.i("log", "滑到顶部");
				   }
				   
				   // The end of the list is reached when the index just past the last visible row
				   // equals the total, e.g. first visible 5 plus 10 visible equals 15 rows in all.
				   // A list of one row or fewer does not trigger the next page.
				   int total = firstVisibleItem + visibleItemCount;
				   
				   if((totalItemCount>1)&&(total == totalItemCount)){
					   m_pageholder.doNextPage();
				   }
			   }
		});
		// The holder is given the same action string that br listens for, together with the shared
		// row list.
		m_pageholder = new PageAutoLoadHolder("com.dornevel.app.jz.getmyapplylist",this,m_dataList);
		m_pageholder.setAutoLoadPageCount(100);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dornevel.app.jz.getmyapplylist");
        // The receiver is registered before the first broadcast is sent, so the initial load
        // request is not missed.
        registerReceiver(br, intentFilter);
		Intent itGetlist = new Intent("com.dornevel.app.jz.getmyapplylist");
		MyApplyListActivity.this.sendBroadcast(itGetlist);
	}
	
	@Override
	public void  onDestroy(){
		super.onDestroy();
		// Unregistering here pairs with the registration in onCreate.
		this.unregisterReceiver(br);
	}
	
	public void doBefore(View v){
		finish();
	}
	/**
	 * Each non-empty response is appended to the list, which is then sorted by "id" through
	 * SortByTime. An empty page leaves the shown rows untouched and marks the end.
	 */
	private void initData() {
		int count = m_dataObj.getLength();
		if (count >= 1) {
			for (int i = 0; i < count; i++) {
				m_dataList.add(m_dataObj.getObj(i));
			}
			// Sorting runs over the whole list after every page, so new rows are merged with the
			// older ones rather than only appended at the end.
			Collections.sort(m_dataList, new Helper.SortByTime("id"));
			// The adapter is created on the first page that has rows; later pages only notify it,
			// since it reads m_dataList directly.
			CountItemAdapter ha = (CountItemAdapter)m_dataListView.getAdapter();
			if(ha==null){
				CountItemAdapter dia = new CountItemAdapter(MyApplyListActivity.this);
				m_dataListView.setAdapter(dia);
			}else{
				ha.notifyDataSetChanged();
			}
		}else{
			m_pageholder.setEndPage();
		}
		m_dataListView.scrollTo(0, 0);
	}
	public void doUpdateList(){
		if(Helper.checkLogin(this)){
	    	HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
	    	Map<String, String> params = new HashMap<String, String>();
	    	// A current page of -1 skips the request entirely, and nothing is sent while the user
	    	// is not logged in.
	    	int page = m_pageholder.getCurPage();
	    	params.put("page", page + "");
	    	if(page!=-1){
				httpService.AsynPost(new HttpUtilService.CallbackListener() {
			        @Override 
			        public void callback(String result) {
			        	// endLoad is called first so it runs on every reply, including error codes
			        	// and text that cannot be parsed.
			        	m_pageholder.endLoad();
			        	Log.i("nojoinactivity",result);
						try {
							JSONObject obj = new JSONObject(result);
			            	int code = obj.getInt("code");
			            	if((code==1)){
            					m_dataObj = new Helper.SmartJSONArray(obj.getJSONArray("data"));
            					// The balance stored here is what MyCountActivity's initNormalData
            					// reads back and displays.
            					Appdata.getInstance().setValue("money_count", obj.getString("money_count"));
            					initData();
            					
            					String tip = "获取成功";
            					// An empty page gets the no-more text instead of the success text.
            					if(m_dataObj.getLength()<=0){
            						tip = MyApplyListActivity.this.getString(R.string.nomore);
            					}
								Toast.makeText(MyApplyListActivity.this, tip, Toast.LENGTH_LONG).show();
			            	}else{
							  Toast ta = Toast.makeText(MyApplyListActivity.this,"获取失败："+code,Toast.LENGTH_LONG);
							  ta.show();
			            	}
						} catch (JSONException e) {
			            	e.printStackTrace();
					        Toast toast = Toast.makeText(MyApplyListActivity.this, result, Toast.LENGTH_LONG);
					        toast.show();
						}
			        } 
				},"/api/get_own_cash_list",params);
	    	}
		}
	}
	
    public class itemData {
    	public TextView  tvtitle;
    	public TextView  tvcount;
    	public TextView  tvverifytype;
    	public TextView  tvorder;
    }
    
    /**
     * Draws one row for each entry in m_dataList. The itemData holder kept in the view's tag lets
     * recycled rows skip the findViewById lookups.
     */
    public class CountItemAdapter extends BaseAdapter {        
    	private LayoutInflater mInflater;
    	 
    	public CountItemAdapter(Context context) {   
    			mInflater = LayoutInflater.from(context);       
    	}
        public int getCount() {
            return m_dataList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            itemData holder;
            if (convertView == null) {
                holder = new itemData();              
                convertView = mInflater.inflate(R.layout.listview_item_cash,  parent, false);
                holder.tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);
                holder.tvcount = (TextView) convertView.findViewById(R.id.tvcount);
                holder.tvverifytype = (TextView) convertView.findViewById(R.id.tvverifytype);
                holder.tvorder = (TextView) convertView.findViewById(R.id.tvorder);
                convertView.setTag(holder);
            } else {
                holder = (itemData) convertView.getTag();
            }
            try {
    				holder.tvtitle.setText(m_dataList.get(position).getString("from_nick"));
    				holder.tvcount.setText(m_dataList.get(position).getString("verify_count"));
    				// The order number is 1-based, so the first row shows 1.
    				holder.tvorder.setText((position+1)+"");
    				
    				// verify_type is compared with the three Constant status values and shown as
    				// the matching label.
    				String strVerifyType = m_dataList.get(position).getString("verify_type");
    				if(strVerifyType.equals(Constant.VT_ING)){
        				holder.tvverifytype.setText(R.string.verifying);
    				}else if(strVerifyType.equals(Constant.VT_SUCCEED)){
        				holder.tvverifytype.setText(R.string.verifysucceed);
    				}else if(strVerifyType.equals(Constant.VT_FAIL)){
        				holder.tvverifytype.setText(R.string.verifyfail);
    				}
    				holder.tvverifytype.setVisibility(View.VISIBLE);
    				
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            return convertView;
        }
    }
    
	/**
	 * The load action fetches the next page. The bind-success branch empties the list and redraws
	 * the adapter if one has been set.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {    
        
        @Override    
        public void onReceive(Context context, Intent intent) {    
        	String action = intent.getAction();
        	if(action.equals(
                    "com.dornevel.app.jz.getmyapplylist")){
        		doUpdateList();
        	}else if(action.equals(
				"com.dornevel.app.jz.action.bindqqsucceed")){
        		m_dataList.clear();
        		CountItemAdapter itemadp = (CountItemAdapter)m_dataListView.getAdapter();
        		if(itemadp!=null){
        			itemadp.notifyDataSetChanged();
        		}
        	}
        }

    };
	
	
	
	
	public void onResume() {
		super.onResume();
        StatService.onResume(this);
        MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
	}
}
