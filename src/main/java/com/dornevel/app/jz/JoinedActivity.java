/*
 * Lists the user's joined duties in a paged ListView, fetching each page from
 * /api/get_user_join_duty and appending its JSON items to m_dataList, which the adapter, click
 * listeners and broadcast handlers all index by position. Loading is started by broadcasts: the
 * receiver calls getList the first time the joined-duty panel is selected or when the list action
 * arrives, and scrolling to the last row asks m_pageholder for the next page. Other broadcasts
 * reset paging after login, put a newly joined duty at the front, or patch an entry's content. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dornevel.app.jz;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.AsyncImageLoader;
import com.dornevel.unity.jz.DatabaseUtil;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.ImageLoader;
import com.dornevel.unity.jz.LoadingDialog;
import com.dornevel.unity.jz.PageAutoLoadHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinedActivity extends DSActivity {

	/**
	 * Keeps panel selection from reloading every time; it is set when the first load starts and
	 * cleared by the login broadcast, so the next selection fetches again.
	 */
	private boolean m_bFirstLoad = false;	
	/**
	 * Backing list for the adapter and listeners; pages are appended to it, newly joined duties go
	 * to its front, and the same list is handed to m_pageholder.
	 */
	private ArrayList<JSONObject> m_dataList=new ArrayList<JSONObject>(); 
	/**
	 * Most recent page returned by the server; it is replaced on each successful response and then
	 * read by initData.
	 */
	private Helper.SmartJSONArray m_dataObj ;	
	private ListView m_dataListView;
	Resources mRes;
	private ItemAdapter m_adapter;
	//分页加载器
	private PageAutoLoadHolder m_pageholder;
	//按第二次、第三次试用时间是否有效排序
	private Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			try {
				Integer.parseInt(lhs.getString("verify_type"));
				Integer.parseInt(rhs.getString("verify_type"));
				String create_time_l = lhs.getString("create_time");
				String create_time_r = rhs.getString("create_time");
				// Days from each entry's create_time to today feed the validity checks for both
				// sides.
				long nDiff_l = Helper.getDiffDays(create_time_l, Helper.getToDay(0));
				long nDiff_r = Helper.getDiffDays(create_time_r, Helper.getToDay(0));
				boolean bSecondTasteValid_l = Helper.isSecondTasteValid(nDiff_l, lhs.getString("second_do_time"));
				boolean bThreeTasteValid_l = Helper.isSecondTasteValid(nDiff_l, lhs.getString("three_do_time"));
				boolean bSecondTasteValid_r = Helper.isSecondTasteValid(nDiff_r, rhs.getString("second_do_time"));
				boolean bThreeTasteValid_r = Helper.isSecondTasteValid(nDiff_r, rhs.getString("three_do_time"));
				if(bThreeTasteValid_l)
					return 1;
				if(bThreeTasteValid_r)
					return -1;
				if(bSecondTasteValid_l)
					return bSecondTasteValid_r ? 0 : 1;
				if(bSecondTasteValid_r)
					return -1;
				return 0;
			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
		}
	};
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.joinedlist);
		mRes = this.getResources();
		m_dataListView = (ListView) this.findViewById(R.id.listViewShow);
		m_dataListView.setOnItemClickListener(new DataOICL());
		m_dataListView.setOnItemLongClickListener(new DataOILCL());
		// Requests the next page once the last row is on screen, e.g. first visible 8 plus 5
		// visible equals a total of 13. At least two rows are required, so an empty or single-row
		// list never triggers paging here.
		m_dataListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int total = visibleItemCount + firstVisibleItem;
				if(totalItemCount > 1 && (total == totalItemCount)){
					m_pageholder.doNextPage();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
		});
		
		// The pager shares m_dataList and is given the same action string that the receiver
		// answers by calling getList.
		m_pageholder = new PageAutoLoadHolder("com.dornevel.app.jz.getjoindutylist",this,m_dataList);
		
		// Listens for panel selection, login, join, modify and list-request actions; br is
		// unregistered in onDestroy to match this registration.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.action.dutyselectchange");
		intentFilter.addAction("com.dornevel.app.jz.action.bindqqsucceed");
		intentFilter.addAction("com.dornevel.app.jz.joindutysucceed");
		intentFilter.addAction("com.dornevel.app.jz.modifyjoindutysucceed");
		intentFilter.addAction("com.dornevel.app.jz.getjoindutylist");
		registerReceiver(br, intentFilter);
		
		setCatchExit(false);
	}
	@Override  
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
    }
	
	/**
	 * Tapping a row opens the duty detail for that entry's to_id with autoTaste false; the
	 * position indexes m_dataList directly.
	 */
	class DataOICL implements AdapterView.OnItemClickListener{

		public DataOICL() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			try {
				Intent intent = new Intent(JoinedActivity.this,DutyDetailActivity.class);
				intent.putExtra("autoTaste", false);
				intent.putExtra("id",m_dataList.get(position).getString("to_id"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	//长按修改已提交的内容
	class DataOILCL implements AdapterView.OnItemLongClickListener{

		/**
		 * Opens ModifyJoinDuty in edit mode, passing the entry's id as jid, the duty id, and its
		 * current title, commit type and content; returning true consumes the long press.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
				long id) {
			try {
				JSONObject obj = m_dataList.get(position);
				Intent it = new Intent(JoinedActivity.this,ModifyJoinDuty.class);
				it.putExtra("bModify", true);
				it.putExtra("jid", obj.getString("id"));
				it.putExtra("id", obj.getString("to_id"));
				it.putExtra("title", obj.getString("title"));
				it.putExtra("commit_type", obj.getString("commit_type"));
				it.putExtra("content", obj.getString("content"));
				startActivity(it);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		
	}
	
	/**
	 * Appends the page held in m_dataObj to m_dataList and mirrors each item into the local
	 * database; an empty page instead marks the pager as ended. The adapter is created on the
	 * first non-empty page and only notified on later ones.
	 */
	private void initData(){
		
		int count=m_dataObj.getLength();
		if(count < 1)
		{
			m_pageholder.setEndPage();
		}else
		{
			DatabaseUtil help = new DatabaseUtil(this);
			// The database is opened once around the whole loop and closed after it.
			help.open();
			for(int i=0;i<count;i++){
				JSONObject obj = m_dataObj.getObj(i);
				this.m_dataList.add(obj);
				help.updateServerJoinDutyLog(obj);
			}
			help.close();
			
			if(m_adapter == null){
				m_adapter = new ItemAdapter(JoinedActivity.this);
				m_dataListView.setAdapter(m_adapter);
			}
			else
				m_adapter.notifyDataSetChanged();
			
		}
		
		m_dataListView.scrollTo(0, 0);
	}
	
	/**
	 * Per-row view holder stored as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public class itemData{
		public ImageView imgTitle;
		public ImageView imgleft;
		public ImageView imgright;
		public TextView title;
		public TextView price;
		public TextView state;
		public LinearLayout modifyArea;
		public Button btnModify;
		//验证失败/流标
		public TextView anchorRight;
	}
	
	//试用动作类
	public class ModifyListener implements View.OnClickListener{
		/**
		 * Row index captured when the row is bound; a new listener is set on every bind, so a
		 * recycled row always points at its current entry.
		 */
		private int position=0;
		ModifyListener(int pos){
			position = pos;
		}
		@Override
		public void onClick(View v) {
			try {
				Intent it = new Intent(JoinedActivity.this,DutyDetailActivity.class);
				it.putExtra("autoTaste", true);
				it.putExtra("id",m_dataList.get(position).getString("to_id"));
				startActivity(it);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Renders m_dataList rows: title, cash amount, a verification marker, and an action button
	 * whose label and colour depend on the days since the entry was created.
	 */
	public class ItemAdapter extends BaseAdapter{
        
        private LayoutInflater mInflater;
        private ImageLoader mAsyncImageLoader;
        
        public ItemAdapter(Context context){
            // 获取LayoutInflater层次填充器
            mInflater=LayoutInflater.from(context);
            mAsyncImageLoader = new ImageLoader(context);
        }
    
        @Override
        //获得数据源中数据的数据 
        public int getCount() {
        	
        	return m_dataList.size();
        }
    
        @Override
        public Object getItem(int position) {
                return m_dataList.get(position);
        }
    
        @Override
        public long getItemId(int position) {
                // Positions double as item ids.
                return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                itemData item = null;
                if(convertView==null){
                        item=new itemData();//只实例化一次
                          convertView=mInflater.inflate(R.layout.listview_item_joined, parent,false);
                          item.imgTitle=(ImageView)convertView.findViewById(R.id.imgTitle);
                          item.imgleft=(ImageView)convertView.findViewById(R.id.imgLeft);
                          item.imgright=(ImageView)convertView.findViewById(R.id.imgRight);
                          item.title=(TextView)convertView.findViewById(R.id.title);
                          item.price=(TextView)convertView.findViewById(R.id.price);
                          item.modifyArea= (LinearLayout)convertView.findViewById(R.id.modifyArea);
                          item.anchorRight = (TextView)convertView.findViewById(R.id.anchorRight);
                          item.btnModify=(Button)convertView.findViewById(R.id.btnModify);
                          convertView.setTag(item);
                }else{
                	item=(itemData)convertView.getTag();//重用
                }
                try {
					String title = m_dataList.get(position).getString("title");
					m_dataList.get(0);
					item.title.setText(Helper.SmartText(
							Helper.outToTextArea(title),6,true));
					String verify_type = m_dataList.get(position).getString(
							"verify_type");
					Log.i("verify", title+"状态+" + verify_type);
					// verify_type 0 shows the modify area with the left marker, 1 shows it with
					// the verify marker on the right, and any other value hides the area and shows
					// the failure marker and text.
					if (verify_type.equals("0")) {
						item.modifyArea.setVisibility(View.VISIBLE);
						item.imgleft.setVisibility(View.VISIBLE);
						item.imgright.setVisibility(View.GONE);
						item.btnModify.setClickable(false);
					}
					else if(verify_type.equals("1")){
						item.modifyArea.setVisibility(View.VISIBLE);
						item.imgright.setVisibility(View.VISIBLE);
						item.imgright.setBackgroundResource(R.drawable.verify);
						item.imgleft.setVisibility(View.GONE);
					} 
					else 
					{
						item.modifyArea.setVisibility(View.GONE);
						item.anchorRight.setVisibility(View.VISIBLE);
						
						item.imgright.setVisibility(View.VISIBLE);
						item.imgleft.setVisibility(View.GONE);
						item.imgright.setBackgroundResource(R.drawable.verifyfail);
						item.anchorRight.setText(R.string.verifyfail);
						
					}
					String create_time = m_dataList.get(position).getString("create_time");
	                // Days since creation choose the button; second_do_time and three_do_time
	                // count only when Helper.isTimeValid accepts them.
	                long nDiff = Helper.getDiffDays(create_time, Helper.getToDay(0));  
	                boolean isSecondTaste = Helper.isTimeValid(m_dataList.get(position).getString("second_do_time"));
	                boolean isThreeTaste = Helper.isTimeValid(m_dataList.get(position).getString("three_do_time"));
	                Log.i("nDiff", "-----"+nDiff);
	                // For verify_type 0 or 1: nDiff 0 shows the wait label; 1 or 2 shows the again
	                // label; 3 to 5 shows the wait-final label if a second time is set, otherwise
	                // again; 6 or 7 shows the final label if either later time is set, otherwise
	                // again. Anything else, including negative values, hides the modify area and
	                // shows the finished text.
	                if(verify_type.equals("0") ||verify_type.equals("1")){
	                	item.anchorRight.setVisibility(View.GONE);
	                    //等待确认试用
	                	if(nDiff >= 0 && nDiff < 1)
	                	{
	                		item.btnModify.setText(R.string.btn_wait_taste);
	                		item.btnModify.setBackgroundResource(R.drawable.btn_green_joined_bg);
	                	}
	                	//试用第1天
	                	else if(nDiff >= 1 && nDiff <= 2)
	                	{
	                		item.btnModify.setText(R.string.btn_again);
	                		item.btnModify.setBackgroundResource(R.drawable.btn_green_joined_bg);
	                	}
	                	//试用2,3,4,5天过程中
	                	else if(nDiff > 2 && nDiff <= 5)
	                	{
		                   	if (isSecondTaste == true)
	                        {
	                            item.btnModify.setText(R.string.btn_wait_final_taste);  
	                            item.btnModify.setBackgroundResource(R.drawable.btn_orange_joined_bg);                            
	                        }
	                        else
	                        {
	                            item.btnModify.setText(R.string.btn_again);
	                            item.btnModify.setBackgroundResource(R.drawable.btn_green_joined_bg);
	                        }
	                	}
	                	//第5天结束后，可以申请试用的第二次或者第三次试用
	                	else if(nDiff > 5 && nDiff <= 7)
	                	{
	                		if(isSecondTaste == false && isThreeTaste == false)
	                		{
	                			item.btnModify.setText(R.string.btn_again);
	                		    item.btnModify.setBackgroundResource(R.drawable.btn_green_joined_bg);
	                			
	                		}
	                		else
	                		{
	                			item.btnModify.setText(R.string.btn_final);
	                            item.btnModify.setBackgroundResource(R.drawable.btn_orange_joined_bg);
	                		}              		
	                	}
	                    //第七天之后
	                	else
	                	{
	                		item.modifyArea.setVisibility(View.GONE);

		                    item.anchorRight.setVisibility(View.VISIBLE);
	                        item.anchorRight.setText(R.string.duty_finish);
	                	}
                  
	                }else{
	                	// For other verify types only entries older than seven days change: the
	                	// modify area stays hidden and the anchor text becomes the ended text.
	                	if(nDiff > 7 )
                	{
                		item.modifyArea.setVisibility(View.GONE);
                        item.anchorRight.setText(R.string.duty_end);
                		//试用结束
                	}
                	
	                } 
                    // Set again on every bind so a recycled row's button targets the current
                    // position.
                    item.btnModify.setOnClickListener(new ModifyListener(position));
					String cash_count = m_dataList.get(position).getString(
							"cash_count");
					item.price.setText(cash_count);
					// The title doubles as the image view's tag; the async callback looks the view
					// up by this tag inside parent, so a late image lands only on a row that still
					// shows that title.
					item.imgTitle.setTag(title);
					String imgUrl = m_dataList.get(position).getString("d_pic_url");
					Bitmap bitmap = mAsyncImageLoader.loadDrawable(title,
							imgUrl, item.imgTitle,
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap bitmap,
										String title) {
									if (bitmap != null
											&& !TextUtils.isEmpty(title)) {
										ImageView imgView = (ImageView) parent
												.findViewWithTag(title);
										if (imgView != null) {
											imgView.setImageBitmap(bitmap);
										}
									}
								}
							});
					// A bitmap returned at once is shown directly; otherwise the default duty
					// picture stays until the callback supplies one.
					if (bitmap != null) {
						item.imgTitle.setImageBitmap(bitmap);
					} else {
						item.imgTitle.setImageResource(R.drawable.duty);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
                return convertView;
            }
    
    }
	
	
	//接收广播
	private BroadcastReceiver br = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
		    String action = intent.getAction(); 
		    
		    if(action.equals("com.dornevel.app.action.dutyselectchange")){
		    	Bundle data = intent.getExtras();
		    	if(data != null){
			    	String pannel = data.getString("selectPannel");
			    	// Loads only when this activity's panel is the one selected, the user is
			    	// logged in, and no load has started yet.
			    	if(pannel.equals(JoinedActivity.this.getString(R.string.joinedduty))) {
			    		if(Helper.checkLogin(JoinedActivity.this) && m_bFirstLoad == false) {
			    			m_bFirstLoad = true;
			    			getList();
			    		}
			    	}
		    	}
		    }
		    
		    else if(action.equals("com.dornevel.app.jz.action.bindqqsucceed")){
		    	// LoginActivity sends this after a successful login; resetting the pager state and
		    	// the first-load flag lets the next selection of this panel fetch again.
		    	m_pageholder.clearCurState();
		    	m_bFirstLoad = false;
		    }
		    else if(action.equals("com.dornevel.app.jz.joindutysucceed")){
		    	// Builds the new entry from the JSON in the data extra, adds the title and
		    	// cash_count extras that rows display, and passes it to doAddJoinedObject.
		    	String data = intent.getExtras().getString("data");
		    	String title = intent.getExtras().getString("title");
		    	String cash = intent.getStringExtra("cash_count");
				try {
					JSONObject obj = new JSONObject(data);
					obj.put("title", title);
					obj.put("cash_count", cash);
			    	doAddJoinedObject(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    else if(action.equals("com.dornevel.app.jz.modifyjoindutysucceed")){
		    	doModifyJoinedObject(intent.getExtras().getString("id"),intent.getExtras().getString("content"));
		    }
		    else if(action.equals("com.dornevel.app.jz.getjoindutylist")){
		    	getList();
		    }
		} 
	}; 
	
	/**
	 * Adds a joined duty unless an entry with the same to_id is already listed, and puts new
	 * entries at the front so they show first. Entries whose to_id cannot be read are skipped
	 * during the search. If nothing has been loaded yet, the adapter is created here.
	 */
	private void doAddJoinedObject(JSONObject obj){
		boolean bFind = false;
		int totalcount = this.m_dataList.size();
		for(int i=0;i<totalcount;i++){
			JSONObject object = this.m_dataList.get(i);
			try {
				if(object.getString("to_id").equals(obj.getString("to_id"))){
					bFind = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(bFind == false)
		{
			if(totalcount > 0)
				this.m_dataList.add(0,obj);
			else
				this.m_dataList.add(obj);
			
			if(m_adapter != null)
				m_adapter.notifyDataSetChanged();
			else {
				m_adapter = new ItemAdapter(JoinedActivity.this);
				m_dataListView.setAdapter(m_adapter);
			}
		}
	}
	
	/**
	 * Finds the first entry whose id matches (the key sent as jid when editing, not to_id) and
	 * replaces its content; any later entries with the same id are left untouched.
	 */
	private void doModifyJoinedObject(String id,String content){
		String jid = "";
		int totalcount = m_dataList.size();
		for(int i=0;i<totalcount;i++){
			JSONObject objGet = this.m_dataList.get(i);
			try {
				jid = objGet.getString("id");
				if(jid.equals(id)){
					objGet.put("content", content);
					this.m_dataList.set(i,objGet);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Requests the pager's current page using the stored token. doCheckState runs first, and
	 * nothing is sent once isLastPage reports true. The loading dialog opened here is closed in
	 * the callback.
	 */
	private void getList(){
		
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
		Map<String,String> params = new HashMap<String,String>();
		
		int page = m_pageholder.getCurPage();
		params.put("page",page+"");
		m_pageholder.doCheckState(null);
		if(!m_pageholder.isLastPage()){
			LoadingDialog.showDialog(getApplicationContext());
			httpService.AsynPost(new HttpUtilService.CallbackListener(){
				@Override
				public void callback(String result){
					// endLoad and closing the dialog come before parsing, so they happen on every
					// response, including ones that fail to parse.
					m_pageholder.endLoad();
					LoadingDialog.closeDialog(getApplicationContext());
					Log.i("nojoinactivity",result);
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						// Code 1 carries the page in data, and its length tells the pager whether
						// this was the last page before initData appends it. Code 6 means the user
						// is not logged in; any other code is shown as a failure together with its
						// number.
						if(code == 1){
							m_dataObj = new Helper.SmartJSONArray(obj.getJSONArray("data"));
							m_pageholder.checkEndState(m_dataObj.getLength());
							initData();
							String tip = "获取成功";
							if(m_dataObj.getLength() <=0)
								tip = JoinedActivity.this.getString(R.string.nomore);
							Toast.makeText(JoinedActivity.this, tip, Toast.LENGTH_LONG).show();
						}
						else if(code == 6)
						{
							Toast.makeText(JoinedActivity.this, "您未登陆，请登陆，谢谢！", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast ta = Toast.makeText(JoinedActivity.this, "获取失败："+code,Toast.LENGTH_LONG);
							ta.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast toast = Toast.makeText(JoinedActivity.this, result, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			},"/api/get_user_join_duty",params);
		}
	}
	
	/**
	 * Analytics session hooks, paired between onResume and onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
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
