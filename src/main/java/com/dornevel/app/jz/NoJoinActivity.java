/*
 * Shows a paged list of duties fetched from the server and keeps it in step with broadcasts.
 * Nothing loads until a dutyselectchange broadcast names this panel. getList then posts the
 * current page number, and its callback appends the returned items to m_dataList, sorts them and
 * refreshes the adapter. Scrolling to the bottom asks m_pageholder for the next page, and the
 * receiver answers the action string given to m_pageholder by calling getList again. A
 * joindutysucceed broadcast removes the joined duty, a bindqqsucceed broadcast resets paging, and
 * tapping a row opens DutyDetailActivity.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.AsyncImageLoader;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.ImageLoader;
import com.dornevel.unity.jz.LoadingDialog;
import com.dornevel.unity.jz.PageAutoLoadHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoJoinActivity extends DSActivity {
	
	Resources mRes;
	/**
	 * Guards the first fetch so that repeated panel selections load only once; it is cleared on
	 * bindqqsucceed.
	 */
	private boolean m_bFirstLoad = false;
	private ListView m_dataListView;				//listview
	/**
	 * Holds only the most recent page response; the rows shown build up in m_dataList.
	 */
	private Helper.SmartJSONArray m_dataObj;				//存放job的列表
	/**
	 * Backing list for the adapter and for row clicks, also handed to m_pageholder through its
	 * constructor.
	 */
	private ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();
	private NoJoinedItemAdapter m_adapter = null;
	private PageAutoLoadHolder m_pageholder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.nojoinedlist);
		
		mRes = getResources();
		m_dataListView = (ListView)this.findViewById(R.id.listViewShow);
		m_dataListView.setOnItemClickListener(new DataOICL());
		m_dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	     
	        }
	    
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            if (firstVisibleItem == 0) {
	                Log.i("log", "滑到顶部");
	             }
	            // Fires once the last row is visible. For example, first 5 plus 5 visible with 10
	            // items gives 10 == 10. The totalItemCount > 1 check stops an empty list (0 == 0)
	            // or a one-row list from asking for a page.
	            int total = visibleItemCount + firstVisibleItem;
	            if(totalItemCount>1&&total==totalItemCount)
	            {
	            	m_pageholder.doNextPage();
	            }
	        }
		});
		
		// The receiver below also listens for this same action string and answers it with getList.
		m_pageholder = new PageAutoLoadHolder("com.dornevel.app.jz.getnojoindutylist",this,m_dataList);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.action.dutyselectchange");
		intentFilter.addAction("com.dornevel.app.jz.action.bindqqsucceed");
		intentFilter.addAction("com.dornevel.app.jz.joindutysucceed");
		intentFilter.addAction("com.dornevel.app.jz.getnojoindutylist");
		// The receiver stays registered for the activity's whole life and is unregistered in
		// onDestroy.
		registerReceiver(br, intentFilter);
		
		super.setCatchExit(false);
	}
	
	@Override
	public void onDestroy(){
		
		super.onDestroy();
		unregisterReceiver(br);
	}
	
	/**
	 * 从m_dataObj里面导出到m_dataList，并初始化m_adapter，m_dataListView
	 */
	private void initData(){
		
		// New items are appended after earlier pages rather than replacing them, and the whole
		// list is then re-sorted with Helper.SortByTime on "title". The adapter is created on the
		// first non-empty page and only notified after that. An empty page instead marks the end
		// in m_pageholder.
		int count = m_dataObj.getLength();
		if(count>=1)
		{  
			for(int i=0;i<count;i++)
			{
				m_dataList.add(m_dataObj.getObj(i));
			}
			
			Collections.sort(m_dataList, new Helper.SortByTime("title"));
			if(m_adapter==null)
			{
				m_adapter = new NoJoinedItemAdapter( this );
				m_dataListView.setAdapter(m_adapter);
			}
			else m_adapter.notifyDataSetChanged();
		}
		else
		{
			m_pageholder.setEndPage();
		}
		// Runs for empty pages too.
		m_dataListView.scrollTo(0, 0);
	}
	
	class DataOICL implements AdapterView.OnItemClickListener {

		public DataOICL(){}

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
			
			try {
				Intent intent = new Intent(NoJoinActivity.this,DutyDetailActivity.class);
				// The position maps straight into m_dataList because the adapter reads the same
				// list in the same order; a row without "id" is only logged and nothing starts.
				intent.putExtra("id",m_dataList.get(position).getString("id"));
				intent.putExtra("autoTaste",false);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public class NoJoinedItemAdapter extends BaseAdapter
	{
		
		class itemData
		{
			public ImageView imgTitle;
			public TextView title;
			public TextView type;
			public TextView price;
		}
		
		private LayoutInflater mInflater;
		private Context context;
		private ImageLoader mAsyncImageLoader;
	    
	    public NoJoinedItemAdapter(Context ctx) {
	    	// Cache the LayoutInflate to avoid asking for a new one each time.
	    	context = ctx;
	    	if (ctx instanceof Activity) {
	    		mInflater = ((Activity)ctx).getLayoutInflater();
	    	}
	    	else {
	        	mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	}
	    	
    		mAsyncImageLoader = new ImageLoader(ctx);
	    }
	        
		@Override
		public int getCount() {
			return m_dataList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return m_dataList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Use the position as the ID since the ID isn't used.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// If this is a new row, get a new view, else use convertView
			itemData item = null;
			if(null==convertView)
			{
				item = new itemData();
				convertView = mInflater.inflate(R.layout.listview_item_duty, parent, false);
				
				item.imgTitle = (ImageView)convertView.findViewById(R.id.imgTitle);
				
				item.title = (TextView)convertView.findViewById(R.id.title);
				
				item.type = (TextView)convertView.findViewById(R.id.type);
				
				item.price = (TextView)convertView.findViewById(R.id.price);
				
				convertView.setTag(item); // 设置标签
			} 
			else
			{
				item = (itemData)convertView.getTag();
				
			}
	
			String title = null;
			String imgUrl = null;
		
			try
			{
				title = m_dataList.get(position).getString("title");
				item.title.setText(Helper.SmartText(Helper.outToTextArea(title),6, true));
				
				String type = m_dataList.get(position).getString("type");
				imgUrl = m_dataList.get(position).getString("pic_url");
				
				String strType="";
				// Type codes "0" to "3" each select a label string; any other value leaves the
				// label empty.
				if(type.equals("0"))
				{
					strType = context.getString(R.string.DT_DOWNLOADREGISTER);
				}
				else if(type.equals("1"))
				{
					strType = context.getString(R.string.DT_ACTIVITY);
				}
				else if(type.equals("2"))
				{
					strType = context.getString(R.string.DT_LINKREGISTER);
				}
				else if(type.equals("3"))
				{
					strType = context.getString(R.string.DT_LINK);
				}
				item.type.setText(strType);
				
				String cash_count = m_dataList.get(position).getString("cash_count");
				item.price.setText(cash_count);
				
			}catch(JSONException je)
			{
				je.printStackTrace();
			}
	
			// The image view is tagged with the row's title so the async callback can find it by
			// tag in the parent. Once a recycled view is retagged with a new title, a late bitmap
			// for the old title no longer lands on it.
			item.imgTitle.setTag(title);
			Bitmap bitmap = mAsyncImageLoader.loadDrawable(title,imgUrl,item.imgTitle,
					new AsyncImageLoader.ImageCallback() {
						
						public void imageLoaded(Bitmap bitmap, String title) {
							if(bitmap != null && !TextUtils.isEmpty(title)){
								ImageView imgView = (ImageView) parent.findViewWithTag(title);
								if (imgView != null)
									imgView.setImageBitmap(bitmap);
							}
						}
					});
	
			// A bitmap returned at once is shown directly; otherwise the duty placeholder stays
			// until the callback finds the tagged view.
			if(null !=bitmap){
				
				item.imgTitle.setImageBitmap(bitmap);
				
			} else {
				
				item.imgTitle.setImageResource(R.drawable.duty);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Removes only the first row whose "id" equals the given id; rows whose id cannot be read are
	 * skipped, and no match leaves the list unchanged. Callers must notify the adapter themselves.
	 */
	private void removeObj(String id)
	{
		int totalcount = m_dataList.size();
		int remove = -1;
		for(int i=0;i<totalcount;i++)
		{
			JSONObject object = m_dataList.get(i);
			try {
				if(object.getString("id").equals(id))
				{
					remove=i;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(remove!=-1)
		{
			m_dataList.remove(remove);
		}
	}
	
	/**
	 * 向服务器请求数据
	 */
	private void getList(){
		
		LoadingDialog.showDialog(this.getApplicationContext());
		HttpUtilService httpService =new HttpUtilService(Appdata.getInstance().getToken());
		Map<String,String>param = new HashMap<String,String>();
		// The page number is read from m_pageholder before doCheckState runs, and no request is
		// sent once isLastPage is true.
		int page = m_pageholder.getCurPage();
		param.put("page", String.valueOf(page));
		
		m_pageholder.doCheckState(null);
		
		if(!m_pageholder.isLastPage())
		{
			httpService.AsynPost(new HttpUtilService.CallbackListener() {
					
					@Override
					public void callback(String result) {
						
						// The dialog is closed and loading is ended before parsing, so a failed
						// parse still clears the loading state.
						LoadingDialog.closeDialog(getApplicationContext());
						m_pageholder.endLoad();
						 Log.i("nojoinactivity", result);
						
							m_pageholder.endLoad();
							try {
									
									// Only code 1 counts as success. Any other code is shown in a
									// failure toast, and a response that is not JSON is shown raw
									// in a toast.
									JSONObject obj=new JSONObject(result);
									int code=obj.getInt("code");
									
									
									if(code==1){
										
										m_dataObj =  new Helper.SmartJSONArray(obj.getJSONArray("data")); 
										
										// checkEndState gets the page size before initData appends
										// the page, and the toast switches to the nomore text when
										// the page is empty.
										m_pageholder.checkEndState(m_dataObj.getLength());
										
										initData();

										String tip = "获取成功";
										if(m_dataObj.getLength()<=0)
										{
											tip = NoJoinActivity.this.getString(R.string.nomore);
										} 
										Toast.makeText(NoJoinActivity.this, tip, Toast.LENGTH_LONG).show();
										
									}else{
										
										Toast ta=Toast.makeText(NoJoinActivity.this,"获取失败："+ code, Toast.LENGTH_LONG);
										ta.show();
									}
									
							} catch (JSONException e) {
									e.printStackTrace();
									
									Toast toast=Toast.makeText(NoJoinActivity.this,result, Toast.LENGTH_LONG);
			                        toast.show();
							}
					}
					
			}, "/api/get_user_no_join_duty",param);
		}
	}

	private BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.dornevel.app.action.dutyselectchange"))
			{
				Bundle data = intent.getExtras();
				if(data!=null)
				{
					String pannel = data.getString("selectPannel");
					// Loads only when the broadcast names this panel, compared against the
					// nojoinduty string, and only on the first such selection.
					if(pannel.equals(NoJoinActivity.this.getString(R.string.nojoinduty)))
					{
						if(!m_bFirstLoad)
						{
							m_bFirstLoad=true;
							getList();
						}
					}
				}
			}
			else if(action.equals("com.dornevel.app.jz.action.bindqqsucceed"))
			{
				// Resets the paging state and lets the next panel selection fetch again.
				m_pageholder.clearCurState();
				m_bFirstLoad = false;
			}
			else if(action.equals("com.dornevel.app.jz.joindutysucceed"))
			{
				// Expects a "data" extra holding JSON with "to_id"; that duty is dropped from the
				// list, and the rows are redrawn if an adapter exists.
				String data = intent.getExtras().getString("data");
				try {
					JSONObject obj = new JSONObject(data);
					removeObj(obj.getString("to_id"));
					if(m_adapter!=null) m_adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			else if(action.equals("com.dornevel.app.jz.getnojoindutylist"))
			{
				getList();
			}
		}
    };
	
	@Override
	public void onResume(){
		super.onResume();
		// Each statistics call here is paired with one in onPause.
		StatService.onResume(this); //baidu
		MobclickAgent.onResume(this); //umeng
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(this);  //baidu
        MobclickAgent.onPause(this);  //umeng
	}
}
