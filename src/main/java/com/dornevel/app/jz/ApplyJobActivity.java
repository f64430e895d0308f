/*
 * Lists the jobs the user has applied for. onCreate prepares the list view and immediately posts
 * to /api/user_get_apply_job_list. The callback wraps the returned data array in
 * Helper.SmartJSONArray and calls initData, which copies usable entries into m_dataList and then
 * attaches or refreshes ItemAdapter. m_dataList is shared by the adapter, which reads rows from it
 * directly, and by DataOICL, which uses a tapped row's position to read the job id for
 * JobDetailActivity. The search button opens SearchActivity.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyJobActivity extends Activity {

	public static Window window;
	private TextView tv_AppTitle;
	Resources mRes;
	private ListView m_dataListView;

	/**
	 * These are the rows ItemAdapter shows; an index here equals a list position.
	 */
	private ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();

	/**
	 * The raw response array, set only once a reply with code 1 arrives.
	 */
	private Helper.SmartJSONArray m_dataObj = null;

	public LocationClient mLocationClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.classification);

		tv_AppTitle = (TextView) findViewById(R.id.app_title);
		tv_AppTitle.setText(R.string.applyjob);

		mRes = getResources();

		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setVisibility(View.VISIBLE);

		Button btnBack = (Button) findViewById(R.id.btn_before);
		btnBack.setVisibility(View.VISIBLE);

		// 初始化缓存数据
		Appdata.getInstance().initImageCache(this);

		m_dataListView = (ListView) findViewById(R.id.listViewRecommend);
		m_dataListView.setOnItemClickListener(new DataOICL());
		// This only acts if the list already has an ItemAdapter, emptying the shared rows before
		// the new request.
		ItemAdapter ha = (ItemAdapter) m_dataListView.getAdapter();
		if (ha != null) {
			m_dataList.clear();
			ha.notifyDataSetChanged();
		}

		getApplyJob();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Sends no parameters beyond the token passed to HttpUtilService.
	 */
	private void getApplyJob() {

		LoadingDialog.showDialog(getApplicationContext());

		HttpUtilService httpService = new HttpUtilService(Appdata
				.getInstance().getToken());
		Map<String, String> params = new HashMap<String, String>();
		httpService.AsynPost(new HttpUtilService.CallbackListener() {

			@Override
			public void callback(String result) {

				// The dialog is closed before parsing, so it goes away even when the reply is not
				// JSON.
				LoadingDialog.closeDialog(getApplicationContext());
				Log.i("result", result);

				try {
					JSONObject obj = new JSONObject(result);

					int code = obj.getInt("code");

					// Any code other than 1 is shown in a toast.
					if (code == 1) {

						// If data is missing or is not an array, the JSONException branch shows
						// the raw reply.
						JSONArray array = obj.getJSONArray("data");

						m_dataObj = new Helper.SmartJSONArray(array);

						initData();

						String tip = "获取成功";
						// The tip uses the raw array length, so a reply whose entries all have
						// null ids still reports success while showing no rows.
						if (m_dataObj.getLength() <= 0)
							tip = getString(R.string.nomore);

						Toast ta = Toast.makeText(ApplyJobActivity.this, tip,
								Toast.LENGTH_LONG);
						ta.show();
					} else {
						Toast.makeText(ApplyJobActivity.this, "获取失败：" + code,
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {

					e.printStackTrace();

					Toast toast = Toast.makeText(ApplyJobActivity.this, result,
							Toast.LENGTH_LONG);
					toast.show();
				}

			}

		}, "/api/user_get_apply_job_list", params);

	}

	/**
	 * Requires m_dataObj to be set. Entries are appended to m_dataList, not replaced, so each call
	 * adds to what is already shown. With a count of zero, the list's visibility is left
	 * unchanged.
	 */
	protected void initData() throws JSONException {

		int count = m_dataObj.getLength();
		if (count >= 1) {
			m_dataListView.setVisibility(View.VISIBLE);
			for (int i = 0; i < count; i++) {
				// org.json's getString returns the text "null" for a JSON null id, so such entries
				// are dropped.
				if (!m_dataObj.getObj(i).getString("id").equals("null"))
					m_dataList.add(m_dataObj.getObj(i));
			}

			ItemAdapter ha = (ItemAdapter) m_dataListView.getAdapter();
			// The first call creates the adapter; because it reads m_dataList live, later calls
			// only need to notify it.
			if (ha == null) {
				ItemAdapter dia = new ItemAdapter(this);
				m_dataListView.setAdapter(dia);
			} else {
				ha.notifyDataSetChanged();
			}

		}

		// Returns the list view to the top after the rows change.
		m_dataListView.scrollTo(0, 0);
	}

	class DataOICL implements AdapterView.OnItemClickListener {

		public DataOICL() {
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {

			Intent intent = new Intent(ApplyJobActivity.this,
					JobDetailActivity.class);

			try {
				// The position matches the m_dataList index because the adapter shows one row per
				// entry in list order.
				intent.putExtra("id", m_dataList.get(position).getString("id"));
				startActivity(intent);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void doSearch(View v) {
		Intent intent = new Intent(ApplyJobActivity.this, SearchActivity.class);
		startActivity(intent);
	}

	public void doBefore(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Renders m_dataList rows. getItem and getItemId return placeholders, because every row is
	 * read from m_dataList by position.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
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
			if (convertView == null) {
				item = new itemData();
				convertView = mInflater.inflate(R.layout.list_item_data, parent,
						false);
				item.TVtitle = (TextView) convertView.findViewById(R.id.title);
				item.TVtime = (TextView) convertView.findViewById(R.id.time);
				item.TVPrice = (TextView) convertView.findViewById(R.id.tvprice);
				item.TVPlace = (TextView) convertView
						.findViewById(R.id.TVPlace);
				item.TVTag = (TextView) convertView.findViewById(R.id.ivtag);

				convertView.setTag(item);

			} else {
				item = (itemData) convertView.getTag();
				// Recycled rows have time and price cleared; getView never sets those two fields,
				// so they stay empty.
				resetView(item);
			}

			// 根据位置来赋状态
			if (position % 2 == 0)
				convertView.setBackgroundResource(R.color.listBGEven);
			else
				convertView.setBackgroundResource(R.color.listBgCardinal);

			// 添加其他数据
			try {

				String title = m_dataList.get(position).getString("title");
				item.TVtitle.setText(Helper.SmartText(
						Helper.outToTextArea(title), 16, true));

				String place = m_dataList.get(position).getString("place");
				item.TVPlace.setText(place);
				
				// Types "1" to "5" choose the tag's label and background. Any other value leaves
				// the tag visible with the layout defaults, or with the label and background of
				// the row this view showed before.
				String type = m_dataList.get(position).getString("type");
				item.TVTag.setVisibility(View.VISIBLE);
				if (type.equals("1")) {
					item.TVTag.setBackgroundDrawable(mRes.getDrawable(R.drawable.ds));
					item.TVTag.setText(R.string.job_dkl);
				}
				else if(type.equals("2")) {
					item.TVTag.setBackgroundDrawable(mRes.getDrawable(R.drawable.ds));
					item.TVTag.setText(R.string.job_dlx);
				}
				else if(type.equals("3")) {
					item.TVTag.setBackgroundDrawable(mRes.getDrawable(R.drawable.btg));
					item.TVTag.setText(R.string.job_bfh);
				}
				else if(type.equals("4")) {
					item.TVTag.setBackgroundDrawable(mRes.getDrawable(R.drawable.ds));
					item.TVTag.setText(R.string.job_dms);
				}
				else if(type.equals("5")) {
					item.TVTag.setBackgroundDrawable(mRes.getDrawable(R.drawable.pass));
					item.TVTag.setText(R.string.job_pass);
				}

			} catch (JSONException e) {
				// A missing field stops the row filling at that point; fields set before it keep
				// their values.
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
	 * The holder is stored as the view's tag, so recycled rows skip findViewById.
	 */
	public class itemData {

		public TextView TVtitle;
		public TextView TVtime;
		public TextView TVPrice;
		public TextView TVPlace;
		public TextView TVTag;

	}

}
