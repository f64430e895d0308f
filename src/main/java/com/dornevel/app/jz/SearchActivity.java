/*
 * Runs a keyword job search screen. The search button trims the keyword, resets paging and sends a
 * broadcast. The receiver posts a paged query and appends each page's JSON rows to a shared list,
 * which a ListView adapter and the paging holder both use. Results are saved as search history in
 * a local database, and that history feeds an auto-complete drop-down with a clear row at the end.
 * At the same time, an external search page is fetched, stripped and shown as linked text below
 * the results.
 */
package com.dornevel.app.jz;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.DatabaseUtil;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.PageAutoLoadHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends DSActivity {
	public static String SEARCHLOG = "searchlog";
	private LinearLayout m_llNoResult;
	private AutoCompleteTextView m_etSearch;
	private TextView m_tvNoHistory;
	/**
	 * Accumulates rows from every loaded page; the same list is handed to the paging holder and
	 * read by ItemAdapter, so it is shared state.
	 */
	private ArrayList<JSONObject> m_dataList = new ArrayList<JSONObject>();
	private Helper.SmartJSONArray m_dataObj = null;
	private ListView m_dataListView;
	private TextView m_tvNoResult;
	private TextView m_tvResultCount;
	/**
	 * Trimmed keyword of the current search; the request, the history, the URL encoding and the
	 * red highlight spans all read it.
	 */
	private String m_strSearch = "";
	/**
	 * History words, newest first; the drop-down adapter and its filter read this list directly.
	 */
	private ArrayList<String> m_historyResult;
	private HistoryItemAdapter m_historyAdapt;
	private PageAutoLoadHolder m_pageholder;
	private TextView m_tvyunyun;
	String search;
	private Intent intent;
	Resources mRes;
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);
        mRes = getResources();
        ((TextView)findViewById(R.id.app_title)).setText(R.string.search);
        
        Button btnBefore = (Button)findViewById(R.id.btn_before);
        Button clear = (Button)findViewById(R.id.clear);
        // These views must be found before initDB runs, because initDB can show the no-history
        // label.
        m_tvNoHistory = (TextView) findViewById(R.id.tvNoHistory);
        m_llNoResult = (LinearLayout) findViewById(R.id.llNoResult);
        m_tvNoResult = (TextView) findViewById(R.id.tvNoResult);
        m_tvResultCount = (TextView)findViewById(R.id.tvResultCount);
        clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_etSearch.setText("");
			}
		});
        
        btnBefore.setVisibility(View.VISIBLE);
        Appdata.getInstance().initImageCache(this);
        m_dataListView = (ListView)findViewById(R.id.listViewShow);
        m_dataListView.setOnItemClickListener(new DataOICL());
        // Scrolling to the bottom drives paging: with firstVisibleItem 5 and 6 visible rows out of
        // 11, the total is 11 and the next page is requested.
        m_dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the last item becomes visible
				int total = firstVisibleItem + visibleItemCount;
				// The totalItemCount > 1 guard keeps an empty or single-row list from triggering
				// page loads.
				if(totalItemCount > 1 && total == totalItemCount)
				{
					m_pageholder.doNextPage();
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
        m_etSearch = (AutoCompleteTextView)findViewById(R.id.etSearch);        
        // Runs after m_etSearch is found, because initDB installs the history adapter and
        // listeners on it.
        initDB();
        
        // The holder gets the same action string the receiver listens for, along with the shared
        // row list.
        m_pageholder = new PageAutoLoadHolder("com.dornevel.app.action.search",
				SearchActivity.this, m_dataList);
		m_tvyunyun = (TextView) findViewById(R.id.tvyunyun);
		m_tvyunyun.setMovementMethod(LinkMovementMethod.getInstance());
		m_tvyunyun.getBackground().setAlpha(30);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.action.search");
		registerReceiver(br, intentFilter);
		intent = getIntent();
		// When started with this parent extra, the activity prefills the keyword and clicks the
		// Button1 view to start a search at once.
		if("NavigationActivity".equals(intent.getStringExtra("parent"))){
			String keyword = intent.getStringExtra("keyword");
			m_etSearch.setText(keyword);
			findViewById(R.id.Button1).performClick();
		}
	}
    /**
     * Reads the saved search words into m_historyResult, walking the cursor from last row to first
     * so that later rows come first.
     */
    private void initDB() {
    	DatabaseUtil help = new DatabaseUtil(this);
        help.open();
        Cursor cursor = help.fetchAllSearchWord();
        cursor.moveToLast();
        int resultCount = cursor.getCount();
        m_historyResult = new ArrayList<String>();
        for(int i = 0; i < resultCount; i++){
        	m_historyResult.add(cursor.getString(0));
        	cursor.moveToPrevious();
        }
        if(resultCount <= 0){
        	m_tvNoHistory.setVisibility(View.VISIBLE);
        }
        m_historyAdapt = new HistoryItemAdapter(this);
        m_etSearch.setAdapter(m_historyAdapt);
        // Only the final drop-down row, which is the clear row, wipes the history in the database
        // and in memory; a tap on position 0 is never treated as clearing.
        m_etSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("position",m_historyAdapt.getCount() + ":" + position);
				// the last entry of the drop-down is the "clear history" item
				if(position != 0 && m_historyAdapt.getCount() - 1 == position)
				{
					DatabaseUtil help = new DatabaseUtil(SearchActivity.this);
			        help.open();
			        help.deleteAllSearchLog();
			        help.close();
					m_historyResult.clear();
					m_historyAdapt.notifyDataSetChanged();
				}
			}
		});
        // A threshold of 1 makes suggestions appear after one typed character.
        m_etSearch.setThreshold(1);
        // The focus listener, which opens the drop-down as soon as the field gains focus, is added
        // only when history existed at startup.
        if(cursor.getCount() > 0){
	        m_etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					AutoCompleteTextView view = (AutoCompleteTextView) v;
		            if (hasFocus) {
		                view.showDropDown();
		              }	
				}
			});
        }
        help.close(cursor);
	}
	private BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.dornevel.app.action.search"))
			{
				final ProgressDialog progressDialog = ProgressDialog.show(
						SearchActivity.this, null,
						"亲，稍等片刻哦...", true, false);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				HttpUtilService httpService = new HttpUtilService(Appdata
						.getInstance().getToken());
				Map<String, String> params = new HashMap<String, String>();
				int page = m_pageholder.getCurPage();
				params.put("page", page + "");
				params.put("tag", m_strSearch);
				// The holder is given the dialog before the last-page check, so it can handle the
				// dialog when no request follows.
				m_pageholder.doCheckState(progressDialog);
				if(m_pageholder.isLastPage() == false){
					httpService.AsynPost(new HttpUtilService.CallbackListener() {
						@Override
						public void callback(String result) {
							progressDialog.dismiss();
							m_pageholder.endLoad();
							Log.i("result", result);
							JSONObject obj = null;
							try {
								obj = new JSONObject(result);
								int code = obj.getInt("code");
								// Only code 1 counts as success; any other code is reported with
								// its number, and unparsable text is shown raw in a toast.
								if (code == 1) {
									m_dataObj = new Helper.SmartJSONArray(
											obj.getJSONArray("data"));
									// The holder decides from the page's row count whether paging
									// has ended; initData then appends the rows.
									m_pageholder.checkEndState(m_dataObj.getLength());
									
									initData();
									String tip = "获取成功";
									if (m_dataObj.getLength() <= 0) {
										tip = getString(R.string.nomore);
									}
									Toast ta = Toast.makeText(
											SearchActivity.this, tip,
											Toast.LENGTH_LONG);
									ta.show();
								} else {
									Toast ta = Toast.makeText(
											SearchActivity.this, "获取失败：" + code,
											Toast.LENGTH_LONG);
									ta.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast toast = Toast.makeText(SearchActivity.this,
										result, Toast.LENGTH_LONG);
								toast.show();
							}

						}
					}, "/api/search", params);
				}
			}else if(action.equals("com.dornevel.app.action.citychange"))
			{
				m_pageholder.clearCurState();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}
	public void doBefore(View v) {
		Helper.HideIME(getWindow(), getBaseContext());
		this.finish();
	}
	/**
	 * Rejects keywords shorter than two characters after trimming, so "a " becomes "a" and is
	 * refused. Otherwise it resets paging, broadcasts the search and starts the external query in
	 * parallel.
	 */
	public void search(View v) {
		m_tvyunyun.setVisibility(View.GONE);
		String keyword = m_etSearch.getText().toString();
		m_strSearch = keyword.trim();
		if(m_strSearch.length() < 2)
		{
			Toast.makeText(this, "输入字符必须大于2个", Toast.LENGTH_LONG).show();
		}else{					
			Helper.HideIME(getWindow(), getBaseContext());
			m_pageholder.clearCurState();
			Intent intent = new Intent("com.dornevel.app.action.search");
			sendBroadcast(intent);
			doSearchYunYun();
		}
		
	}
	/**
	 * Saves a new keyword only when it is not already in history and puts it at the front. The
	 * list is capped at 15: a 16th word drops the oldest, from memory and from the database.
	 */
	private void insertToDB() {
		if(m_strSearch.length() > 0 && m_historyResult.contains(m_strSearch) == false){
			m_historyResult.add(0, m_strSearch);
			
			DatabaseUtil help = new DatabaseUtil(this);
	        help.open();
	        int total = m_historyResult.size();
	        if(total > 15){
	        	String lastWord = m_historyResult.remove(total - 1);
	        	help.deleteOneSearchLog(lastWord);
	        }
	        help.createSearch(m_strSearch);
	        help.close();
		}
		
	}
	/**
	 * With rows, appends them to m_dataList and creates the adapter on the first page only; later
	 * pages just notify it. With an empty page, it shows the no-result view and marks paging as
	 * ended.
	 */
	private void initData() {
		int count = m_dataObj.getLength();
		if(count >= 1){
			m_llNoResult.setVisibility(View.GONE);
			m_tvNoHistory.setVisibility(View.GONE);
			m_dataListView.setVisibility(View.VISIBLE);
			m_tvResultCount.setVisibility(View.VISIBLE);
			String resultText = String.format(getString(R.string.historyResult), m_strSearch);
			SpannableStringBuilder spannable = new SpannableStringBuilder(resultText);
			ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
			// The red span starts at index 4, so the formatted string must put the keyword there;
			// for "java" the span covers 4 to 8.
			spannable.setSpan(span, 4,m_strSearch.length() + 4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			m_tvResultCount.setText(spannable);
			
			for(int i = 0; i < count; i++)
			{
				m_dataList.add(m_dataObj.getObj(i));
			}
			ItemAdapter ha = (ItemAdapter) m_dataListView.getAdapter();
			if (ha == null) {
				ItemAdapter dia = new ItemAdapter(SearchActivity.this);
				m_dataListView.setAdapter(dia);
			} else {
				ha.notifyDataSetChanged();
			}
			// History is recorded only for searches that returned at least one row.
			insertToDB();
		}else{
			m_llNoResult.setVisibility(View.VISIBLE);
            String noResultText = String.format(getString(R.string.noResult), m_strSearch);
            SpannableStringBuilder spannable = new SpannableStringBuilder(noResultText);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            // Here the keyword is expected at index 7 of the no-result text.
            spannable.setSpan(span, 7,m_strSearch.length() + 7,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m_tvNoResult.setText(spannable);
            m_tvNoHistory.setVisibility(View.GONE);
			m_dataListView.setVisibility(View.GONE);
			m_tvResultCount.setVisibility(View.GONE);
			m_pageholder.setEndPage();
		}
		m_dataListView.scrollTo(0, 0);
	}	
	/**
	 * Fetches the external results page for the same keyword; the callback reveals the text view,
	 * which search had hidden.
	 */
	public void doSearchYunYun(){		
		HttpUtilService httpService = new HttpUtilService(Appdata
				.getInstance().getToken());
		httpService.AsynGet(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				m_tvyunyun.setVisibility(View.VISIBLE);
				doSetYunYunResult(result);
				
			}
		}, "http://search.yunyun.com/Search.php?refl=jianzh_0_1_0_0&q=" + encodedSearch());
	}
	private String encodedSearch() {
		try {
			// UTF-8 is always supported in Java, so the empty-string fallback only satisfies the
			// checked exception.
			return URLEncoder.encode(m_strSearch, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	/**
	 * Cuts the block from the tab div to the first closing div after it, but only when the marker
	 * is found past index 0. It then replaces the first occurrence of the label with a source note
	 * and a link to more results. Every link span is rebuilt as a Helper.MyURLSpan over the same
	 * range.
	 */
	private void doSetYunYunResult(String result){
		
		String strBegin = "<div id=\"search_tab\" class=\"search_tab\">";
		String strEnd = "</div>";
		int posBegin = result.indexOf(strBegin);
		int posEnd = result.indexOf(strEnd, posBegin);
		if(posBegin > 0 && posEnd > posBegin){
			result = result.substring(0, posBegin) + 
										result.substring(posEnd + strEnd.length(), result.length());
		}
		Spanned spd = Html.fromHtml(result.replaceFirst("云云搜索", "--来自云云搜索结果" + "\t<a href=\"" + "http://search.yunyun.com/Search.php?refl=jianzh_0_1_0_0&q=" + encodedSearch() + "\">更多结果</a>"));
		// The cast relies on Html.fromHtml returning a Spannable object.
		Spannable textWithLinkText = (Spannable) spd;
		int end = textWithLinkText.length();
		URLSpan[] urls = textWithLinkText.getSpans(0, end, URLSpan.class);
		SpannableStringBuilder style = new SpannableStringBuilder(
				textWithLinkText);
		// clearSpans removes all spans, styling included, so only the rebuilt link spans are left.
		style.clearSpans();
		for (URLSpan url : urls) {
			Helper.MyURLSpan myURLSpan = new Helper.MyURLSpan(url.getURL(), this);
			style.setSpan(myURLSpan, textWithLinkText.getSpanStart(url),
					textWithLinkText.getSpanEnd(url),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		m_tvyunyun.setText(style);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Lifecycle events are forwarded to both analytics libraries in the same resume/pause
		// pairs.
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
	 * Binds each accumulated result row to a recycled view holder stored in the row's tag.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ItemAdapter(Context context) {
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
			itemData item;
			if (convertView == null) {
				item = new itemData();
				convertView = mInflater.inflate(R.layout.list_item_data, parent,
						false);
				item.TVtitle = (TextView) convertView.findViewById(R.id.title);
				item.TVtime = (TextView) convertView.findViewById(R.id.time);
				item.TVPrice = (TextView) convertView.findViewById(R.id.tvprice);
				convertView.setTag(item);
			} else {
				item = (itemData) convertView.getTag();
				resetView(item);
			}
			// Backgrounds alternate by position: even rows use one color and odd rows the other.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.color.listBGEven);
			} else {
				convertView.setBackgroundResource(R.color.listBgCardinal);
			}
			// bind the data with the holder
			try {
				String title = m_dataList.get(position).getString("title");
				item.TVtitle.setText(Helper.SmartText(Helper.outToTextArea(title),
						16, true));
				// Characters 5 to 6 are used as the month and 8 to 9 as the day, so the value
				// needs a yyyy-MM-dd style prefix, or substring throws.
				String strBeginTime = m_dataList.get(position).getString(
						"modify_time");
				String begintime = String.format("%s月%s日", 
													strBeginTime.substring(5, 7),
													strBeginTime.substring(8, 10));
				
				// The "time" field is parsed as an integer and converted by Helper.getToDay; that
				// result's day count then decides the color.
				String strEndTime = Helper.getToDay(Integer.parseInt(m_dataList.get(position).getString(
						"time")));
				String endtime = String.format("%s月%s日结束", 
												strEndTime.substring(5, 7),
												strEndTime.substring(8, 10));
				
				item.TVtime.setText(begintime);
				item.TVPrice.setText(m_dataList.get(position).getString("tag"));
				// A negative day count from Helper.getToDays shows the date in red; zero or more
				// shows it in green.
				if(Helper.getToDays(strEndTime) < 0){
					item.TVtime.setTextColor(mRes.getColor(R.color.rednormal));
				}else{
					item.TVtime.setTextColor(mRes.getColor(R.color.green));	
				}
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

	public class itemData {
		public TextView TVtime;
		public TextView TVPrice;
		public TextView TVtitle;
	}

	/**
	 * Opens the detail screen for the tapped row, passing that row's "id" string.
	 */
	class DataOICL implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			Intent intent = new Intent(SearchActivity.this,JobDetailActivity.class);
			try {
				intent.putExtra("id", m_dataList.get(position).getString("id"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public class historyitemData {
		
		public TextView TVtitle;
		public LinearLayout LLClearItem;
	}
    /**
     * Shows up to maxMatch history words plus a trailing clear row, which exists only while
     * m_historyResult is non-empty. The filter swaps mObjects as the user types.
     */
    public class HistoryItemAdapter extends BaseAdapter implements Filterable {
    	
		private LayoutInflater mInflater;
		private List<String> mObjects;
		private final Object mLock = new Object();
		private ArrayFilter mFilter;
		private int maxMatch = 5;
		public HistoryItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mObjects = new ArrayList<String>();
			int count = m_historyResult.size();
			// The initial list is capped at maxMatch, so 8 saved words show as 5 entries plus the
			// clear row.
			for(int i = 0; i < count && i < maxMatch; i++){
				mObjects.add(m_historyResult.get(i));
			}
		}

		public int getCount() {
			// one extra row for the "clear history" item when there is history
			return m_historyResult.size() > 0 ? mObjects.size() + 1 : mObjects.size();
		}

		public Object getItem(int position) {
			// The clear row's item is an empty string, so choosing it puts empty text in the
			// field.
			if(position == mObjects.size()){
				return "";
			}else{
				return mObjects.get(position);
			}
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			historyitemData item;
			if (convertView == null) {
				item = new historyitemData();
				convertView = mInflater.inflate(R.layout.listview_item_text, parent,
						false);
				item.TVtitle = (TextView) convertView.findViewById(R.id.TVtitle);
				item.LLClearItem = (LinearLayout) convertView.findViewById(R.id.LLClearItem);
				convertView.setTag(item);
			} else {
				item = (historyitemData) convertView.getTag();
				resetView(item);
			}
			
			// bind the data with the holder
			if(position == mObjects.size()){
				item.TVtitle.setVisibility(View.GONE);
				item.LLClearItem.setVisibility(View.VISIBLE);
			}else{
				item.TVtitle.setText(mObjects.get(position));
				item.TVtitle.setVisibility(View.VISIBLE);
				item.LLClearItem.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		public void resetView(historyitemData item) {
			item.TVtitle.setText(null);
		}
		public Filter getFilter() {
			if (mFilter == null) {
			        mFilter = new ArrayFilter();
			}
			return mFilter;
		}
		
		private class ArrayFilter extends Filter {
			
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
			    FilterResults results = new FilterResults();
			
			    if (prefix == null || prefix.length() == 0) {
			            synchronized (mLock) {
			                    ArrayList<String> list = new ArrayList<String>(m_historyResult);
			                    results.values = list;
			                    results.count = list.size();
			            }
			    } else {
			            // Matching ignores case and compares from the start, so "Ja" matches
			            // "java"; the loop stops once maxMatch matches, 5 here, have been found.
			            String prefixString = prefix.toString().toLowerCase();
			
			            final int count = m_historyResult.size();
			            final ArrayList<String> newValues = new ArrayList<String>(count);
			
			            for (int i = 0; i < count; i++) {
			                    final String value = m_historyResult.get(i);
			                    final String valueText = value.toLowerCase();
			
			                    if (valueText.startsWith(prefixString)) {
			                            newValues.add(value);
			                    }
			                    if(maxMatch > 0 && newValues.size() > (maxMatch - 1)){
			                        break;
			                    }
			            }
			
			            results.values = newValues;
			            results.count = newValues.size();
			    }
			
			    return results;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			    //noinspection unchecked
			    mObjects =  (List<String>) results.values;
			    // Zero matches invalidate the list, which closes the drop-down; otherwise the list
			    // is refreshed with the new words.
			    if (results.count > 0) {
			            notifyDataSetChanged();
			    } else {
			            notifyDataSetInvalidated();
			    }
			}
		}

	}
}
