/*
 * Keeps the app's process-wide state in the Application object: the logged-in user's JSON profile,
 * session token and current plan, the plan list, the city list and chosen city, saved collection
 * items, and a WeChat API handle. onCreate stores the instance in a static field, and getInstance
 * loads the saved session from the preferences file on its first call. Preferences are read once
 * into the m_preData map, and later reads use that map; writes go to the file and, for some keys,
 * into the map too. The collection and the chosen city live both in memory and in the file, so
 * each change to them is written back at once.
 */
package com.dornevel.appData.jz;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dornevel.unity.jz.Helper;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appdata extends Application {

	public static final int NET_SCALE_SIZE = 100;
	
	/**
	 * -1 means no user id has been set; clearData puts it back to -1.
	 */
	private int m_uid = -1;
	
	private JSONObject  m_userDataObject = null;
	private JSONObject  m_planDataObject = null;
	
	private JSONArray m_planListArray = null;
	
	private JSONArray m_cityListArray = null;
	private JSONArray m_volunteerArray = null;
							
	/**
	 * Set true by setPlanListData and reset by clearGetPlanListDataState,
	 * setGetPlanListData(false) or clearData, so callers can tell whether a plan list has arrived
	 * since the last reset.
	 */
	private boolean m_bGetPlanListData = false;
	private String  m_begin_plan = null;
	/**
	 * Guards initLocalData so the stored session is parsed from preferences at most once per
	 * process; clearData does not reset it.
	 */
	private boolean m_bInitLocalData = false;
	
	private String m_token = "";
	private int m_version = 1;
	private ImageCache m_imc;	
	
	private static Appdata 			instance = null;
	
	private String m_city = "广州";	
	private int m_cityPos = -1;
	
	/**
	 * In-memory copy of the preferences file, built by the first ReadSharedPreferences call and
	 * kept until clearData drops it; the city methods read this map rather than the file.
	 */
	private Map<String, String> m_preData = null;
	/**
	 * Saved items, newest first after an add; persisted as the JSON text of the whole list under
	 * COLLECTION.
	 */
	private ArrayList<JSONObject> m_collectDataList = new ArrayList<JSONObject>();

	/**
	 * Activity ids recorded by StoreCacheJoin; held only in memory, so the set starts empty in
	 * each new process.
	 */
	private HashMap<String, String> m_cacheJoin = new HashMap<String, String>();
	
	public IWXAPI m_wxAPI;
	
	/**
	 * Name of the single private preferences file; the keys below are the entries written to it.
	 */
	public static final String PREFS_NAME  = "com.dornevel.app.jz";
	public static final String USER        = "user";
	public static final String DATA        = "data";
	public static final String WEAKUPTIME  = "weakuptime";
	public static final String SIGNTIME    = "signtime";		
	public static final String MUSICNAME   = "musicname";
	public static final String PLAYWEAKUP  = "playweakup";
	public static final String PLAYSIGN    = "playsign";
	public static final String CUSTOMMUSIC = "custommusic";
	public static final String COLLECTION  = "collection";
	public static final String CITYCODE    = "citycode";
	public static final String CITYNAME    = "cityname";
	
	/**
	 * Requires onCreate to have run, since instance is null before then. Each call also makes sure
	 * the saved session has been loaded, which does nothing after the first call.
	 */
	public static Appdata getInstance()
	{
		instance.initLocalData();
		
		return instance;	
	}
	
	@Override
	public final void onCreate() 
	{
	
		super.onCreate();
		
		// Makes the running Application reachable through getInstance from code that has no
		// Context.
		instance = this;
		
	}
	
	public void initImageCache(Context c)
	{
		m_imc = ImageCache.getInstance(c);
	}

	public void initLocalData()
	{	
		if(!m_bInitLocalData)
		{				
			// The flag is set before initData runs because initData calls getInstance, which calls
			// back here; with the flag already true the nested call returns at once instead of
			// recursing.
			m_bInitLocalData = true;
			initData();
		}			
	}
	
	public final ImageCache getImageCache()
	{	
		return m_imc;
	}
	
	public void initCollectionData()
	{
		// Loads only while the list is empty, so repeated calls after items exist add no
		// duplicates; a stored list that yields nothing is read again on the next call.
		if(m_collectDataList.size() == 0)
		{		
		
			Map<String, String> indata = getInstance().ReadSharedPreferences(true);					
			String strIn = indata.get(COLLECTION);
			
			// Texts of ten characters or fewer, including the empty default, are treated as no
			// stored collection.
			if(strIn.length()>10)
			{
				JSONArray objIn;
				try
				{
					objIn = new JSONArray(strIn);
					
					Helper.SmartJSONArray collectionDataObj = new Helper.SmartJSONArray(objIn);
					
					
					int count = collectionDataObj.getLength();
					
					if(count>=1)
					{
						for(int i = 0; i < count; ++i)
							m_collectDataList.add(collectionDataObj.getObj(i));
						
						// Ordered by the helper's comparator on modify_time; later adds insert at
						// the front without sorting again.
						Collections.sort(m_collectDataList, new Helper.SortByTime("modify_time"));
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}	
			}
		}
	}
	
	public boolean addCollection(JSONObject item)
	{
		boolean bAdded = false;
		int size = m_collectDataList.size();

		// Items are matched by their id field only, so a changed copy of an already saved item is
		// not added again.
		if(!isCollected(item))
		{
			final int for_ios_max_collects = 10;
			// With eleven items present the last one is dropped before the new one goes in front,
			// so the list stays at eleven; from ten items nothing is dropped and it grows to
			// eleven.
			if(size>for_ios_max_collects)
				m_collectDataList.remove(size -1);
			m_collectDataList.add(0, item);
			
			// The whole list is written back, replacing the stored array; the cached COLLECTION
			// entry in m_preData is not updated here.
			String strOut = m_collectDataList.toString();
			
			WriteSharedPreferencesForKey(COLLECTION, strOut);
			Log.i("addCollection", strOut);
			bAdded = true;
		}
		
		return bAdded;
	}
	
	public boolean removeCollection(JSONObject item)
	{
		boolean bRemoved = false;
		int size = m_collectDataList.size();
		
		JSONObject objTemp = null;
		// Stops at the first item with the same id; an item without an id is logged and skipped,
		// and the loop goes on.
		for(int i = 0; i<size; i++)
		{
			objTemp = m_collectDataList.get(i);	
			try
			{
				String id = objTemp.getString("id");
				if(id.equals(item.getString("id")))
				{
					m_collectDataList.remove(i);
					WriteSharedPreferencesForKey(COLLECTION, m_collectDataList.toString());
					bRemoved = true;
					break;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return bRemoved;
	}
	
	/**
	 * Linear search by id; if item itself has no id, every compare throws and is caught, so the
	 * result is false.
	 */
	public boolean isCollected(JSONObject item)
	{
		boolean bCollected = false;
		int size = m_collectDataList.size();
		
		JSONObject objTemp = null;
		for(int i = 0; i<size; i++)
		{
			objTemp = m_collectDataList.get(i);	
			try
			{
				String id = objTemp.getString("id");
				if(id.equals(item.getString("id")))
				{
					bCollected = true;
					break;
				}
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return bCollected;
	}
	
	public final ArrayList<JSONObject> getCollectDataList() 
	{	
		return m_collectDataList;
	}
	
	
	
	/**
	 * Only the first call reads the file; later calls return the same map whatever bLocalData is.
	 * When that first call passes true, USER and DATA are left out, so get(DATA) returns null
	 * until clearData and a call with false rebuild the map. Missing keys are stored as empty
	 * strings.
	 */
	public Map<String, String> ReadSharedPreferences(boolean bLocalData)
	{
		
		if(m_preData ==null)
		{
			m_preData = new HashMap<String, String>();
					
		    SharedPreferences sp = Appdata.this.getSharedPreferences(
		        Appdata.PREFS_NAME, Appdata.MODE_PRIVATE);
		    
		    if(!bLocalData)
		    {
		    	m_preData.put(USER, sp.getString(USER, ""));
		    	m_preData.put(DATA, sp.getString(DATA, ""));
		    }
		    
		    m_preData.put(WEAKUPTIME, sp.getString(WEAKUPTIME, ""));
		    m_preData.put(SIGNTIME,   sp.getString(SIGNTIME,   ""));
		    m_preData.put(MUSICNAME,  sp.getString(MUSICNAME,  ""));
		    m_preData.put(PLAYWEAKUP,  sp.getString(PLAYWEAKUP,  ""));
		    m_preData.put(PLAYSIGN,  sp.getString(PLAYSIGN, ""));
		    m_preData.put(CUSTOMMUSIC, sp.getString(CUSTOMMUSIC,  ""));
		    m_preData.put(COLLECTION, sp.getString(COLLECTION,  ""));
		    m_preData.put(CITYCODE, sp.getString(CITYCODE, ""));
		    m_preData.put(CITYNAME, sp.getString(CITYNAME, ""));
		}
		
		return m_preData;		
	}
	
	public void WriteSharedPreferences(String strUser, String strData)
	{
		
	    SharedPreferences userP = Appdata.this.getSharedPreferences(
	            Appdata.PREFS_NAME, Appdata.MODE_PRIVATE);
	        SharedPreferences.Editor eu = userP.edit();
	        
	        eu.putString(USER, strUser);
	        eu.putString(DATA, strData);
	        
	        // The cache is updated only if it exists; if it does not, the next first read picks
	        // these values up from the file.
	        if(m_preData!=null)
	        {
	        	m_preData.put(USER, strUser);
	        	m_preData.put(DATA, strData);
	        }
	        
	        eu.commit();		
	}
	
	public void WriteSharedPreferences(						
										String strwakeup, 
										String strsign, 
										String musicname					
										)
	{

	    SharedPreferences userP = Appdata.this.getSharedPreferences(
	            Appdata.PREFS_NAME, Appdata.MODE_PRIVATE);
	        SharedPreferences.Editor eu = userP.edit();
	        
	        eu.putString(WEAKUPTIME, strwakeup);
	        eu.putString(SIGNTIME,   strsign);
	        eu.putString(MUSICNAME,  musicname);
			
			
	        if(m_preData!=null)
	        {
	        	
	        	m_preData.put(WEAKUPTIME, strwakeup);
	        	m_preData.put(SIGNTIME,   strsign);
	        	m_preData.put(MUSICNAME,  musicname);
	        	
	        }
	        
	        eu.commit();
	}
	
	/**
	 * Writes the file only; callers that need m_preData to agree update it themselves, as
	 * SetSelect does.
	 */
	public void WriteSharedPreferencesForKey(String strKey, String strValue)
	{
		
	    SharedPreferences userP = Appdata.this.getSharedPreferences(
	            Appdata.PREFS_NAME, Appdata.MODE_PRIVATE);
	        SharedPreferences.Editor eu = userP.edit();
	        
	        eu.putString(strKey, strValue);
			
	        eu.commit();
	}
	
	/**
	 * Empties the file but leaves m_preData and the in-memory session untouched.
	 */
	public void ClearSharedPreferences()
	{
		
	    SharedPreferences userP = Appdata.this.getSharedPreferences(
	            Appdata.PREFS_NAME, Appdata.MODE_PRIVATE);
	        SharedPreferences.Editor eu = userP.edit();
	        
	        eu.clear();
	        
	        eu.commit();
	}
	
	/**
	 * Writes every cached key back to the file, so m_preData must already have been built by
	 * ReadSharedPreferences.
	 */
	public void SaveConfig()
	{
	    SharedPreferences userP = Appdata.this.getSharedPreferences(
	            Appdata.PREFS_NAME, Appdata.MODE_PRIVATE);
	        SharedPreferences.Editor eu = userP.edit();
	        
			Set<String> key = m_preData.keySet();
			Iterator<String> it = key.iterator();
			String s;
			while(it.hasNext())
			{
				 s=it.next();
				 eu.putString(s, m_preData.get(s));
				 
			} 		
			
		    eu.commit();		
	}
	
	/**
	 * Forgets the session in memory and loads the preferences cache again from the file without
	 * USER and DATA, so the collection and the city keep their stored values while the session
	 * that was cleared is not applied again. m_bInitLocalData is not reset.
	 */
	public void clearData()
	{
		m_uid = -1;
		m_userDataObject = null;
		m_planDataObject = null;
		m_planListArray = null;
		
		m_bGetPlanListData = false;
		m_begin_plan = null;
			
		m_token = "";
		
		m_preData = null;
		ReadSharedPreferences(true);
	}

	public void initData()
	{
		// Uses whatever map is cached: if it was first built without USER and DATA,
		// indata.get(DATA) is null and nothing is loaded.
		Map<String, String> indata = getInstance().ReadSharedPreferences(false);
			

			String strIn = indata.get(DATA);
			if(strIn != null && strIn.length()>0)
			{
				JSONObject objIn;
				try
				{
					// Expects userdata, token and data keys; a missing key stops parsing at that
					// point and values set before it stay, so userdata can be set while the token
					// is still empty.
					objIn = new JSONObject(strIn);
					
						getInstance().setUserData(objIn.getJSONObject("userdata"));
						getInstance().setToken(objIn.getString("token"));					
									
						// "false" means the user has no current plan
						if(!objIn.getString("data").equals("false"))
						{
							getInstance().setPlanData(objIn.getJSONObject("data"));
						}	
						
				} catch (JSONException e)
				{
					e.printStackTrace();
				}	
			}
	}	
	
	public boolean isLogin()
	{
		// An empty token or the text false counts as logged out; any other value counts as logged
		// in.
		return !(m_token.length() == 0 || m_token.equals("false"));
	}
	
	public void setValue(String key, String value)
	{
		// Does nothing before user data has been set, so profile edits made while there is no user
		// data are not kept.
		if(m_userDataObject != null)
		{
			try
			{
				m_userDataObject.put(key, value);
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}	
		}
	}
	
	public String getValue(String key)
	{
		// Missing user data or a missing key gives the empty string, which checkNameNPhone and
		// checkInfoFinish read as an unfilled field.
		String strValue = "";
		
		if(m_userDataObject != null)
		{
			try
			{
				if(m_userDataObject.has(key))
					strValue = m_userDataObject.getString(key);
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}	
		}
				
		return strValue;
	}
	
	public int getValueInt(String key)
	{
		// -1 is returned when there is no user data, the key is absent or its value cannot be read
		// as an int.
		int ivalue = -1;
		
		if(m_userDataObject != null)
		{
			try
			{
				if(m_userDataObject.has(key))
					ivalue = m_userDataObject.getInt(key);
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}	
		}
				
		return ivalue;
	}
	
	public boolean isOpenDuty()
	{
		// Only the exact text 1 counts; an absent field reads as empty and gives false.
		return getValue("duty_open").equals("1");
		
	}
	
	public boolean hasVerify()
	{
		return getValue("verify").equals("1");
	}
	
	public void setPlanValue(String key, String value)
	{
		if(m_planDataObject != null)
		{
			try
			{
				m_planDataObject.put(key, value);
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}	
		}
	}
	
	public String getPlanValue(String key)
	{
		
		// With no plan in memory the stored session is parsed again; if that still yields no plan,
		// the empty string is returned.
		if(m_planDataObject == null)
		{
			initData();
		
			if(m_planDataObject == null)
				return "";
		}
		
		String strValue = "";		
	
		try
		{
			if(m_planDataObject.has(key))
				strValue = m_planDataObject.getString(key);
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}	
		
				
		return strValue;
	}
	
	public void setUid(int id)
	{
		this.m_uid = id;
	}
	
	public int getUid()
	{
		return this.m_uid;
	}
	
	public void setName(String strName)
	{
		this.setValue("name", strName);
	}
	
	public String getName()
	{
		return this.getValue("name");
	}
	
	public void setSign(String strSign)
	{
		this.setValue("signature", strSign);
	}
	
	public String getSign()
	{
		return this.getValue("signature");
	}
	
	public void setEmail(String email)
	{
		this.setValue("email", email);
	}
	
	public String getEmail()
	{
		return this.getValue("email");
	}
	
	public void setToken( String strToken )
	{
		this.m_token = strToken;
	}
	
	public String getToken()
	{
		return m_token;
	}
	
	public void setBeginPlan( String plan )
	{
		this.m_begin_plan = plan;
	}
	
	public String getBeginPlan()
	{
		return m_begin_plan;
	}
	
	public void setCareer(String career)
	{
		this.setValue("career", career);
	}
	
	public String getCareer()
	{
		return this.getValue("career");
	}
	
	public void setUserData(JSONObject userdata)
	{
		m_userDataObject = userdata;
	}
	
	public JSONObject getUserData()
	{
		return m_userDataObject;
	}
	
	public void setPlanData(JSONObject plan)
	{
		m_planDataObject = plan;
	}
	
	public boolean hasPlan()
	{
		if(m_planDataObject == null)
		{
			initData();
		
			if(m_planDataObject == null)
				return false;
		}
		
		boolean bCur = false;
		// The else belongs to the inner if: a non-empty plan is current only when Helper.getToDays
		// gives zero or more for real_end_time, and a negative value is logged and gives false. An
		// empty plan object also gives false.
		if(m_planDataObject.length()>0)
			if(Helper.getToDays(getPlanValue("real_end_time")) < 0)
				Log.e("data was out of date", getPlanValue("real_end_time"));	
			else
			bCur = true;
		
		
		return 	bCur;
	}
	
	public JSONObject getPlanData()
	{
		return m_planDataObject;
	}
	
	public int getLeaveDays()
	{
		int days = 0;
		if(m_planDataObject != null)
		{
			// The first computed value is stored in the plan object under leaveDays, so later
			// calls return that same number until a new plan object is set, even after the date
			// changes.
			if(m_planDataObject.has("leaveDays"))
			{
				try
				{
					days = (int) m_planDataObject.getLong("leaveDays");
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				long leaveDays = Helper.getToDays(getPlanValue("end_time"));	
				try
				{
					m_planDataObject.put("leaveDays", leaveDays);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}				
				days = (int) leaveDays;
			}
		}
		
		return days;
	}
	
	public String getCurPlanName()
	{
		return this.getPlanValue("title");
	}
	
	public String getCurPlanContent()
	{
		return this.getPlanValue("content");
	}
	
	public Map<String, String>  getTodayDiary()
	{
		Map<String, String> inMap;
		inMap = new HashMap<String, String>();
		String strDiary =  this.getPlanValue("diary");
		
		// getPlanValue returns the diary's text form, so false or empty means no entries;
		// otherwise the field is read again as a JSON array.
		if(!strDiary.equals("false") && !strDiary.equals(""))
		{			
			try
			{   
				JSONArray diaryObj = m_planDataObject.getJSONArray("diary");
								
				int len =diaryObj.length();
				JSONObject objTemp;
				String strTime;
				
				for(int i = 0; i < len; ++i)
				{
					objTemp = diaryObj.getJSONObject(i);
					strTime = objTemp.getString("time");
					
					// The first ten characters of time are taken as the date; a shorter time
					// throws an index exception that is not caught here. The first entry for which
					// Helper.getToDays returns 0 fills type and real_do, and an empty map means
					// none matched.
					if(Helper.getToDays(strTime.substring(0,10)) == 0)
					{
						Log.i("Helper.getToDays(strTime.substring(0, 10))",strTime.substring(0,10));
						inMap.put("type", objTemp.getString("type"));
						inMap.put("real_do", objTemp.getString("real_do"));
						
						break;
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}	
		}
		
		return inMap;
		
	}
	
	public void setPlanListData(JSONArray listData)
	{
		// Also marks the list as received; isGetPlanListData stays true until a reset.
		m_planListArray = listData;
		m_bGetPlanListData = true;
	}
	public boolean isGetPlanListData()
	{
		return m_bGetPlanListData;
	}
	
	public void clearGetPlanListDataState()
	{
		m_bGetPlanListData = false;
	}
	
	public void setGetPlanListData(boolean bget)
	{
		m_bGetPlanListData = bget;
	}
	
	public JSONArray getPlanListData()
	{
		return m_planListArray;
	}
	
	public String getPlanListData(int i, String key)
	{
		String value = "";
		if(m_planListArray != null)
		{
			try
			{
				// An index out of range or a missing key throws JSONException, which is caught so
				// the empty string is returned.
				value = m_planListArray.getJSONObject(i).getString(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	public int getPlanListLength()
	{
		int len = 0;

		if(m_planListArray != null)
		{
			len = m_planListArray.length();
		}
		
		return len;
	}
	
	public void setVersion(int version)
	{
		m_version = version;
	}
	
	public int getVersion()
	{
		return m_version;
	}

	/**
	 * m_wxAPI stays null until this runs, and getWXAPI returns whatever it holds.
	 */
	public void installWX(Context context)
	{
		//新建一个IWXAPI实例，param2是AppID
		m_wxAPI = WXAPIFactory.createWXAPI(context,"YOUR_WX_APP_ID",true);
		
		//将应用的appId注册到微信
		m_wxAPI.registerApp("YOUR_WX_APP_ID");
	}
	
	public final IWXAPI getWXAPI()
	{
		return m_wxAPI;
	}
	
	public final String getCity()
	{

		String strCity = null;
		// The stored name is used first, then the name at the chosen list position, then the
		// built-in default in getCityNormal.
		ReadSharedPreferences(true);
		strCity  = m_preData.get(CITYNAME);	
		
		if((strCity==null) || (strCity.length()<=0))
		{
			strCity = getCityNormal();
		}
				
		return strCity;
	}
	
	public final String getCityCode()
	{
		String strCityCode = null;
		ReadSharedPreferences(true);

		
		strCityCode  = m_preData.get(CITYCODE);	
		
		if((strCityCode==null) || (strCityCode.length()<=0))
		{
			strCityCode = getCityCodeNormal();
		}
				
		return strCityCode;
	}
	
	public final String getCityCodeNormal()
	{
		String strcode = "2";
		
		JSONObject obj;
		if(m_cityListArray != null)
		{
			// For position -1, the start value, or one equal to the list length, getJSONObject
			// throws; the exception is caught and the default code is returned.
			if(m_cityPos <= m_cityListArray.length())
			{
				try
				{
					obj = m_cityListArray.getJSONObject(m_cityPos);
					
					strcode = obj.getString("code");
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}	
			}
		}
		
		return strcode;		
	}
	
	public final String getCityNormal()
	{
		String strCity = "广州";
		JSONObject obj;
		if(m_cityListArray != null)
		{
			// A position equal to the list length passes this check, but getJSONObject then throws
			// and the caught exception leaves the default name.
			if(m_cityPos <= m_cityListArray.length() && m_cityPos >= 0)
			{
				try
				{
					obj = m_cityListArray.getJSONObject(m_cityPos);
					
					strCity = obj.getString("name");
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}	
			}
		}
		
		return strCity;		
	}
	
	public final void StoreCityList(JSONArray obj)
	{
		m_cityListArray = obj;
	}
	
	public final JSONArray getCityList()
	{
		return m_cityListArray;
	}
	
	
	public final boolean SetSelect(int pos)
	{
		boolean bIsChanged = false;
		ReadSharedPreferences(true);
		// Choosing the current position again changes nothing and returns false. m_cityPos starts
		// at -1 in each process, so the first choice always counts as a change even when it
		// matches the stored city.
		if(pos == m_cityPos) 
		{//do nothing when not change city.
			
			
		}
		else
		{
			m_cityPos = pos;
			
				String strCode = getCityCodeNormal();
				
				String strCity = getCityNormal();				
				m_preData.put(CITYCODE, strCode);
				m_preData.put(CITYNAME, strCity);
				
				// Both the cache and the file are updated, since WriteSharedPreferencesForKey
				// touches only the file.
				WriteSharedPreferencesForKey(CITYCODE, strCode);
				WriteSharedPreferencesForKey(CITYNAME, strCity);
				
		
				bIsChanged = true;
		}
		
		return bIsChanged;
	}
	
	public final boolean isSelectCity()
	{
		boolean bSelect=true;
		ReadSharedPreferences(true);
		String strCityCode  = m_preData.get(CITYCODE);	
		
		// A city counts as chosen once a non-empty code is stored, whether it came from SetSelect
		// in this run or an earlier one.
		if((strCityCode==null) || (strCityCode.length()<=0))
		{
			bSelect = false;
		}
		
		return bSelect;
	}
	
	public final boolean setSelect(String strCity)
	{
		boolean bSetSelect = false;
		
		if((m_cityListArray != null))
		{
			try
			{
				String cityName;
				JSONObject objItem;
				int count = m_cityListArray.length();
				
				for(int i = 0; i<count; i++)
				{
					objItem = m_cityListArray.getJSONObject(i);
					cityName = objItem.getString("name");
					
					// Matches when the given text contains a list name, and the first such name in
					// list order wins; for example, input Abc selects an earlier entry A before a
					// later entry Ab. Returns true on a match even when SetSelect found the
					// position already selected.
					if(strCity.contains(cityName))
					{					
						SetSelect(i);
						bSetSelect = true;
						break;
					}
					
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}			
		}
		
		return bSetSelect;
	}
	
	public void StoreCacheJoin(String strActID)
	{
		// The value is always 1; hasStoreCacheJoin only checks whether the key is present.
		m_cacheJoin.put(strActID, "1");
	}
	
	public boolean hasStoreCacheJoin(String strActID)
	{
		return m_cacheJoin.containsKey(strActID);		
	}
	
	public final JSONArray getVolunteerList()
	{
		return m_volunteerArray;
	}
	public final void storeVolunteerList(JSONArray array)
	{
		m_volunteerArray = array;
	}

	public boolean checkNameNPhone()
	{
		// Both fields must be non-empty in the user data; with no user data at all, the result is
		// false.
		String info[] = { "real_name", "phone"};
		Appdata app = Appdata.getInstance();
		boolean finish = true;
		
		for(String s : info)
			if(app.getValue(s).equals(""))
			{
				finish = false;
				break;
			}
		return finish;
	}

	public String checkInfoFinish()
	{
		String info[] = { "real_name", "school", "major", "email", "phone", "image_big", "signature"};
		int finish = 0;
		int count = info.length;
		DecimalFormat decimalFormat = new DecimalFormat("##0");
		
		Appdata app = Appdata.getInstance();

		for(String s : info)
			if(!app.getValue(s).equals(""))
				finish++;
		
		// Counts filled fields out of seven; five filled gives 5/7*100 = 71.43, formatted with no
		// decimals as 71%, and none filled gives 0%.
		return decimalFormat.format(finish/((float)count)*100f) +"%";
	}
	


}
