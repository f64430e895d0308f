/*
 * Shows the user's balance, taken from the money_count value in Appdata, both in raw units and
 * converted, and opens the cash request screens. The figure is read in onCreate and read again
 * when br sees the mycount panel selected or a bind-success action, so it shows whatever
 * MyApplyListActivity or other code last stored. apply and seeApplyList start their activities
 * only when Helper.checkLogin returns true.
 */
package com.dornevel.app.jz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;

public class MyCountActivity extends DSActivity {
    private TextView m_tvjzmoney;
    private TextView m_tvrmbmoney;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycount);
       
        m_tvjzmoney = (TextView) findViewById(R.id.tvjzmoney);
        m_tvrmbmoney = (TextView) findViewById(R.id.tvrmbmoney);

	     initNormalData();
	     
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dornevel.app.action.dutyselectchange");
        intentFilter.addAction("com.dornevel.app.jz.action.bindqqsucceed");
        // This receiver lives from onCreate to onDestroy, so the balance can refresh while the
        // activity is in the background.
        registerReceiver(br, intentFilter);
        super.setCatchExit(false);
	}
    public void apply(View v) {
    	if(Helper.checkLogin(this)){
			Intent it = new Intent(MyCountActivity.this, ApplyCashActivity.class);
			startActivity(it);
    	}
    }
    public void seeApplyList(View v) {
    	if(Helper.checkLogin(this)){
			Intent it = new Intent(MyCountActivity.this, MyApplyListActivity.class);
			startActivity(it);
    	}
    }
    @Override
    public void  onDestroy(){
        super.onDestroy();
        this.unregisterReceiver(br);
    }

	private void initNormalData() {
		m_tvjzmoney.setText(Appdata.getInstance().getValue("money_count"));
    	// The stored string is parsed with 0 passed as the default and divided by 10000 as a
    	// double, e.g. 25000 becomes 2.5 and is shown as "2.5" with the currency suffix.
    	int money_count = Helper.getInt(Appdata.getInstance().getValue("money_count"), 0);
    	m_tvrmbmoney.setText(Double.toString(money_count/10000d)+"元");
	}
    
	
    private BroadcastReceiver br = new BroadcastReceiver() {    
        @Override    
        public void onReceive(Context context, Intent intent) {    
        	String action = intent.getAction();
        	if(action.equals(
                "com.dornevel.app.action.dutyselectchange")){
        		Bundle data = intent.getExtras();
            
        		 if(data!=null){
        			 String pannel = data.getString("selectPannel");
                     // Only a switch to the panel whose name equals the mycount string refreshes
                     // the view, and login is checked again first.
                     if(pannel.equals(MyCountActivity.this.getString(R.string.mycount))){
                    	 Helper.checkLogin(MyCountActivity.this);
                         initNormalData();
                     } 
        		 }
        	}else if(action.equals(
                "com.dornevel.app.jz.addcollection")){
        		intent.getExtras();
        	}else if(action.equals(
				"com.dornevel.app.jz.action.bindqqsucceed")){
                initNormalData();
        	}
        }
    };
    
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
