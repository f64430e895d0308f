/*
 * Tab container for the duty pages, whose four tabs are built lazily in initData. That happens
 * either right away when the activity is launched with extras, or later when a main-selection
 * broadcast names the duty panel. After that, every tab change and every repeat selection
 * broadcasts dutyselectchange with the current tab's tag so the child pages can react. A
 * QQ-binding broadcast clears the init flag, so the next selection announces the current tab
 * again.
 */
package com.dornevel.app.jz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dornevel.appData.jz.Appdata;
import com.dornevel.ctl.jz.DSTabHost;
import com.dornevel.unity.jz.Helper;

public class DutyActivity extends DSTabActivity {

    private DSTabHost mTabHost;
    private boolean mbHasInit=false;  
  
    static final int TIME_DIALOG_ID = 0;        
    private DataTabItem m_dt;
    
    private BroadcastReceiver br = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if(action.equals("com.dornevel.app.action.mainselectchange")){
    			Bundle data = intent.getExtras();
    			// The sender must put the localized duty label in selectPannel for this to match.
    			// Login is checked before the tabs are built or announced again.
    			if(data != null && data.getString("selectPannel").equals(getString(R.string.duty))) 
    			{  
    				Helper.checkLogin(DutyActivity.this);								
    			    initData();
    			}}
    		else if(action.equals("com.dornevel.app.jz.action.bindqqsucceed")){
    			// Only clears the flag; the next duty selection then finds the tabs already
    			// present and just rebroadcasts the current tag.
    			mbHasInit=false;    			
    		}
    		
    	}

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.duty_main);            

        // Must run before initData, which reads the tab labels from m_dt.
        initProp();        

        // The layout's tab host must be a DSTabHost, or this cast fails.
        mTabHost = (DSTabHost)getTabHost();
        
        IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.dornevel.app.action.mainselectchange");
	    intentFilter.addAction("com.dornevel.app.jz.action.bindqqsucceed");
	    // Registered here and unregistered in onDestroy, so both actions are heard for the
	    // activity's whole life.
	    registerReceiver(br, intentFilter);
	    
	    Intent it=getIntent();
	    
	    Bundle bd=it.getExtras();
	    // Any extras at all, whatever their content, set the background and build the tabs now.
	    if(bd!=null)
	    {
	    	bd.getInt("openbyoutsite");
	    	Drawable dwp = getResources().getDrawable(R.drawable.newyear);
	    	mTabHost.setBackgroundDrawable(dwp);
	    	initData();
	    }
	    else
	    	super.setCatchExit(false);
	    
        
    }
              
    private void initData(){    	
    	// The flag makes repeat calls do nothing until the QQ-binding broadcast clears it.
    	if(!mbHasInit){    		
        	mbHasInit=true;    		
        	String curTab=mTabHost.getCurrentTabTag();
        	// A non-empty current tag means an earlier call already added the tabs, so only the
        	// current tab is announced again.
        	if(curTab!=null && curTab.length()>0)
        	{
        		Intent it=new Intent("com.dornevel.app.action.dutyselectchange");
            	it.putExtra("selectPannel",mTabHost.getCurrentTabTag());
            	sendBroadcast(it);
        	}
        	else
        	{
        	
	    		Intent intent = new Intent().setClass(this, NoJoinActivity.class);
	    		// Each tab's tag equals its label, so the tags sent in broadcasts are the
	    		// localized strings held in m_dt.
	    		View tab=createTabView(this,m_dt.nojoinduty);
	        	TabHost.TabSpec spec = mTabHost.newTabSpec(m_dt.nojoinduty)
	          	    .setIndicator(tab).setContent(intent);
	        	mTabHost.addTab(spec);
	
	    		tab=createTabView(this,m_dt.joinedduty);
	    		intent = new Intent().setClass(this, JoinedActivity.class);
	    		spec = mTabHost.newTabSpec(m_dt.joinedduty)
	    	      	    .setIndicator(tab).setContent(intent);	    	
	    	    mTabHost.addTab(spec);
	    	       
	    		tab=createTabView(this,m_dt.mycount);
	        	intent = new Intent().setClass(this, MyCountActivity.class);
	        	spec = mTabHost.newTabSpec(m_dt.mycount)
	          	    .setIndicator(tab).setContent(intent);
	        	mTabHost.addTab(spec);	        	  
	        	
	        	tab=createTabView(this,m_dt.rank);
	        	intent = new Intent().setClass(this, TopCashListActivity.class);
	        	spec = mTabHost.newTabSpec(m_dt.rank)
	          	    .setIndicator(tab).setContent(intent);
	        	mTabHost.addTab(spec);	  
	    	        
	    	    // Set only after all four tabs are added, so adding them sends no broadcast
	    	    // through this listener.
	    	    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	    	        
	    	      public void onTabChanged(String tabId) {	    	    	  
	    	    		Intent it=new Intent("com.dornevel.app.action.dutyselectchange");
	    	    		it.putExtra("selectPannel",tabId);    	    			
	    	    		sendBroadcast(it);
	    	      }
	    	    });
	    	    //重置tabid 0    	        	    
	    	    mTabHost.setCurrentTab(0);
        	    // Sent by hand because selecting the tab that is already current raises no change
        	    // event, and tab 0 became current when it was added.
        	    Intent it=new Intent("com.dornevel.app.action.dutyselectchange");
        	    it.putExtra("selectPannel",m_dt.nojoinduty);			    	    	    	  	
	    		sendBroadcast(it);
	    	} 
    	}
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    	super.onRestoreInstanceState(savedInstanceState);
    	// Rebuilds the shared app data when the system restores this activity's state.
    	Appdata.getInstance().initData();
    }

	public void onDestroy(){
    	unregisterReceiver(br);
    	super.onDestroy();
    }
    
    public void gotoLoginpanel(View v)
    {
    	Intent loginPanel=new Intent(this,LoginActivity.class);
        startActivity(loginPanel);
    }
    
    private View createTabView(final Context context, final String text) {  
        View view = LayoutInflater.from(context).inflate(R.layout.tabwidgetduty, null);  
        TextView tv = (TextView) view.findViewById(R.id.tab_name);  
        tv.setText(text);         
        return view;  
    }

    private void initProp()
    {
    	m_dt = new DataTabItem(getString(R.string.nojoinduty),getString(R.string.joinedduty),getString(R.string.mycount),getString(R.string.rank));        
    }            

    private final class DataTabItem { 
	    public String nojoinduty;
	    public String joinedduty;
	    public String mycount;
	    public String rank;
	    
	    DataTabItem(String nojoinduty,String joinedduty,String mycount,String rank){
	    	this.nojoinduty = nojoinduty;
	    	this.joinedduty = joinedduty;
	    	this.mycount=mycount;
	    	this.rank=rank;
	    }	    
    }
}
