/*
 * Shows the disclaimer page with its title set and the back button made visible, and reports
 * resume and pause to the two statistics services.
 */
package com.dornevel.app.jz;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class DisclaimerActivity extends DSActivity {
   

    static final int TIME_DIALOG_ID = 0;    
   

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.disclaimer);      
        
        Button btnBefore=(Button)findViewById(R.id.btn_before);
        btnBefore.setVisibility(View.VISIBLE);
        
        TextView tvTitle = (TextView) findViewById(R.id.app_title);
        tvTitle.setText(R.string.disclaimer);
        
    }  
    
       
    /**
     * Takes a View so it can serve as the back button's click handler; finishing returns to
     * whichever screen opened this one.
     */
    public void doBefore(View v){
    	this.finish();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }


    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    } 
}
