/*
 * A TabHost whose onKeyDown only logs and returns false without calling super, reporting every
 * key-down as unhandled.
 */
package com.dornevel.ctl.jz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TabHost;

public class DSTabHost extends TabHost {

	public DSTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DSTabHost(Context context) {
		super(context);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.i("DSTabHost", "DSTabHost");
        return false;
    }

}
