/*
 * Builds a searchable volunteer list from the shared volunteer JSON array held by Appdata and
 * filters it for display. The constructor runs loadVolunteer once. It turns each entry into an "id
 * name school" string, kept in mOriginalValues and in two maps keyed by that string: one to the id
 * and one to the entry's array index. ArrayFilter narrows the original list into mObjects, which
 * getCount, getItem and getView read; until the first filter result is published, mObjects is null
 * and the count is zero. getView maps a row's string back to its array index to fill three text
 * views.
 */
package com.dornevel.adapter.jz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dornevel.app.jz.R;
import com.dornevel.appData.jz.Appdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolunteerItemAdapter extends BaseAdapter implements Filterable {
	private List<String> mObjects;
	private final Object mLock=new Object();
	private ArrayFilter mFilter;
	private Context mContext;
	private LayoutInflater mInflater;
	private int maxMatch=5;
	private List<String> mOriginalValues=new ArrayList<String>();
	private HashMap<String, String> mMap = new HashMap<String, String>();
	private HashMap<String,Integer> mMapPos=new HashMap<String,Integer>();
	private String lastMatch;
	private boolean isSelect;
	
	public VolunteerItemAdapter(Context context) {
		mContext=context;
		mInflater = LayoutInflater.from(context);
		
		loadVolunteer();
	}
	
	/**
	 * An entry missing any of the three keys throws JSONException and is logged and skipped, so it
	 * never appears in the list. For id "7", name "Li" and school "North" the key is "7 Li North".
	 * If two entries build the same key, both strings enter the list but the maps keep only the
	 * later entry's id and index.
	 */
	public void loadVolunteer() {
        JSONArray objArray = Appdata.getInstance().getVolunteerList();  
        int total = objArray.length();  
        for(int i = 0; i < total; i++) {  
            try {
            		JSONObject obj = objArray.getJSONObject(i);
            		String id=obj.getString("id");
	  			StringBuilder sb=new StringBuilder(id);
	  			sb.append(" ").append(obj.getString("name"))
	  				.append(" ").append(obj.getString("school"));
	  			mMap.put(sb.toString(),id);
	  			mMapPos.put(sb.toString(),i);
	  			mOriginalValues.add(sb.toString());
            } catch (JSONException e) {  
                e.printStackTrace();
            }  
        } 
	}
	
	@Override
	public int getCount() {
		return mObjects!=null?mObjects.size():0;
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Takes a whole display string as built in loadVolunteer, not a bare id; an unknown string and
	 * null both give null.
	 */
	public String getVolunteerId(String code) {
		return code==null?null:mMap.get(code);
	}
	
	/**
	 * The position indexes the current filtered list, not the original array.
	 */
	public String getVolunteerId(int position) {
		return mMap.get(mObjects.get(position));
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	
	public String getLastMatch() {
		return lastMatch;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null) {
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.volunteer_item, parent,false);
			holder.tvTitle=(TextView)convertView.findViewById(R.id.tvTitle);
			holder.tvName=(TextView)convertView.findViewById(R.id.tvName);
			holder.tvSchool=(TextView)convertView.findViewById(R.id.tvSchool);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}

        JSONArray objArray = Appdata.getInstance().getVolunteerList();

            JSONObject obj;
            try {
                // Rebuilds the row from the array instead of splitting the display string, so the
                // array returned now must be in the same order as the one loaded in the
                // constructor.
                obj = objArray.getJSONObject(mMapPos.get(mObjects.get(position)));
                holder.tvTitle.setText(obj.getString("id"));
                holder.tvName.setText(obj.getString("name"));
                holder.tvSchool.setText(obj.getString("school"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		if(mFilter==null) {
			mFilter=new ArrayFilter();
		}
		return mFilter;
	}
	
	public class ArrayFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results=new FilterResults();
			if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<String>(mObjects);
                }
            }

			// Both the query and each value are lowercased, so matching ignores case.
			String prefixString = constraint.toString().toLowerCase();

			final int count = mOriginalValues.size();
			final ArrayList<String> newValues = new ArrayList<String>(count);

			for(int i=0;i<count;i++) {
				final String value = mOriginalValues.get(i);
				final String valueText = value.toLowerCase();
				
                // A match anywhere in the string counts, not only at the start: "li" matches "7 Li
                // North".
                if (valueText.contains(prefixString)) {
                    newValues.add(value);
                }
			}
			results.values=newValues;
			results.count=newValues.size();
			
			return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mObjects=(List<String>) results.values;
			// With zero results the data set is invalidated instead of just reported as changed.
			if(results.count>0) {
				notifyDataSetChanged();
			}
			else {
				notifyDataSetInvalidated();							
			}
			// lastMatch holds the single result only when exactly one entry matches; any other
			// count clears it and resets isSelect.
			if(results.count==1) {
				lastMatch=mObjects.get(0);
			}
			else {
				lastMatch=null;
				isSelect=false;
			}
		}
	}
	
	class ViewHolder {
		TextView tvTitle;
		TextView tvName;
		TextView tvSchool;
	}
}
