/*
 * Shows a paged ranking of users by cash total, where the first three entries of each page fill
 * fixed header rows and the rest fill a list. Nothing loads until a broadcast reports that the
 * rank panel is selected. That first load and the previous and next buttons all request pages
 * through getList, which posts the page number and, on success, hands the returned array to
 * initData. initData splits the array between the header and m_dataList, which the inner adapter
 * reads directly, and records when the server runs out of pages. Names are masked by
 * getPrivateName before display.
 */
package com.dornevel.app.jz;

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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopCashListActivity extends DSActivity{
    
    /**
     * Set on the first rank-panel selection so later selections don't reload the list.
     */
    private boolean m_bFirstLoad = false;
    
    private ListView m_dataListView;
    private Helper.SmartJSONArray m_dataObj;    
    /**
     * The 1-based page last requested; doNext and doBefore change it before calling getList.
     */
    private int m_page = 1;  
    /**
     * Set when a response comes back empty, which blocks doNext until doBefore clears it.
     */
    private boolean m_bLastPage = false;
    /**
     * The page that the header and list show, which numbers the list's ranks.
     */
    private int m_shownPage = 1;
    
    private TextView m_cashOneName;  
    private TextView m_cashOneMoney;
    
    private TextView m_cashTwoName;  
    private TextView m_cashTwoMoney;
    
    private TextView m_cashThreeName;  
    private TextView m_cashThreeMoney;
    
    /**
     * Rows from the fourth entry of the current page on; the adapter reads this list directly.
     */
    private ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();  
	Resources mRes;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        this.setContentView(R.layout.topcashlist);
        
        mRes = getResources();
        
        m_dataListView = (ListView)findViewById(R.id.listViewShow);
        
        m_cashOneName = (TextView)findViewById(R.id.cashOneName);
        m_cashOneMoney = (TextView)findViewById(R.id.cashOneMomeny);
        
        m_cashTwoName = (TextView)findViewById(R.id.cashTwoName);
        m_cashTwoMoney = (TextView)findViewById(R.id.cashTwoMomeny);
        
        m_cashThreeName = (TextView)findViewById(R.id.cashThreeName);
        m_cashThreeMoney = (TextView)findViewById(R.id.cashThreeMomeny);
        
        IntentFilter dutyFilter = new IntentFilter();
        dutyFilter.addAction("com.dornevel.app.action.dutyselectchange");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        this.registerReceiver(dutyReceiver, dutyFilter);
        
        super.setCatchExit(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(dutyReceiver);
    }

    public void doBefore(View v){
    	m_bLastPage = false;
		// Example: on page 1 this gives 0, so the page is reset to 1 and nothing is fetched.
		m_page --;		
		if (m_page > 0){
			getList();
		}else{
			m_page = 1;			
			Toast.makeText(getBaseContext(),getString(R.string.firstPage), Toast.LENGTH_LONG).show();
		}
	}
	
	public void doNext(View v){		
		if (m_bLastPage){
			Toast.makeText(this, getString(R.string.nomore), Toast.LENGTH_LONG).show();
		}else{
			m_page ++;
			getList();
		}
	}
    
	//刷新数据
    private void initData(){
        int count = m_dataObj.getLength();
        // An empty page leaves the header and list showing the previous page and only sets
        // m_bLastPage.
        if (count >= 1){
			m_dataList.clear();
			// m_shownPage follows m_page only when a page has entries, so ranks stay right after
			// an empty next page.
			m_shownPage = m_page;
			
			try {
				m_cashOneName.setText(getPrivateName(m_dataObj.getObj(0).getString("name")));
				m_cashOneMoney.setText((m_dataObj.getObj(0).getString("total_money_count")));
				
				// A page of one or two entries leaves the header rows after them empty
				m_cashTwoName.setText(count > 1 ? getPrivateName(m_dataObj.getObj(1).getString("name")) : "");
				m_cashTwoMoney.setText((m_dataObj.getObj(1).optString("total_money_count")));
				
				m_cashThreeName.setText(count > 2 ? getPrivateName(m_dataObj.getObj(2).getString("name")) : "");
				m_cashThreeMoney.setText((m_dataObj.getObj(2).optString("total_money_count")));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Entries from index 3 on go to the list; for example, ten entries give seven list
			// rows.
			for(int i=3; i<count;i++){
				m_dataList.add(m_dataObj.getObj(i));
			}
			
			ItemAdapter existingAdapter = (ItemAdapter)m_dataListView.getAdapter();
	    	// The adapter is created once; later pages reuse it, and since it reads m_dataList, a
	    	// change notification is enough.
	    	if (existingAdapter == null){
		    	ItemAdapter newAdapter = new ItemAdapter(this);
		    	m_dataListView.setAdapter(newAdapter);
	    	}else{
	    		existingAdapter.notifyDataSetChanged();
	    	}			
		}else{
			m_bLastPage = true;
		}
		// The scroll is reset whether or not the page had entries.
		m_dataListView.scrollTo(0, 0);
        
    }

	private void getList(){
		// The dialog opened here is closed at the start of the callback.
		LoadingDialog.showDialog(getApplicationContext());
    	HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
    	Map<String, String> params = new HashMap<String, String>();
		params.put("page", m_page+"");
		if (m_page != -1 ){
    	httpService.AsynPost(new HttpUtilService.CallbackListener() {
    		
			@Override
			public void callback(String result) {
				LoadingDialog.closeDialog(getApplicationContext());	
				
				Log.i("nojoinactivity", result);
				
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					// Only code 1 counts as success; any other code is shown in a toast and the
					// entries on screen stay as they were.
					if(code == 1){
						m_dataObj = new Helper.SmartJSONArray(obj.getJSONArray("data"));
						initData();
					    String tip = "获取成功";
					    // The success tip is replaced when the page had no entries.
					    if (m_dataObj.getLength() <= 0){
							tip = getString(R.string.nomore);
						}
					    Toast.makeText(TopCashListActivity.this, tip, Toast.LENGTH_LONG).show();
					}else{
						 Toast toast = Toast.makeText(TopCashListActivity.this, "获取失败："+code, Toast.LENGTH_LONG);
					    toast.show();
					}
					
					
				} catch (JSONException e) {					
					// A reply that isn't valid JSON is shown raw in a toast.
					e.printStackTrace();
					Toast toast = Toast.makeText(TopCashListActivity.this, result, Toast.LENGTH_LONG);
			    	toast.show();
				}
				
			}
    	}, "/api/get_user_top_cash_list", params);
		}
	}
	
	
	// Keeps the first three characters of a longer name, only the first of a name of two or three,
	// none of a name of one, and masks the rest
	private String getPrivateName(String name){
		String strName = name;
		int length = strName.length();
		// Example: a five-character name gives its first three plus "**", a two-character name its
		// first character plus "**", and an empty one just "**".
		if ( length > 3){
			strName = strName.substring(0, 3);
			strName = strName + "**";
		}
		else{
			strName = strName.substring(0, length > 1 ? 1 : 0) + "**";
		}
		
		return strName;
	}
	
	private BroadcastReceiver dutyReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver reacts only when the selected panel's name equals the rank string.
			if (intent.getAction().equals("com.dornevel.app.action.dutyselectchange")){
			    Bundle data = intent.getExtras();
			    if (data != null){
				    String pannel = data.getString("selectPannel");                
				    if(pannel.equals(getString(R.string.rank))){
				    	if(!m_bFirstLoad){
					    	m_bFirstLoad = true;
					    	
					    	getList();
					    }
				    }
			    }
			}
		}
    }; 
	
	/**
	 * View holder stored as the row's tag, so reused rows skip the findViewById lookups.
	 */
	public class itemData{
		public TextView tvname;
		public TextView tvcount;
		public TextView tvorder;
	}
	
	public class ItemAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
	    
	    public ItemAdapter(Context context) {	        
	    	mInflater = LayoutInflater.from(context);
	    }

	    @Override
	    public int getCount() {
	        // Counts only list rows, not the three header entries.
	        return m_dataList.size();
	    }

	    @Override
	    public Object getItem(int arg0) {
	        return null;
	    }

	    @Override
	    public long getItemId(int arg0) {
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        itemData item;
	                    
	        // A non-null convertView is a recycled row, and its holder comes from the tag.
	        if (convertView == null){
	            item = new itemData();
	            convertView = mInflater.inflate(R.layout.listview_item_cash, parent, false);

	            item.tvname = (TextView)convertView.findViewById(R.id.tvtitle);
	            item.tvcount = (TextView)convertView.findViewById(R.id.tvcount);
	            item.tvorder = (TextView)convertView.findViewById(R.id.tvorder);
	            	            
	            convertView.setTag(item);
	        }else{
	            item = (itemData)convertView.getTag();
	        }
	        
	        try {
	        	String strName = getPrivateName(m_dataList.get(position).getString("name"));
		        item.tvname.setText(strName);
		        // The rank below uses m_shownPage, not m_page: on page 2, position 0 gives
		        // 0+4+(2-1)*10 = 14.
		        item.tvcount.setText(m_dataList.get(position).getString("total_money_count"));
		        // The top three of each page of ten are shown separately, so the list starts at the
		        // page's fourth rank
		        item.tvorder.setText((position+4+(m_shownPage-1)*10) +"");
		        
			} catch (JSONException e) {
				e.printStackTrace();
			}
	               
	        return convertView;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume is reported to both analytics services and matched by the pause calls in
		// onPause.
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
