/*
 * Feedback form. tell hides the keyboard, trims the text, passes it through Helper.SmartText, and
 * refuses an empty result with a toast. Otherwise it shows a spinner and posts the email from
 * Appdata plus the content to /api/feedback, using the stored token. The response callback closes
 * the spinner and, on code 1, thanks the user and closes the page; any other code is shown in a
 * toast.
 */
package com.dornevel.app.jz;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends DSActivity {
    private EditText m_etContent;    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);
        
        Button btnBefore=(Button)findViewById(R.id.btn_before);
        btnBefore.setVisibility(View.VISIBLE);
        
        TextView tvTitle = (TextView) findViewById(R.id.app_title);
        tvTitle.setText(R.string.feedback);
         
        m_etContent=(EditText) findViewById(R.id.etContent);
        
        // Uses the same maximum that tell passes to SmartText, so the field and the text that is
        // sent share one limit.
        m_etContent.setFilters(Helper.getInputFilter(Constant.MAX_FEED_BACK));
        
    }    
       
    public void doBefore(View v){
    	Helper.HideIME(getWindow(),this);
    	this.finish();
    }
    public void tell(View v){
    	Helper.HideIME(getWindow(),this);
 	   String content=Helper.SmartText(m_etContent.getText().toString().trim(),Constant.MAX_FEED_BACK,false);
 	   if(content.length()==0)
 	   {     		      
 		   Toast ta=Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG);
 		   ta.show();
 	   }
 	   else
 	   {    	     	     	   
    	   final ProgressDialog progressDialog = ProgressDialog.show(this, null,
  	                "亲，稍等片刻哦...",  true, false);
	 			// Overrides the non-cancelable flag given to show(), so Back can close the
	 			// spinner. Nothing stops the request, and the callback dismisses the dialog again.
	 			progressDialog.setCancelable(true);
	 			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 			
    	   HttpUtilService httpService=new HttpUtilService(Appdata.getInstance().getToken());
    	   Map<String,String> params = new HashMap<String,String>();   	   
    	   params.put("email", Appdata.getInstance().getValue("email"));
    	   
    	   params.put("content", content);   	    	   
    	   httpService.AsynPost(new HttpUtilService.CallbackListener(){
			@Override
			public void callback(String result) {
				progressDialog.dismiss();
				JSONObject jd;
				try {
					jd = new JSONObject(result);					
					// For example, {"code":1} finishes the page, while {"code":2} leaves the form
					// open with a toast ending in 2.
					int status=jd.getInt("code");
					if(status==1){
						Toast ta=Toast.makeText(FeedbackActivity.this, "非常感谢您的反馈", Toast.LENGTH_LONG);
		 				ta.show();
		 				FeedbackActivity.this.finish();
					}
					else{
						Toast ta=Toast.makeText(FeedbackActivity.this, "亲，出了点小差错："+status, Toast.LENGTH_LONG);
		 				ta.show();
					}					
					
				} catch (JSONException e) {
					// A reply that is not JSON, or has no numeric code, is shown raw in a toast,
					// and the form stays open.
					e.printStackTrace();						
					Toast toast=Toast.makeText(FeedbackActivity.this,result,Toast.LENGTH_LONG);
					toast.show();
				}
			}},"/api/feedback",params);
 	   }     	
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
