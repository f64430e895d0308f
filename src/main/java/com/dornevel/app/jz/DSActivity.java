/*
 * Base activity for screens that catch the back key. When back is pressed and this activity is
 * both base and top of the front task, the task moves to the background instead of finishing.
 * setCatchExit(false) makes onKeyDown return false for every key. Restoring saved state
 * re-initialises the Appdata singleton. OpenKeyboard toggles the soft keyboard one second later.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.dornevel.appData.jz.Appdata;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DSActivity extends Activity{
	private static boolean m_bExit = false;
	
	/**
	 * Defaults to catching keys; subclasses turn it off through setCatchExit.
	 */
	private boolean m_bCatchexit = true;
	
	public void setCatchExit(boolean bCatch)
	{
		m_bCatchexit = bCatch;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
	}

	public void OpenKeyboard(){
		// Each call creates a new Timer; the toggle runs on that timer's thread after 1000 ms.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
		    @Override
		    public void run(){
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}, 1000); //1000毫秒后打开

	}
   
 
    
    // 处理View拦截Back事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With catching off, no key reaches super and false is returned directly.
        if (m_bCatchexit) {
            // 捕获back键
            if (keyCode == KeyEvent.KEYCODE_BACK && isOnlyOneActivity()) {
                moveTaskToBack(false);
            } else
                return super.onKeyDown(keyCode, event);
        }
        // Also reached after moveTaskToBack, so that back press reports false.
        return false;
    }// end onkeydown


	/**
	 * 检测当前activity是否唯一
	 */
	public boolean isOnlyOneActivity() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only the front task is read; base equal to top means its root activity is the one on
		// screen.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
		ComponentName baseActivity = taskList.get(0).baseActivity;
		ComponentName topActivity = taskList.get(0).topActivity;
		if (baseActivity.equals(topActivity)) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	      super.onRestoreInstanceState(savedInstanceState);
	      // Runs after the framework restores the view state, reloading Appdata for a process that
	      // was recreated.
	      Appdata.getInstance().initData();
	      Log.i("onRestoreInstanceState", "initData");
	      
	  }   

}
