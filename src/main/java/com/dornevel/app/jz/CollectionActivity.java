/*
 * Lists the jobs the user has saved, held by the Appdata singleton. onCreate loads the collection
 * into Appdata and attaches an adapter that reads Appdata's list on every call. A
 * "com.dornevel.app.jz.addcollection" broadcast with extras calls refreshList, which redraws the
 * list and toggles between it and the empty-collection tip. Tapping a row opens JobDetailActivity
 * with that job's "id".
 */
package com.dornevel.app.jz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends DSActivity {

	private ListView m_dataListView;
	Resources mRes;
	RelativeLayout mAdContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.collection);

		TextView tvTitle = (TextView) this.findViewById(R.id.app_title);
		tvTitle.setText(R.string.collection);
		mRes = this.getResources();

		Button btnBack = (Button) findViewById(R.id.btn_before);
		btnBack.setVisibility(View.VISIBLE);
		m_dataListView = (ListView) this.findViewById(R.id.listViewShow);
		m_dataListView.setOnItemClickListener(new DataOICL());
		
		// The data is loaded before the receiver is registered, so the first display is complete
		// before any broadcast refresh.
		initData();
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dornevel.app.jz.addcollection");
        intentFilter.addAction("com.dornevel.app.jz.updatead");
        this.registerReceiver(br, intentFilter);	
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(br);
	}
	private void initData() 
	{
		// Must run before the adapter is created, because getCount reads the collection list
		// straight from Appdata.
		Appdata.getInstance().initCollectionData();
		
		ItemAdapter dia = new ItemAdapter(this);
		m_dataListView.setAdapter(dia);
		// The empty-state tip is chosen here, and again by refreshList when a collection changes.
		if(dia.getCount() == 0)
		{
			// Only the empty case is set here; a non-empty list keeps the visibility the layout
			// gives it.
			m_dataListView.setVisibility(View.GONE);
			
			LinearLayout ll = (LinearLayout)this.findViewById(R.id.notCollectionTips);
			ll.setVisibility(View.VISIBLE);
		}
	}
	public void doBefore(View v) {
		this.finish();
	}
	
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.dornevel.app.jz.addcollection")) {
				Bundle data = intent.getExtras();
				// Broadcasts carrying no extras are ignored, and the list is not refreshed.
				if (data != null) {
					refreshList();
				}
			}
		}
	};
	
	public void refreshList() {
		ItemAdapter ha = (ItemAdapter) m_dataListView.getAdapter();
		if (ha == null) {
			ItemAdapter dia = new ItemAdapter(this);
			m_dataListView.setAdapter(dia);
		} else
			ha.notifyDataSetChanged();
		// Visibility is set in both directions, so the list reappears and the tip hides once the
		// collection is no longer empty.
		boolean bEmpty = m_dataListView.getAdapter().getCount() == 0;
		m_dataListView.setVisibility(bEmpty ? View.GONE : View.VISIBLE);
		findViewById(R.id.notCollectionTips).setVisibility(bEmpty ? View.VISIBLE : View.GONE);
	}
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
	/**
	 * Uses the tapped position as an index into Appdata's collection list, which must still match
	 * what the adapter last drew.
	 */
	class DataOICL implements AdapterView.OnItemClickListener {
		public DataOICL() {

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent(CollectionActivity.this, JobDetailActivity.class);
			 try {
				 intent.putExtra("id", Appdata.getInstance().getCollectDataList().get(position).getString("id"));
				CollectionActivity.this.startActivity(intent);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

	}
	/**
	 * Holds no data of its own: count and rows come from Appdata's collection list at each call,
	 * so changes show after notifyDataSetChanged.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return Appdata.getInstance().getCollectDataList().size();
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

			 // Row views are built once and cached in the tag. This adapter binds only title, time
			 // and price of the shared list_item_data layout.
			 if (convertView == null)
			{
				item = new itemData();
				convertView = mInflater.inflate(R.layout.list_item_data, parent, false);

				
				item.TVtitle = (TextView) convertView.findViewById(R.id.title);
				item.TVtime = (TextView) convertView.findViewById(R.id.time);
				item.TVPrice = (TextView) convertView.findViewById(R.id.tvprice);
				convertView.setTag(item);
			}
			 else 
			 {
				item = (itemData) convertView.getTag();
				resetView(item);
			}
			try {
				if (position % 2 == 0) {
					convertView.setBackgroundResource(R.color.listBGEven);
				} else {
					convertView.setBackgroundResource(R.color.listBgCardinal);
				}
				String title = Appdata.getInstance().getCollectDataList().get(position).getString("title");
				item.TVtitle.setText(Helper.SmartText(Helper.outToTextArea(title), 16, true));
				
				String strBeginTime = Appdata.getInstance().getCollectDataList().get(position).getString("modify_time");// 时间字符串
				// The month is taken from characters 5–6 and the day from 8–9 of "modify_time"; a
				// shorter string throws StringIndexOutOfBoundsException, which the catch does not
				// handle.
				String begintime = String.format("%s月%s日", strBeginTime.substring(5, 7), strBeginTime.substring(8, 10));
				String strEndTime = Helper.getToDay(Integer.parseInt(Appdata.getInstance().getCollectDataList().get(position).getString("time")));// 时间字符串
				String endtime = String.format("%s月%s日结束", strEndTime.substring(5, 7), strEndTime.substring(8, 10));
				item.TVtime.setText(begintime);
				item.TVPrice.setText(Appdata.getInstance().getCollectDataList().get(position).getString("tag"));
				// A negative Helper.getToDays result for the converted "time" shows the time in
				// red, otherwise green.
				if (Helper.getToDays(strEndTime) < 0)
					item.TVtime.setTextColor(mRes.getColor(R.color.rednormal));
				else
					item.TVtime.setTextColor(mRes.getColor(R.color.green));
			} catch (JSONException e) {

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
		public TextView TVPrice;

	}
}
