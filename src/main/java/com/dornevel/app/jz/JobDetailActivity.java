/*
 * Shows one job's details, fetched from the server by id, and lets the user phone or text the
 * contact, share, save, report or apply for the job. onCreate reads the id from the launching
 * intent, registers the receiver br and then broadcasts to it. The receiver posts the id to
 * "/api/get_job_detail", stores the returned data in m_jobObj and fills the views through
 * initData. The click handlers read that shared job object, and most of them first require a
 * login, opening a login or register screen otherwise. A popup grid built by initPopupWindow and
 * ItemAdapter offers call, text and cancel choices, which CallListener routes by position.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.sharesdk.BaiduShareException;
import com.baidu.sharesdk.BaiduSocialShare;
import com.baidu.sharesdk.ShareContent;
import com.baidu.sharesdk.ShareListener;
import com.baidu.sharesdk.ui.BaiduSocialShareUserInterface;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.ctl.jz.AdView;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.Statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailActivity extends Activity {
    RelativeLayout mAdContainer;
    private TextView m_TVTitle;
    private TextView m_TVPrice;
    private TextView m_TVContent;
    private TextView m_TVTime;
    private Button m_btn_callnow;
    private ImageButton m_btn_share;
    private Button m_btn_apply;
    private Button m_btn_report;
    private Button m_btn_collect;
    private AdView m_banner;

    /**
     * Starts as "0" and is replaced in onCreate by the "id" extra. It is sent as "id" when
     * fetching details and as "article_id" when applying, and it is passed to the statistics log
     * and the report screen.
     */
    private String m_id = "0";

    /**
     * Stays null until a detail response arrives with code 1. After that, every handler reads job
     * fields from it with getData, by keys such as "title", "tag" and "images".
     */
    private Helper.SmartJSONObject m_jobObj = null;
    private PopupWindow m_share_pw = null;
    /**
     * Built on the first callnow click and kept for later clicks, so the grid and its listener are
     * created only once.
     */
    private PopupWindow m_callnow_pw = null;

    private static final String ApiKey="YOUR_BAIDU_SHARE_API_KEY";//API Key
    private static final String wxAppId  = "YOUR_WEIXIN_APP_ID"; //微信分享需要填写

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.job_detail);
        //初始化控件
        m_TVTitle = (TextView) findViewById(R.id.TVTitle);
        m_TVPrice = (TextView) findViewById(R.id.TVPrice);
        m_TVContent = (TextView) findViewById(R.id.TVContent);
        m_TVTime = (TextView) findViewById(R.id.TVTime);
        m_btn_callnow = (Button) findViewById(R.id.btn_callnow);
        m_btn_share = (ImageButton) findViewById(R.id.btn_share);
        m_btn_apply = (Button) findViewById(R.id.btn_apply);
        m_btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyJob();
            }
        });
        m_btn_report = (Button) findViewById(R.id.btn_report);
        ((Button)findViewById(R.id.btn_before)).setVisibility(View.VISIBLE);
        m_banner = (AdView)findViewById(R.id.containerBody);
        m_btn_collect = (Button)findViewById(R.id.btn_collect);


        //获取上一窗口传递过来的参数
        Intent intentFrom = getIntent();
        // The launching intent must carry extras. getExtras() returns null when there are none, so
        // this line would then throw.
        m_id = intentFrom.getExtras().getString("id");

        //注册Jobs更新广播接收器并发送更新请求
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dornevel.app.jz.getjobdetail");
        // The receiver is registered before the broadcast on the next lines, so it gets this
        // screen's own request. Any later broadcast with the same action also fetches the job
        // again.
        registerReceiver(br, intentFilter);
        Intent bcintent = new Intent("com.dornevel.app.jz.getjobdetail");
        // The fetch does not start here. The receiver's onReceive runs later on the main thread
        // and starts it, so onCreate returns before any data arrives.
        sendBroadcast(bcintent);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消广播接收器的注册
        unregisterReceiver(br);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 打电话
     */
    public void call(View view){
        // A user who is not logged in goes to the register screen. Otherwise the call is logged,
        // and the dialer opens with the number filled in. ACTION_DIAL only fills in the number and
        // does not place the call.
        if(!Appdata.getInstance().isLogin()){
            Intent intent = new Intent(this, QQRegisterActivity.class);
            startActivity(intent);
        }else{
            //打点
            Statistics.actionLog(Statistics.AL_CALL, m_id, m_jobObj.getData("title"));
            // The contact phone number is stored under the "images" key. initData shows the same
            // value in the cellphone row.
            String strNum = m_jobObj.getData("images"); //打电话用字段
            Intent dial = new Intent();
            dial.setAction(Intent.ACTION_DIAL);
            dial.setData(Uri.parse("tel:" + strNum));
            startActivity(dial);
        }
    }

    public void callnow(View v){
        // The first click builds the popup. Later clicks pass through getCallPopupWindow, which
        // dismisses the existing popup and returns. In both cases the next line then shows the
        // popup at the bottom of the screen.
        getCallPopupWindow();
        m_callnow_pw.showAtLocation(m_btn_callnow, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 分享工作
     */
    public void sharenow(View v){
        // Sharing needs the loaded job's title and tag, so nothing happens before the detail fetch
        // succeeds.
        if(m_jobObj == null) return;
        BaiduSocialShare bss = BaiduSocialShare.getInstance(this,ApiKey);
        // Adds WeChat as a share target, using the app id registered for it.
        bss.supportWeixin(wxAppId);

        ShareContent content = new ShareContent();

        //设置标题
        content.setTitle("");
        //设置内容
        content.setContent(getString(R.string.app_name)+"手机应用分享："+m_jobObj.getData("title")+";"+m_jobObj.getData("tag")+";"+"赶紧到安卓市场下载来用哦~");
        //设置点击跳转url
        content.setUrl("http://share.example");


        BaiduSocialShareUserInterface bssui = bss.getSocialShareUserInterfaceInstance();
        // Only onApiComplete acts, logging a share action for this job. Errors and auth completion
        // are ignored.
        bssui.showShareMenu(JobDetailActivity.this, content, "theme_style", new ShareListener() {

            @Override
            public void onError(BaiduShareException arg0) {

            }

            @Override
            public void onAuthComplete(Bundle arg0) {

            }

            @Override
            public void onApiComplete(String arg0) {
                Statistics.actionLog(Statistics.AL_SHARE, m_id, m_jobObj.getData("title"));
            }
        });
    }

    /**
     * 发短信
     */
    public void sendMessage(View v){
        // Uses the same login gate as call. The smsto URI fills in the recipient from the "images"
        // field, and the "sms_body" extra starts the message body empty.
        if(!Appdata.getInstance().isLogin()){
            //跳转到登录页
            Intent intent = new Intent(this, QQRegisterActivity.class);
            startActivity(intent);
        }else{
            //打点
            Statistics.actionLog(Statistics.AL_SENDMSG, m_id, m_jobObj.getData("title"));
            String strNum = m_jobObj.getData("images"); //打电话用字段

            Uri uri = Uri.parse("smsto:"+strNum);
            Intent smsIntent = new Intent(
                    android.content.Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", "");
            startActivity(smsIntent);
        }
    }

    /**
     * 收藏岗位
     */
    public void collect(View view){
        // Helper.checkLogin decides whether the user may collect. The job must also be loaded,
        // because its JSON is what gets broadcast.
        if(Helper.checkLogin(this) && m_jobObj != null) {
            //打点
            Statistics.actionLog(Statistics.AL_COLLECTION, m_id, m_jobObj.getData("title"));

            //首先改变button的selected状态
            toggleCollection(!Appdata.getInstance().isCollected(m_jobObj.getObj()));

            //发送更新广播
            Intent intent = new Intent("com.dornevel.app.jz.addcollection");
            // The whole job is sent as JSON text in the "obj" extra, with the
            // "com.dornevel.app.jz.addcollection" action.
            intent.putExtra("obj", m_jobObj.getString());
            sendBroadcast(intent);
        }
    }

    /**
     * 切换按钮的select状态
     */
    private void toggleCollection(boolean bCollect) {
        // Only the button's selected flag changes here. collect and initData both set it from
        // Appdata's isCollected result.
        m_btn_collect.setSelected(bCollect);
    }

    /**
     * 报名工作
     */
    private void applyJob(){
        // One builder serves all three branches. The success branch also fills it in later, inside
        // the request callback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // There are three cases. A user who is not logged in is offered LoginActivity. A user
        // missing a name or phone is offered ModifyInfoActivity. Only a user who passes both
        // checks sends the apply request.
        if(!Appdata.getInstance().isLogin()){
            builder.setMessage("请先登陆");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    Intent intent = new Intent(JobDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
                }
            });

            builder.create().show();
        }else if(!Appdata.getInstance().checkNameNPhone()){
            builder.setMessage("请填写姓名和手机号码");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(JobDetailActivity.this, ModifyInfoActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }else{
            //开启遮罩框
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...",true,false);
            // show(..., cancelable=false) is overridden here, so the back key can close the
            // spinner. Closing it does not stop the request, and its callback still shows the
            // result dialog, unless the screen has been left by then.
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            //初始化Service
            final HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
            final Map<String , String> params = new HashMap<String, String>();
            // The apply endpoint expects the job id under "article_id", while the detail endpoint
            // uses "id".
            params.put("article_id", m_id);
            httpService.AsynPost(new HttpUtilService.CallbackListener(){
                @Override
                public void callback(String result) {
                    //关闭遮罩框
                    Log.i("result",result);
                    progressDialog.dismiss();
                    JSONObject obj = null;
                    try{
                        obj = new JSONObject(result);
                        int code = obj.getInt("code");
                        // Code 1 means applied, 6 means a login is required, and 23 means already
                        // applied. Every other code is reported as a failure. If the response is
                        // not JSON, the catch below shows its raw text as a toast.
                        if(code == 1){
                            builder.setMessage("成功报名");
                        }else if(code == 6){
                            builder.setMessage("请登录后报名");
                        }else if(code == 23){
                            builder.setMessage("你已经报名");
                        }else{
                            builder.setMessage("报名失败，请重试");
                        }
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The dialog is not shown if the screen is finishing by the time the
                        // response arrives. A dialog attached to a closing Activity can fail with
                        // a window token error.
                        if(!isFinishing())
                            builder.create().show();

                    }catch(JSONException e){
                        Toast.makeText(JobDetailActivity.this, result, Toast.LENGTH_LONG).show();
                    }
                    Log.i("result",result);

                }
            },"/api/user_apply_job",params);
        }
    }

    /**
     * 设置相关信息
     */
    void initData(){
        //设置收藏按钮的状态
        toggleCollection(Appdata.getInstance().isCollected(m_jobObj.getObj()));

        //设置岗位名称
        TextPaint tpaint = m_TVTitle.getPaint();
        // Fake bold is applied to the title's own paint, so only that TextView draws in bold.
        tpaint.setFakeBoldText(true);

        m_TVTitle.setText(m_jobObj.getData("title"));

        //设置岗位价格
        m_TVPrice.setText(m_jobObj.getData("tag"));

        //设置岗位描述
        m_TVContent.setText(m_jobObj.getData("content"));

        //设置结束时间
        String strEndTime = Helper.getToDay(Integer.parseInt(m_jobObj.getData("time")));
        // Helper.getToDay turns the numeric "time" field into a date string. A negative day count
        // from getToDays marks the job as ended and shows it in red.
        Resources res = getResources();
        if(Helper.getToDays(strEndTime)<0){
            m_TVTime.setText("该兼职已经结束");
            m_TVTime.setTextColor(res.getColor(R.color.rednormal));
        }else{
            // The month and day are sliced from fixed positions, 5–7 and 8–10, so the date string
            // is expected in a "yyyy-MM-dd" layout. The result then shows as "MM月DD日结束" in green.
            String endtime = String.format("%s月%s日结束", strEndTime.substring(5,7),strEndTime.substring(8,10));
            m_TVTime.setText(endtime);
            m_TVTime.setTextColor(res.getColor(R.color.green));
        }

        TextView tvEmail = (TextView)findViewById(R.id.tvEmail);
        TextView tvPlace = (TextView)findViewById(R.id.tvPlace);
        TextView tvQQ = (TextView)findViewById(R.id.tvQQ);
        TextView tvContactor = (TextView)findViewById(R.id.tvContactor);
        TextView tvCellphone = (TextView)findViewById(R.id.tvCellphone);
        String place = m_jobObj.getData("place");
        String willnum = m_jobObj.getData("willnum");
        String email = m_jobObj.getData("email");
        String qq = m_jobObj.getData("qq");
        String contactor = m_jobObj.getData("contactor");
        String cellphone = m_jobObj.getData("images");
        String is_com_co = m_jobObj.getData("is_com_co");
        // Each optional row appears only when its value is not the literal text "null" and has at
        // least two characters. A one-character value keeps its row as the layout set it.
        if(!place.equals("null") && place.length()>1){
            LinearLayout LLPlaceLabel = (LinearLayout)findViewById(R.id.LLPlaceLabel);
            LLPlaceLabel.setVisibility(View.VISIBLE);
            tvPlace.setText(place);
        }
        if(!email.equals("null") && email.length()>1){
            LinearLayout LLEmailLabel = (LinearLayout)findViewById(R.id.LLEmailLabel);
            LLEmailLabel.setVisibility(View.VISIBLE);
            tvEmail.setText(email);
        }
        if(!qq.equals("null") && qq.length()>1){
            LinearLayout LLQQLabel = (LinearLayout)findViewById(R.id.LLQQLabel);
            LLQQLabel.setVisibility(View.VISIBLE);
            tvQQ.setText(qq);
        }
        if(!contactor.equals("null") && contactor.length()>1){
            LinearLayout LLContactorLabel = (LinearLayout)findViewById(R.id.LLContactorLabel);
            LLContactorLabel.setVisibility(View.VISIBLE);
            tvContactor.setText(contactor);
        }
        // The cellphone row is the only optional row that is also hidden explicitly when it has no
        // usable value.
        if(!cellphone.equals("null") && cellphone.length()>1){
            LinearLayout LLCellPhoneLabel = (LinearLayout)findViewById(R.id.LLCellPhoneLabel);
            LLCellPhoneLabel.setVisibility(View.VISIBLE);
            tvCellphone.setText(cellphone);
        }else{//没有电话则隐藏电话栏
            LinearLayout LLCellPhoneLabel = (LinearLayout)findViewById(R.id.LLCellPhoneLabel);
            LLCellPhoneLabel.setVisibility(View.GONE);
        }

        // When "is_com_co" is "1", the job takes applications: the apply button, the applicant
        // count from "willnum" and the IVCo view are shown. Any other value shows the call-now
        // button instead.
        if(is_com_co != null && is_com_co.equals("1")){
            m_btn_apply.setVisibility(View.VISIBLE);
            findViewById(R.id.TVCount).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TVCount)).setText("已经报：" + willnum);
            findViewById(R.id.IVCo).setVisibility(View.VISIBLE);
        }else{
            m_btn_callnow.setVisibility(View.VISIBLE);
        }
    }

    // -------------- OnClick Listener -------------------------

    /**
     * 取消事件
     */
    public void doBefore(View v){
        finish();
    }

    /**
     * 举报兼职
     */
    public void report(View v){
        // Reporting needs a login and a loaded job. The report screen gets the job id as "to_id"
        // and the job title as "to_nick".
        if(!Appdata.getInstance().isLogin()){
            Intent intent = new Intent(this, QQRegisterActivity.class);
            startActivity(intent);
        }else if(m_jobObj != null){
            Intent intent = new Intent(this,ReportActivity.class);
            intent.putExtra("to_id",m_id);
            intent.putExtra("to_nick",m_jobObj.getData("title"));
            startActivity(intent);
        }
    }


    // ------------------------ Other Functions -------------------------------
    /**
     * 打电话弹出窗口
     */
    private void getCallPopupWindow() {
        // An existing popup is only dismissed here, and callnow shows it again right away. On any
        // click after the first, the same popup is hidden and shown again.
        if(m_callnow_pw != null){
            m_callnow_pw.dismiss();
            return;
        }else{

            // Each row is a one-element array holding its label. The order here fixes positions 0,
            // 1 and 2, which CallListener relies on.
            List<String[]> griditem = new ArrayList<String[]>();
            griditem.add(new String[]{getString(R.string.callbacknow)});
            griditem.add(new String[]{getString(R.string.sendmessage)});
            griditem.add(new String[]{getString(R.string.cancel)});

            m_callnow_pw = initPopupWindow(griditem, new CallListener());
        }

    }

    /**
     * 初始化窗口
     */
    protected PopupWindow initPopupWindow(List<String[]> item, AdapterView.OnItemClickListener onItemClickListener) {

        View popupWindow_view = getLayoutInflater().inflate(R.layout.grid_dialog, null, false);

        GridView gridview = (GridView) popupWindow_view.findViewById(R.id.mygridview);
        // The 180 by 200 size is replaced on the next two lines by full width and content height.
        // Passing true makes the popup focusable, so it takes key events such as back.
        PopupWindow pw = new PopupWindow(popupWindow_view, 180, 200, true);
        pw.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        pw.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        gridview.setOnItemClickListener(onItemClickListener);
        initGrid(gridview, item);
        return pw;
    }

    private class CallListener implements AdapterView.OnItemClickListener {
        public void close() {
            if(m_callnow_pw != null)
                m_callnow_pw.dismiss();
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            // Positions follow the order of the grid items. Position 0 closes the popup and dials,
            // 1 closes it and opens messaging, and 2 only closes it. Any other position does
            // nothing. call and sendMessage receive a null view, which neither of them reads.
            switch(position){
                case 0:
                    close();
                    call(null);
                    break;
                case 1:
                    close();
                    sendMessage(null);
                    break;
                case 2:
                    close();
                    break;
                default :
                    break;
            }
        }
    }

    private void initGrid(GridView gridview,List<String[]> griditem){
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        // Only element 0 of each array is used, stored under the "title" key that ItemAdapter
        // reads.
        for(String[] item : griditem){
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", item[0]);
            items.add(map);
        }
        /**
         * 初始化Adapter
         */
        ItemAdapter itemAdapter = new ItemAdapter(this, items);
        /**
         * 绑定到grideview
         */
        gridview.setAdapter(itemAdapter);
    }

    /**
     * Only getCount and getView carry data. getItem returns null and getItemId returns 0, so click
     * handling has to go by position.
     */
    public class ItemAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        Resources mRes;
        List<Map<String, Object>> mItems;

        public ItemAdapter(Context context,List<Map<String, Object>> items){
            mInflater = LayoutInflater.from(context);
            mItems = items;
            // Resources come from the enclosing Activity, not from the context passed in.
            mRes = getResources();
        }

        @Override
        public int getCount(){
            return mItems.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        public long getItemId(int arg0){
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            itemData item;

            // A new row is inflated only when there is no view to reuse, and its two views are
            // kept in its tag. Reused rows read them back from the tag, so no lookup is repeated.
            if(convertView==null){

                item = new itemData();

                convertView = mInflater.inflate(R.layout.grid_item, parent,false);

                item.TVtitle = (TextView)convertView.findViewById(R.id.TVtitle);
                item.RLitem = (RelativeLayout)convertView.findViewById(R.id.RLitem);

                convertView.setTag(item);

            }else{
                item = (itemData)convertView.getTag();
            }

            item.TVtitle.setText(mItems.get(position).get("title").toString());

            // The last row is drawn gray with black text and every other row yellow with white
            // text. With the three call items, position 2, the cancel row, is the gray one.
            if(position != mItems.size()-1){
                item.TVtitle.setTextColor(mRes.getColor(R.color.white));
                item.RLitem.setBackgroundDrawable(mRes.getDrawable(R.drawable.btn_yellow_item_bg));
            }else{
                item.TVtitle.setTextColor(mRes.getColor(R.color.black));
                item.RLitem.setBackgroundDrawable(mRes.getDrawable(R.drawable.btn_gray_item_bg));
            }

            return convertView;
        }
    }

    /**
     * Holds the two views of one grid row, stored as that row's tag by ItemAdapter.getView.
     */
    public class itemData{
        public TextView TVtitle;
        public RelativeLayout RLitem;
    }


    private BroadcastReceiver br = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // This is the only place m_jobObj is set, and only when the server answers with code
            // 1. Until then sharenow, collect and report do nothing, and call and sendMessage are
            // out of reach: the callnow button shows only once the job is loaded.
            if(intent.getAction().equals("com.dornevel.app.jz.getjobdetail")){
                //开启遮罩框
                final ProgressDialog progressDialog = ProgressDialog.show(JobDetailActivity.this, null, "亲，稍等片刻哦...",true,false);
                // The spinner can be closed with back, but the fetch keeps running and its
                // callback still runs.
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                //初始化Service
                final HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
                final Map<String , String> params = new HashMap<String, String>();
                // The detail endpoint expects the job id under "id".
                params.put("id", m_id);
                httpService.AsynPost(new HttpUtilService.CallbackListener(){
                    @Override
                    public void callback(String result) {
                        //关闭遮罩框
                        progressDialog.dismiss();
                        JSONObject obj = null;
                        try{
                            obj = new JSONObject(result);
                            //如果有广告则开启广告
                            String ad = obj.getString("ad");
                            // An "ad" value of "null" or empty hides the banner. Anything else is
                            // handed to the banner to parse.
                            if(ad.equals("null") || ad.equals("")){
                                m_banner.setVisibility(View.GONE);
                            }else{
                                m_banner.parseAD(obj.getString("ad"));
                            }
                            int code = obj.getInt("code");
                            // Only code 1 loads the job from "data" and fills the screen. Any
                            // other code shows it in a toast; code 5, for example, shows "获取失败：5".
                            if(code == 1){
                                JSONObject objData = obj.getJSONObject("data");
                                m_jobObj = new Helper.SmartJSONObject(objData);
                                //初始化数据
                                initData();
                                //显示获取成功
                                Toast ta = Toast.makeText(JobDetailActivity.this, "获取成功", Toast.LENGTH_LONG);
                                ta.show();
                            }else{
                                Toast ta = Toast.makeText(JobDetailActivity.this, "获取失败：" + code, Toast.LENGTH_LONG);
                                ta.show();
                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                            Toast toast = Toast.makeText(JobDetailActivity.this, result, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        Log.i("result",result);
                    }
                },"/api/get_job_detail",params);
            }
        }
    };




    @Override
    public void onResume() {
        super.onResume();
        // Both analytics SDKs are told the screen is visible here and, in onPause, that it is
        // hidden, so the two calls stay paired.
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    }

}
