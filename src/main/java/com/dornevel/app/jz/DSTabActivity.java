/*
 * Base tab-host activity that decides what the Back key does. By default, when the most recent
 * task has the same component at its base and its top, Back moves the whole task to the background
 * instead of finishing it, and other keys go to the superclass. Subclasses call
 * setCatchExit(false) to turn this handling off. It also offers a delayed soft-keyboard toggle.
 */
package com.dornevel.app.jz;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DSTabActivity extends TabActivity{	
	private static boolean m_bExit=false;
	private boolean m_bCatchexit=true;
	public void setCatchExit(boolean val){
		m_bCatchexit=val;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}
	
	public void OpenKeyboard(){				
		// Each call makes a new Timer whose task runs once, 1000 ms later, off the main thread. It
		// toggles the keyboard rather than forcing it open, so the result depends on whether the
		// keyboard is already showing.
		Timer timer = new Timer();    
	    
	    timer.schedule(new TimerTask(){   
	        public void run() {  
	            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
	        }},1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   {   
		  
        // Starts false, so with catching off every key is reported unhandled and never reaches the
        // superclass.
        boolean bret=false;  
        if(this.m_bCatchexit)
        {       
	        if ( (keyCode == KeyEvent.KEYCODE_BACK) && isOnlyOneActivity() )   {   
	        	this.moveTaskToBack(false);
	        } else {
	        	bret = super.onKeyDown(keyCode, event);
	        }
        }
        return bret;   
	}
	
	public boolean isOnlyOneActivity() { 
        boolean isOne = false; 
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1); 
        ComponentName bottomActivity = list.get(0).baseActivity; 
        ComponentName topActivity = list.get(0).topActivity; 
        if (bottomActivity.equals(topActivity)) { 
        	isOne = true;
        } 
        return isOne;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);		
	}

}
