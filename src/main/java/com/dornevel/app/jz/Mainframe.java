/*
 * Builds the app's main tabbed screen with three tabs (the job group home, recommended jobs and
 * settings), whose labels and icons come from a DataTabItem that initProp fills before any tab is
 * built. onCreate registers a broadcast receiver for collection toggles, QQ bind success and
 * showing or closing a shared loading dialog, and onDestroy unregisters it. Each tab switch is
 * rebroadcast so other screens can learn the selected tab's tag. Startup also checks for a beta
 * update, starts DownloadService and opens email binding when Helper reports none, while onStart
 * and onStop report the activity to the Baidu push manager.
 */
package com.dornevel.app.jz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.service.jz.DownloadService;
import com.dornevel.unity.jz.GetCity;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.LoadingDialog;
import com.dornevel.unity.jz.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Mainframe extends DSTabActivity implements GetCity.onGetCityListener{
    //Tag
    private static final String TAG = "Mainframe";

    public static final int RESULT_CODE = 0;
    /** 记录DataTabItem的信息*/
    private DataTabItem m_dt;
    /** 主界面TabHost */
    private TabHost mTabHost;
    private LoadingDialog m_ld;

    /**
     * Stays null until onCreate builds it; exitApp reuses this same intent to stop the service
     * that onCreate started.
     */
    private Intent downloadService = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainframe);

        // Must run before the tabs are built, because createTabView reads the labels and icons
        // from m_dt.
        this.initProp();

        mTabHost = getTabHost();
        //home
        Intent intent = null;
        View tabview = null;
        TabHost.TabSpec tabSpec = null;
        intent = new Intent().setClass(this, JobGroup.class);
        tabview = createTabView(this, m_dt.home, m_dt.icon_home);
        // The tab tag is the localized label string, so the tabId later sent in the tab change
        // broadcast is that label, not an index.
        tabSpec = mTabHost.newTabSpec(m_dt.home).setIndicator(tabview).setContent(intent);
        mTabHost.addTab(tabSpec);
        //jz
        intent = new Intent().setClass(this, RecommendJobActivity.class);
        tabview = createTabView(this, m_dt.jz, m_dt.icon_jz);
        tabSpec = mTabHost.newTabSpec(m_dt.jz).setIndicator(tabview).setContent(intent);
        mTabHost.addTab(tabSpec);
        //setting
        tabview = createTabView(this, m_dt.setting, m_dt.icon_setting);
        intent = new Intent().setClass(this, SettingActivity.class);
        tabSpec = mTabHost.newTabSpec(m_dt.setting).setIndicator(tabview).setContent(intent);
        mTabHost.addTab(tabSpec);

        //注册广播
        m_ld = new LoadingDialog(this);
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.dornevel.app.jz.addcollection");
        intentfilter.addAction("com.dornevel.app.jz.action.bindqqsucceed");
        intentfilter.addAction("showloadingdialog");
        intentfilter.addAction("closeloadingdialog");
        // Registered only after m_ld exists, since the show and close actions call it straight
        // away.
        registerReceiver(br,intentfilter);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Listeners of this action get the new tab's tag in the "selectPannel" extra.
                Intent i = new Intent("com.dornevel.app.action.mainselectchange");
                i.putExtra("selectPannel", tabId);
                sendBroadcast(i);
            }
        });

        //软件版本更新
        UpdateManager updateManager = new UpdateManager(this);
        updateManager.checkBetaUpdate();
        Appdata.getInstance().installWX(this);
        // Bundle.getInt returns 0 when "result" is absent, so a launch without that extra falls
        // through to the first tab.
        Bundle bd = getIntent().getExtras();
        if(bd != null && bd.getInt("result") == R.id.btn_duty){
            // Index 1 is the second tab added above, the recommended jobs tab; for example, a
            // caller that passes result equal to R.id.btn_duty opens on that tab.
            mTabHost.setCurrentTab(1);
        }else{
            mTabHost.setCurrentTab(0);
        }

        // The same check runs again in the QQ bind success broadcast, so a user without a bound
        // email is sent to QQRegisterActivity with the bindEmail flag in both places.
        if(!Helper.hasBindEmail()){
            Intent it = new Intent(Mainframe.this,QQRegisterActivity.class);
            it.putExtra("bindEmail",true);
            startActivity(it);
        }

        downloadService = new Intent(this,DownloadService.class);
        startService(downloadService);
    }
    /*
     * 重新创建Activity
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reloads the Appdata singleton's data when the activity is rebuilt from saved state.
        Appdata.getInstance().initData();
    }

    /** 广播接收者 */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String act = intent.getAction();
            if(act.equals("com.dornevel.app.jz.addcollection")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String strobj = null;
                    try {
                        strobj = extras.getString("obj");
                        // The "obj" extra must hold a JSON object string; if parsing fails, only
                        // the stack trace is printed and no toast is shown.
                        JSONObject obj = new JSONObject(strobj);
                        if (Appdata.getInstance().addCollection(obj)) {
                            Toast.makeText(ctx, "收藏成功", Toast.LENGTH_SHORT).show();
                        } else {
                            // When addCollection returns false, the object is removed instead and
                            // a cancel message is shown, so one broadcast action both adds and
                            // un-collects an item.
                            Appdata.getInstance().removeCollection(obj);
                            Toast.makeText(ctx, "取消收藏成功", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(act.equals("com.dornevel.app.jz.action.bindqqsucceed")){
                // After a QQ bind, a user whose email is already bound goes on to edit their
                // profile, and any other user is sent to the email binding screen.
                if(Helper.hasBindEmail()){
                    Intent modifyInfo = new Intent(Mainframe.this,ModifyInfoActivity.class);
                    startActivity(modifyInfo);
                }else{
                    Intent it = new Intent(Mainframe.this,QQRegisterActivity.class);
                    it.putExtra("bindEmail",true);
                    startActivity(it);
                }

            } else if(act.equals("showloadingdialog")){
                m_ld.show();
            } else if(act.equals("closeloadingdialog")){
                m_ld.dismiss();
            }
        }
    };
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(br);
    }

    /** 创建option菜单 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.m_dornevel_jz, menu);
        return true;
    }
    /**
     * option菜单点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()){
            case R.id.menu_about:
                Intent aboutPanel = new Intent(Mainframe.this,AboutActivity.class);
                startActivity(aboutPanel);
                return true;
            case R.id.menu_feedback:
                Intent feedback = new Intent(Mainframe.this,FeedbackActivity.class);
                startActivity(feedback);
                return true;
            case R.id.menu_exit:
                exitApp();
                return true;
        }
        // Items not handled above go to the default menu handling.
        return super.onOptionsItemSelected(item);
    }

    public void gotoLoginpanel(View v){
        Intent loginPanel = new Intent(Mainframe.this,LoginActivity.class);
        startActivity(loginPanel);
    }
    public void gotoRegister(View v){
        //注册
    }
    /**
     * 创建Tab
     * @param context
     * @param text  tab的text
     * @param drawable 图片源
     */
    private static View createTabView(final Context context, final String text, Drawable drawable) {
        // Inflated without a parent; the tab label and icon views are then filled from the given
        // text and drawable.
        View view = LayoutInflater.from(context).inflate(R.layout.tabwidget, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_name);
        ImageView iv = (ImageView) view.findViewById(R.id.tab_icon);
        tv.setText(text);
        iv.setImageDrawable(drawable);
        return view;
    }
    /**
     * 初始化字符与图片
     */
    private void initProp() {
        m_dt = new DataTabItem(
                getString(R.string.home),
                getString(R.string.newest),
                getString(R.string.duty),
                getString(R.string.collection),
                getString(R.string.setting),
                getString(R.string.jz));
        //获取图片资源
        m_dt.icon_home = this.getResources().getDrawable(R.drawable.tab_home);
        m_dt.icon_jz = this.getResources().getDrawable(R.drawable.tab_jz);
        m_dt.icon_duty = this.getResources().getDrawable(R.drawable.tab_task);
        m_dt.icon_setting = this.getResources().getDrawable(R.drawable.tab_setting);
    }
    /**
     * @Title: getCityCallback
     * @Description: 获取城市之后的回调
     * @param city
     * @see com.dornevel.unity.jz.GetCity.onGetCityListener#getCityCallback(java.lang.String)
     */
    @Override
    public void getCityCallback(String city) {
    }
    /**
     * 通知推送服务Activity的启动与停止
     */
    @Override
    public void onStart(){
        super.onStart();
        Log.d(TAG,">=====onStart=====<");

        Intent intent = getIntent();
        // Prefixing with an empty string turns the int extra into text, and "0" is logged when
        // open_type is missing.
        String openType = "" + intent.getIntExtra("open_type", 0);
        String msgId = intent.getStringExtra("msgid");
        Log.d(TAG,"Collect Activity start feedback info , package:" + getPackageName() + " openType: "
                + openType + " msgid: " + msgId);
        // Pairs with PushManager.activityStoped in onStop, so the push service sees each start and
        // stop of this activity.
        PushManager.activityStarted(this);
    }
    @Override
    public void onStop(){
        super.onStop();
        Log.d(TAG,">=====onStop=====<");
        PushManager.activityStoped(this);
    }

    public void exitApp(){
        // Stops the DownloadService started in onCreate before this activity closes itself.
        stopService(downloadService);
        this.finish();
    }

    /** DataTabItem  */
    private final class DataTabItem{
        /**
         * onCreate uses only the home, jz and setting labels and their icons; the constructor's
         * parameter order (home, newest, duty, collection, setting, jz) must match the call in
         * initProp.
         */
        public String home,newest,setting,collection,duty,jz;
        public Drawable icon_home,icon_newest,icon_setting,icon_collection,icon_duty,icon_jz;
        DataTabItem(String _home,String _newest,String _duty,String _collection,String _setting,String _jz){
            this.home = _home;
            this.newest = _newest;
            this.duty = _duty;
            this.setting = _setting;
            this.collection = _collection;
            this.jz = _jz;
        }
    }
}
