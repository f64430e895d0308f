/*
 * Shows a grid of twelve category tiles, a city button and a search button, and sends taps to
 * other screens. The adapter reads the parallel data and image arrays by position. A tile's click
 * opens one of three targets: a collection screen after a login check, a home screen, or a
 * classification screen that gets the tile's text as a keyword. The last two open inside
 * JobGroup.group's local activity manager. The city button opens a context menu built from
 * Appdata's city list; picking an entry updates Appdata, relabels the button and broadcasts a city
 * change.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.ctl.jz.AdView;
import com.dornevel.unity.jz.Helper;

import org.json.JSONArray;
import org.json.JSONException;

public class NavigationActivity extends Activity {

	private NavigationAdapter       m_adapter;
	private LayoutInflater          mInflater;
	private Button m_btn_downarrow;
	private GridView                m_navigation;
	private AdView m_banner;
	/**
	 * Static, so it is shared across instances; onCreate overwrites it, so it holds the window of
	 * the most recently created instance.
	 */
	public static Window window;
	/**
	 * Tile labels in grid order. The image array below must keep the same length and order,
	 * because getView indexes both with the same position, and onClick compares entries against
	 * two specific ids to pick the target screen.
	 */
	int[] data={R.string.navigation_wodeshoucang,R.string.navigation_paifachuandan,R.string.navigation_cuxiaoyuan,
        			R.string.navigation_liyi,R.string.navigation_jiajiao,R.string.navigation_mote,
        			R.string.navigation_shixisheng,R.string.navigation_fanyi,R.string.navigation_wenjuandiaocha,
        			R.string.navigation_sheyingshi,R.string.navigation_kuaiji,R.string.navigation_qita};
	int[] image={R.drawable.wdsc,R.drawable.pfcd,R.drawable.cxy,
				 R.drawable.ly,R.drawable.jj,R.drawable.mt,
				 R.drawable.sxs,R.drawable.fy,R.drawable.wjdc,
				 R.drawable.sys,R.drawable.kj,R.drawable.qt};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation);
		mInflater = LayoutInflater.from(NavigationActivity.this);
		TextView title = (TextView)findViewById(R.id.app_title);
		title.setText(R.string.app_name);
		m_btn_downarrow = (Button)findViewById(R.id.btn_downarrow);
		m_btn_downarrow.setVisibility(View.VISIBLE);
		m_btn_downarrow.setText(Appdata.getInstance().getCity());
		Button btnSearch = (Button)findViewById(R.id.btn_search);
		btnSearch.setVisibility(View.VISIBLE);
		
		m_banner = (AdView)findViewById(R.id.containerBody);
		m_banner.update();

		m_navigation = (GridView)findViewById(R.id.navigation);
		m_adapter = new NavigationAdapter();
		m_navigation.setAdapter(m_adapter);
		
		window = this.getWindow();
		
		// Registering the button lets doNext open the city menu through openContextMenu; the menu
		// is also offered on a long press of the button.
		registerForContextMenu(m_btn_downarrow);
	}

	/**
	 * 搜索
	 */
	public void doSearch(View view){
		Intent intent = new Intent(NavigationActivity.this, SearchActivity.class);	
		startActivity(intent);
	}
	
	/**
	 * 城市菜单
	 */
	public void doNext(View view){
		openContextMenu(m_btn_downarrow);
	}
	
	/** 当城市菜单选择操作时 **/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		m_bSelectingCity = true;
		menu.setHeaderTitle(R.string.selectcity);
		// Each city becomes a menu item whose id is its index in the list, and
		// onContextItemSelected passes that id to Appdata.SetSelect; an entry without a readable
		// name is skipped, which leaves a gap in the ids.
		JSONArray ja = Appdata.getInstance().getCityList();
		int total = ja.length();
		for(int i = 0;i < total; ++i){
			try {
				menu.add(0, i, 0, ja.getJSONObject(i).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean m_bSelectingCity = false;
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {

		int i = aItem.getItemId();
		// Only when SetSelect returns true is the button relabelled and the citychange broadcast
		// sent, so otherwise nothing on screen changes.
		if(Appdata.getInstance().SetSelect(i)){
			m_btn_downarrow.setText(Appdata.getInstance().getCityNormal());
			Intent intent = new Intent("com.dornevel.app.action.citychange");
			sendBroadcast(intent);
		}
		m_bSelectingCity=false;
		// Returning false lets normal context-menu processing continue after the selection.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so this activity acts on no key itself, back
		// included.
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Relabels from Appdata on every resume, so a city change made elsewhere shows when the
		// screen returns.
		m_btn_downarrow.setText(Appdata.getInstance().getCity());
		StatService.onResume(this); //baidu
		MobclickAgent.onResume(this); //umeng
	}

	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(this);  //baidu
        MobclickAgent.onPause(this);  //umeng
	}
	
	/**
	 * 数据适配器
	 */
	private class NavigationAdapter extends BaseAdapter {
		/**
		 * 项目总数
		 */
		@Override
		public int getCount() {
			return data.length;
		}
		
		/**
		 * 单个项目
		 */
		@Override
		public Object getItem(int position) {
			return data[position];
		}
		
		/**
		 * 项目 ID
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * 项目 View
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are reused: a new view is inflated and its two child views are cached in a
			// Holder tag, otherwise the cached Holder is taken back from the recycled view.
			Holder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.navigation_item, null);
				holder = new Holder();
				holder.icon = (ImageView)convertView.findViewById(R.id.navigation_btn);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			else {
				holder = (Holder)convertView.getTag();
			}
		
			holder.title.setText(data[position]);
			holder.icon.setImageDrawable(getResources().getDrawable(image[position]));
			// A new listener is set on every bind because the captured position must match the
			// tile that a recycled view now shows.
			holder.icon.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if(data[position]==R.string.navigation_wodeshoucang)
	            	{
	            		if(Helper.checkLogin(getApplicationContext()))
	            		{
	            			Intent intent = new Intent();
	            			intent.setClass(NavigationActivity.this, CollectionActivity.class);
	            			startActivity(intent);
	            		}
	            	}
	            	else if(data[position]==R.string.navigation_qita)
	            	{
	            		Intent intent = new Intent();
	            		intent.setClass(NavigationActivity.this, HomeActivity.class);
	            		intent.putExtra("parent", "NavigationActivity");
	            		// Both non-login branches start the activity under the same
	            		// "SecondActivity" id and put its decor view into JobGroup.group,
	            		// replacing what the group was showing.
	            		Window w = JobGroup.group.getLocalActivityManager().startActivity("SecondActivity", intent);
            			View view = w.getDecorView();
            			JobGroup.group.setContentView(view);
	            	}
	            	else
	            	{
	            		Intent intent = new Intent();
	            		intent.setClass(NavigationActivity.this, ClassificationActivity.class);
	            		intent.putExtra("parent", "NavigationActivity");
	            		// The tile's resolved label text is handed to JobGroup as the keyword
	            		// before ClassificationActivity starts.
	            		String keyword = getResources().getString(data[position]);
	            		JobGroup.setKeyword(keyword);
	            		Window w = JobGroup.group.getLocalActivityManager().startActivity("SecondActivity", intent);
            			View view = w.getDecorView();
            			JobGroup.group.setContentView(view);
	            	}
	            }
	     	});	
			return convertView;
		}
		
		/**
		 * 预定义显示组件
		 */
		private class Holder {
			ImageView icon;
			TextView title;
		}
	}
}
