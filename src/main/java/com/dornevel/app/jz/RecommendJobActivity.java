/*
 * Shows a paged list of recommended jobs for the chosen city, with a city-picker context menu and
 * an optional activity panel that leads to the comment screens. Most control runs through
 * broadcasts. onCreate either starts location lookup or broadcasts getrecommend to its own
 * receiver, and the receiver posts the page request. The callback appends each page into
 * m_recommendDataList through initData, and ItemAdapter reads that list plus one footer row.
 * Scrolling to the bottom or tapping the footer asks the PageAutoLoadHolder for the next page.
 * City changes clear the paging state and lead to a fresh fetch, and the receiver registered in
 * onCreate is unregistered in onDestroy.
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

public class RecommendJobActivity extends  Activity {  
	
	Resources mRes;
	private ListView m_recommendDataListView; 
	private Button m_btn_downarrow;
	/**
	 * All rows fetched so far, across pages. The adapter reads it directly and adds one footer
	 * row, and the page holder gets the same list reference. It is saved by its toString text.
	 */
	private ArrayList<JSONObject> m_recommendDataList=new ArrayList<JSONObject>();
	/**
	 * Only the most recently fetched page. Each successful response replaces it, and initData
	 * copies its items onto the end of m_recommendDataList.
	 */
	private Helper.SmartJSONArray m_recommendDataObj=null;
	private PageAutoLoadHolder m_pageholder;
	private EditText m_et_bless;
	/**
	 * Zero means the comment count is not known yet, so startComment then takes it from the
	 * activity data. Each commentsucceed broadcast adds one.
	 */
	private int m_nCountCommentTotal=0;
	/**
	 * Stays null until initActivityState parses an activity string. startComment reads it without
	 * a null check, so doJoin and doGoDetail need it to be set first.
	 */
	private Helper.SmartJSONObject m_activity=null;
	private LinearLayout m_activity_pannel;
	/**
	 * True while the city menu is open or a selectcity request is pending. While true, onScroll
	 * does not page and further initselectcity broadcasts are ignored.
	 */
	private boolean m_bSelectingCity=false;
	public LocationClient mLocationClient = null;
	
	public static Window window;
	private Intent intent;
    /**
     * Holds "NavigationActivity" when that parent extra was passed, otherwise "mainframe".
     */
    public String parent;
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		
	    super.onCreate(savedInstanceState); 
	    setContentView(R.layout.home); 
	    
	    TextView TVTitle= (TextView)findViewById(R.id.app_title);
	    TVTitle.setText(R.string.app_name);
	    
	    mRes= getResources();
		
	    m_et_bless = (EditText)findViewById(R.id.et_bless);
	    m_btn_downarrow = (Button)findViewById(R.id.btn_downarrow);
	    m_btn_downarrow.setVisibility(View.VISIBLE);
	    Button btnSearch=(Button)findViewById(R.id.btn_search);
	    btnSearch.setVisibility(View.VISIBLE);
	    Appdata.getInstance().initImageCache(this);
	    
	    m_activity_pannel=(LinearLayout)findViewById(R.id.activity_pannel);
	    
	    m_recommendDataListView=(ListView)findViewById(R.id.listViewRecommend);
	    m_recommendDataListView.setOnItemClickListener(new DataOICL());
	    // Pages when the last visible item is the last item. For example, first 8 plus 5 visible
	    // equals a total of 13, so it pages. The totalItemCount>1 test skips a list that holds
	    // only the footer row, because the adapter count is the list size plus one.
	    m_recommendDataListView.setOnScrollListener(new AbsListView.OnScrollListener(){
	    	 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	    	 {
	    		 if(firstVisibleItem==0)
			         Log.i("log", "滑到顶部");
		    	 int total=firstVisibleItem+visibleItemCount;
		    	 if(totalItemCount>1 && total==totalItemCount)//滑倒底部
		    	 {
		    		 if(!m_bSelectingCity && totalItemCount>0){
			    		 m_pageholder.doNextPage();
		    		 }
		    	 }
	    		 
	    	 }
	    	 
	    	 public void onScrollStateChanged(AbsListView arg0, int arg1) {
			 }
	    });
	    
	    // The holder gets the getrecommend action name, this activity and the shared row list.
	    m_pageholder=new PageAutoLoadHolder("com.dornevel.app.jz.getrecommend",this,m_recommendDataList);
	    registerForContextMenu(m_btn_downarrow);
	    
	    // One receiver handles both requests (getrecommend, selectcity, initselectcity) and
	    // results (getcity, citychange, commentsucceed). It has to stay registered until
	    // onDestroy.
	    IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.dornevel.app.jz.getrecommend");   
        intentFilter.addAction("com.dornevel.app.action.commentsucceed");  
        intentFilter.addAction("com.dornevel.app.action.selectcity");  
        intentFilter.addAction("com.dornevel.app.action.citychange");
        intentFilter.addAction("com.dornevel.app.action.initselectcity");
        intentFilter.addAction("com.dornevel.app.jz.getcity");
        registerReceiver(br, intentFilter); 
   	 
	    Helper.getDeviceUID(this);
	    
	    m_btn_downarrow.setText(Appdata.getInstance().getCity());
	    // On re-creation the activity and rows are rebuilt from the saved strings with no network
	    // call. initData appends the saved rows to the fresh, empty list.
	    if(savedInstanceState!=null)
	    {
	    	initActivityState(savedInstanceState.getString("activityObj"));
	    	try {
				m_recommendDataObj=new Helper.SmartJSONArray(new JSONArray(savedInstanceState.getString("recommendDataObj")));
				initData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	m_nCountCommentTotal = savedInstanceState.getInt("countCommentTotal");
	    }
	    else
	    {
		    // With no city chosen yet, location lookup starts, and the receiver's getcity branch
		    // handles a located city. Otherwise the first page is requested through the receiver.
		    if(!Appdata.getInstance().isSelectCity())
		    {
		    	initLocationInfo();
		    }
		    else
		    {
		    	Intent itgetRecommend = new Intent("com.dornevel.app.jz.getrecommend");
		    	sendBroadcast(itgetRecommend);
		    }
	    }
	    //引导页相关
	    window = this.getWindow();
		intent=getIntent();
		// When opened from the navigation screen, the city button is hidden and a back button
		// shown in its place.
		if("NavigationActivity".equals(intent.getStringExtra("parent"))){
			m_btn_downarrow.setVisibility(View.GONE);
			View beforeBtn = findViewById(R.id.btn_before);
			beforeBtn.setVisibility(View.VISIBLE);
		    parent="NavigationActivity";
		}else{
		    parent="mainframe";
		}
	} 
	//初始化获取LocationClient类
	private void initLocationInfo(){
		 LocationManager manager = LocationManager.getInstance(getApplicationContext());
		 manager.registerLocationClient();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if(m_activity!=null){
	    	outState.putString("activityObj", m_activity.getObj().toString());
	    }
	    else{
	    	outState.putString("activityObj", "false");
	    }
	    outState.putString("recommendDataObj", m_recommendDataList.toString());
	    outState.putInt("countCommentTotal",m_nCountCommentTotal);
	}
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 // Set here and cleared when the menu closes. While true, it blocks auto paging and
		 // repeated initselectcity handling.
		 m_bSelectingCity=true;
		 menu.setHeaderTitle(R.string.selectcity);
		 JSONArray objArray=Appdata.getInstance().getCityList();
		 int total=objArray.length();
		 // Menu item ids are the indices into the city list, which is how onContextItemSelected
		 // passes the chosen id straight to SetSelect.
		 for(int i=0;i<total;i++)
		 {
			 try {
				menu.add(0, i, 0, objArray.getJSONObject(i).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
	}
	/**
	 * A pick accepted by SetSelect resets paging, relabels the button and broadcasts citychange,
	 * whose handler refetches. The flag clears even when the pick is rejected.
	 */
	public boolean onContextItemSelected(MenuItem aItem) {
		final int i = aItem.getItemId();
		if(Appdata.getInstance().SetSelect(i))
		{
			m_pageholder.clearCurState();
			m_btn_downarrow.setText(Appdata.getInstance().getCityNormal());
			
			Intent intent=new Intent("com.dornevel.app.action.citychange");
		  sendBroadcast(intent);
		}
		m_bSelectingCity=false;
		return false;
	}
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// 关闭菜单而未选城市时也要放开自动翻页
		m_bSelectingCity=false;
	}
	/**
	 * Replaces JobGroup's content with NavigationActivity, started under the id "FirstActivity" in
	 * the group's LocalActivityManager.
	 */
	public void doBefore(View v) {
		final Intent intent=new Intent();
		intent.setClass(RecommendJobActivity.this,NavigationActivity.class);
		Window w=JobGroup.group.getLocalActivityManager().startActivity("FirstActivity", intent);
		View view=w.getDecorView();
		JobGroup.group.setContentView(view);
	}
	//点击搜索
	public void doSearch(View v) {
		Intent intent=new Intent(RecommendJobActivity.this,SearchActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Users who are not logged in go to registration. Otherwise the trimmed input goes along as
	 * join_title only when it is non-empty, and the field is then cleared and its hint reset to
	 * the activity title.
	 */
	public void doJoin(View v){
		if(!Appdata.getInstance().isLogin())
		{
			Intent intent=new Intent(RecommendJobActivity.this,QQRegisterActivity.class);
			Toast.makeText(this, "您还没有登陆，请先登陆哦，亲！", Toast.LENGTH_LONG).show();
			startActivity(intent);
		}else
		{
			String str=m_et_bless.getText().toString();
			str=str.trim();
			Intent intent = new Intent(RecommendJobActivity.this, CommentsListActivity.class);
			if(str.length()!=0){
				intent.putExtra("join_title",str);
				m_et_bless.setText("");//清空页面输入记录
				m_et_bless.setHint(m_activity.getData("title"));
			}
			startComment(intent);
		}
	}
	public void doGoDetail(View v) {
		Intent intent = new Intent(RecommendJobActivity.this, CommentsListActivity.class);
		startComment(intent);
	}
	/**
	 * The first call caches comment_count from the activity data, and later calls pass the cached
	 * total. For example, a cached 4 followed by two commentsucceed broadcasts sends "6".
	 */
	private void startComment(Intent i)
	{
		i.putExtra("id", m_activity.getData("id"));
		i.putExtra("title", m_activity.getData("title"));
		i.putExtra("content", m_activity.getData("content"));
		if(m_nCountCommentTotal<=0)
		{
			m_nCountCommentTotal=Integer.parseInt(m_activity.getData("comment_count"));
			i.putExtra("comment_count", m_activity.getData("comment_count"));
		}
		else
		{
			i.putExtra("comment_count", m_nCountCommentTotal+"");
		}

		i.putExtra("images", m_activity.getData("images"));
		startActivity(i);
	}
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(br);
	}
	//更换城市
	public void doNext(View v)
	{
		this.openContextMenu(m_btn_downarrow);
	}
	
	private BroadcastReceiver br = new BroadcastReceiver() {

	    public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            final boolean bRecommend=action.equals("com.dornevel.app.jz.getrecommend");
	            if (bRecommend) {
	        		//http请求
	            	HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());  
	        		Map<String, String> params = new HashMap<String, String>();  
	        		params.put("page", m_pageholder.getCurPage()+"");
	        		m_pageholder.doCheckState(null);
	        		if(!m_pageholder.isLastPage())
	        		{
	        			LoadingDialog.showDialog(getApplicationContext());
	        			// Closes the dialog and ends the load before parsing, so a failure code or
	        			// bad JSON does not leave the holder loading. A code other than 1 shows
	        			// that code, and text that is not JSON is shown raw.
	        			httpService.AsynPost(new HttpUtilService.CallbackListener() {  
			        		//请求回调函数
			        		public void callback(String result) {
			        			Log.i("result", result);
			        			LoadingDialog.closeDialog(getApplicationContext());
			        			m_pageholder.endLoad();
			        			JSONObject obj;
								try {
									obj = new JSONObject(result);
									int code=obj.getInt("code");
									if(code==1)
									{
										if(m_recommendDataObj!=null)
										{
											m_recommendDataObj=null;
										}
										// Always true here, because this callback is only built
										// inside the getrecommend branch.
										if(bRecommend)
										{
											Log.i("m_recommendDataObj", "m_recommendDataObj");
											m_recommendDataObj=new Helper.SmartJSONArray(obj.getJSONArray("data"));
											initActivityState(obj.getString("activity"));
										}
										// The page length lets the holder decide whether paging
										// has ended, before initData appends the rows.
										m_pageholder.checkEndState(m_recommendDataObj.getLength());
										initData();
										Toast ta = Toast.makeText(RecommendJobActivity.this, "获取成功", Toast.LENGTH_LONG);
										ta.show();
									}
									else
									{
										Toast ta = Toast.makeText(RecommendJobActivity.this, "获取失败："+code, Toast.LENGTH_LONG);
								        ta.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast toast = Toast.makeText(RecommendJobActivity.this, result, Toast.LENGTH_LONG);
									toast.show();
								}
			        		}
		        		}, "/api/get_co_jobs", params);
	        		}
	            }
	            else if(action.equals("com.dornevel.app.action.commentsucceed"))
	            {//增加评论条数
	            	m_nCountCommentTotal=m_nCountCommentTotal+1;
	            }
	            else if(action.equals("com.dornevel.app.action.initselectcity"))
	            {
	            	//防止代码逻辑重复执行
	            	if(!m_bSelectingCity && !Appdata.getInstance().isSelectCity())
	        		{
	            		m_bSelectingCity=true;
	            		Intent it = new Intent("com.dornevel.app.action.selectcity");
                        sendBroadcast(it);
	        		}
	            }
	            else if(action.equals("com.dornevel.app.action.selectcity"))
	            {//点击初始化自动转到选择城市
	            	// Opens the city menu through doNext, and onCreateContextMenu sets the
	            	// selecting flag again.
	            	m_pageholder.clearCurState();
	            	doNext(null);
	            }
	            else if(action.equals("com.dornevel.app.action.citychange"))
	            {//城市变更后重新获取推荐
	            	// Calls onReceive directly instead of broadcasting getrecommend, so only this
	            	// receiver fetches. Paging state is cleared first, so the request is built
	            	// from the reset holder.
	            	Utils.initTag(getBaseContext());
	            	m_pageholder.clearCurState();
	            	m_btn_downarrow.setText(Appdata.getInstance().getCity());
                    Intent itgetnow = new Intent("com.dornevel.app.jz.getrecommend");
                    onReceive(context, itgetnow); // 只取本页的列表，其他打开的列表各自收到citychange
	            }
	            else if(action.equals("com.dornevel.app.jz.getcity"))
	            {//获取到定位城市
	            	//手动选择了城市 自动定位失效
	            	if(!Appdata.getInstance().isSelectCity())
	            	{
		            	String strCity=intent.getStringExtra("city");
		            	if(!TextUtils.isEmpty(strCity)){
			            	if(Appdata.getInstance().setSelect(strCity))
			            	{
			            		m_pageholder.clearCurState();
				            	m_btn_downarrow.setText(Appdata.getInstance().getCityNormal());
				            	
				            	Intent intentLocation=new Intent("com.dornevel.app.action.citychange");
				            	sendBroadcast(intentLocation);
			            	}
			            	else
			            	{
			            		Intent it = new Intent("com.dornevel.app.action.initselectcity");
                                sendBroadcast(it);
			            	}
		            	}
		            	else
		            	{
		            		Intent it = new Intent("com.dornevel.app.action.initselectcity");
                            sendBroadcast(it);
		            	}
	            	}
	            }
	    }
	};	
	
	//初始化首页数据
	private void initData()
	{
		// Appends the page rather than replacing the list. The first non-empty page creates the
		// adapter, later pages only notify it, and an empty page marks the end.
		final int count=m_recommendDataObj.getLength();
		if(count>=1)
		{
			for(int i=0 ;i<count;i++)
			{
				m_recommendDataList.add(m_recommendDataObj.getObj(i));
			}
			ItemAdapter ha=(ItemAdapter)m_recommendDataListView.getAdapter();  
			if(ha==null)  
			{   
				ItemAdapter  dia=new ItemAdapter(this);    
				m_recommendDataListView.setAdapter(dia);   
			}  
			else   
			{   
				ha.notifyDataSetChanged();
			}
		}
		else
		{
			m_pageholder.setEndPage();
		}
	}
	/**
	 * Strings of five characters or fewer, such as "null", "{}" or the "false" sentinel, leave
	 * m_activity and the panel unchanged. A parse failure keeps the previous m_activity. The panel
	 * shows only when the id is non-empty.
	 */
	private void initActivityState(String strAc)
	{
		if(strAc!=null && strAc.length()>5 && !strAc.equals("false"))
		{
			try {
				m_activity=new Helper.SmartJSONObject(new JSONObject(strAc));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(m_activity!=null && m_activity.getData("id").length()>0)
			{
				m_et_bless.setHint(m_activity.getData("title"));
				m_activity_pannel.setVisibility(View.VISIBLE);
			}
			else
			{
				m_activity_pannel.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * The footer sits at position list size. Tapping it pages only when more pages remain and no
     * load is running, and its label changes to the refreshing text first.
     */
    class DataOICL implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v,
				int position, long id) {
			Log.i("onItemClick",position+":"+m_recommendDataList.size());
			if(position==m_recommendDataList.size())//点击加载更多
			{
				if(!m_pageholder.isLastPage())
				{
					itemData item=(itemData)v.getTag();
			        item.btnMore.setText(R.string.pull_to_refresh_refreshing_label);
			        if(!m_pageholder.isLoading())
					{
			        	m_pageholder.reSetLoadState();
			        	m_pageholder.doNextPage();
					}
				}
				
			}
			else
			{
				// Any other position opens the job's details using the row's "id".
				Intent intent = new Intent(RecommendJobActivity.this, JobDetailActivity.class);
				// 传递参数 
				try{
					intent.putExtra("id", m_recommendDataList.get(position).getString("id"));
				    startActivity(intent);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Counts one more row than the data list, for the footer. getItem and getItemId return
     * placeholders, and callers index m_recommendDataList instead.
     */
    public class ItemAdapter extends BaseAdapter {   
    
         private LayoutInflater  mInflater;   
    
         public ItemAdapter(Context context) {   
             this.mInflater = LayoutInflater.from(context);   
         }   
         public int getCount() { 
        	 return m_recommendDataList.size()+1;
         }   
    
         public Object getItem(int i) {   
             return null;
         }   
    
         public long getItemId(int i) {   
             return 0;   
         }   
    
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {   
        	 itemData item;
             // Holders are built once per inflated view and reused through the view tag.
             if (convertView == null) {   
                 item=new itemData();
                 convertView=mInflater.inflate(R.layout.list_item_data, parent, false);
                 
                 item.TVtitle=(TextView)convertView.findViewById(R.id.title);
                 item.TVtime=(TextView)convertView.findViewById(R.id.time);
                 item.TVPrice=(TextView)convertView.findViewById(R.id.tvprice);
                 item.rMainArea=(LinearLayout)convertView.findViewById(R.id.rMainArea);
			     item.lBtnArea=(LinearLayout)convertView.findViewById(R.id.lBtnArea);
			     item.btnMore=(TextView)convertView.findViewById(R.id.btnMore);
			     item.TVcount=(TextView)convertView.findViewById(R.id.count);
			     item.IVCo=(ImageView)convertView.findViewById(R.id.IVCo);
			     item.IVCo.setVisibility(View.VISIBLE);
                 convertView.setTag(item);
             } else {   
                 item=(itemData)convertView.getTag();
                 resetView(item);
             }   
             
             // Data rows alternate background by position parity. The date shows the month and day
             // taken from characters 5–6 and 8–9 of modify_time, which assumes a "yyyy-MM-dd"
             // prefix.
             if(position != m_recommendDataList.size())
             {
            	 convertView.setVisibility(View.VISIBLE);
            	 item.rMainArea.setVisibility(View.VISIBLE);
            	 item.lBtnArea.setVisibility(View.GONE);
            	 if(position % 2 == 0)
            	 {
            		 convertView.setBackgroundResource(R.color.listBGEven);
            	 }
            	 else
            	 {
            		 convertView.setBackgroundResource(R.color.listBgCardinal);
            	 }
            	 
            	 try{
                	 String title=m_recommendDataList.get(position).getString("title");
	                	 item.TVtitle.setText(
	                    		 Helper.SmartText(Helper.outToTextArea(title),16,true)
	                    			);
	                	 String strBeginTime=m_recommendDataList.get(position).getString("modify_time");
	                	 String begintime=String.format("%s月%s日",strBeginTime.substring(5, 7),strBeginTime.substring(8, 10));
	                	 
	                	 // The end string comes from Helper.getToDay on the numeric "time" field.
	                	 // When Helper.getToDays of that string is negative the date is red,
	                	 // otherwise green.
	                	 String strEndTime=Helper.getToDay(Integer.parseInt(m_recommendDataList.get(position).getString("time")));
	                	 String.format("%s月%s日结束",strEndTime.substring(5, 7),strEndTime.substring(8, 10));
	                	 item.TVtime.setText(String.format("日期:%s",begintime));
	                	 item.TVPrice.setText(
	                    		 Helper.SmartText(m_recommendDataList.get(position).getString("tag"),10,true)
	                    			);
	                	 item.TVcount.setText(String.format("浏览:%s", m_recommendDataList.get(position).getString("look_count")));
	                	 if(Helper.getToDays(strEndTime)<0)
	                	 {
	                		 item.TVtime.setTextColor(mRes.getColor(R.color.rednormal));
	                	 }
	                	 else
	                	 {
	                		 item.TVtime.setTextColor(mRes.getColor(R.color.green));
	                	 }
                    }catch(JSONException  e){
                    	e.printStackTrace();
                    }
                }
                else
                {
                	// The footer is visible only after the holder reports auto-loading ended, and
                	// it shows either "no more" or "tap to load". While loading continues it is
                	// GONE.
                	if(m_pageholder.isAutoLoadEnd())
					{
                		item.rMainArea.setVisibility(View.GONE);
    					item.lBtnArea.setVisibility(View.VISIBLE);
                			        
                			        if(m_pageholder.isLastPage())
                			        {
                			        	item.btnMore.setText(R.string.nomore);
                			        }
                			        else
                			        {
                			        	item.btnMore.setText(R.string.pull_to_refresh_tap_label);
                			        }
                			        convertView.setVisibility(View.VISIBLE);
					}
                	else
                	{
                		convertView.setVisibility(View.GONE);
                	}
                }
             return convertView;   
        }
        /**
         * Clears only the time and price text. Every other field shown on a data row is
         * overwritten in getView.
         */
        public void resetView(itemData item)
        {
        	item.TVtime.setText(null);
        	item.TVPrice.setText(null);
        }
    } 
    /**
     * Per-row view holder kept in the view tag. The click listener also reads btnMore from it to
     * relabel the footer.
     */
    public class itemData
    {
    	public ImageView IVCo;
        public TextView TVtitle;
        public TextView TVtime;
        public TextView TVcount;
        public TextView TVPrice;
        public LinearLayout rMainArea;
    	public LinearLayout lBtnArea;
    	public TextView btnMore;
    }
    /**
     * Returns 1 when Helper.getDiffDays of the two modify_time values is negative, and 0 otherwise
     * or when a key is missing. It never returns a negative value.
     */
    class SortByTime implements Comparator<JSONObject>{

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			try {
				long day=Helper.getDiffDays(o1.getString("modify_time"), o2.getString("modify_time"));
				if(day<0)
				{
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}
    	
    }
}
