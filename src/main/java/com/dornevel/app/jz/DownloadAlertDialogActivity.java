/*
 * Dialog-style screen asking whether to open a duty's detail page. The jump button opens
 * DutyDetailActivity for the id passed in, and cancel only closes the dialog. Resume and pause are
 * reported to both statistics services.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

public class DownloadAlertDialogActivity extends Activity{
	private Button mJump;
	private Button mCancel;	
	String id;	
	private Bundle bundle;	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_alert_dialog);
        mJump = (Button)findViewById(R.id.btn_jump);
        mCancel = (Button)findViewById(R.id.btn_cancel);
        
        // Requires an extra named "bundle" that holds the string "id"; if the bundle is absent,
        // the next line cannot run.
        bundle = getIntent().getBundleExtra("bundle");
        id = bundle.getString("id");
           
		mJump.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				   
				Intent it = new Intent(DownloadAlertDialogActivity.this,DutyDetailActivity.class);
				it.putExtra("id",id);
				// Passes autoTaste as false. The finish() that follows removes this dialog, so
				// Back from the detail page does not return to it.
				it.putExtra("autoTaste", false);
				startActivity(it);					
				finish();
				}
		});
        mCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//不跳转，不下载
				finish();
			}
		});
    }
	@Override
    protected void onDestroy() {
        super.onDestroy();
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
