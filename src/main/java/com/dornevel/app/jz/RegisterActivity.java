/*
 * Signs up a new account from an email, a password typed twice, an agreement checkbox and an
 * optional volunteer name. The checks run on the device first, then the values are posted to
 * "/api/sign_up". onCreate binds the views and turns on volunteer autocomplete only when Appdata
 * holds a non-empty volunteer list, and register then reads whether that adapter exists. On code 1
 * the response is saved into Appdata before Mainframe starts and this screen finishes. Other codes
 * show a message from Helper.getError, and a reply that is not JSON is shown as raw text.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.adapter.jz.VolunteerItemAdapter;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 注册页面
public class RegisterActivity extends Activity {
	/**
	 * Stays null when Appdata has no volunteers; register relies on that to send an empty
	 * volunteer value.
	 */
	private VolunteerItemAdapter adapter = null;
	
	private AutoCompleteTextView mAutoETVol;
	private EditText mETEmail;
	private EditText mETPassword;
	private EditText mETPasswordFirst;
	private CheckBox mcbtn_Accept;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.register);  
	    
	    ((Button)findViewById(R.id.btn_before)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.app_title)).setText(R.string.register);
	    
	    mAutoETVol = (AutoCompleteTextView) findViewById(R.id.autoEditTextAmd);
	    mETEmail = (EditText) findViewById(R.id.editTextEmail);
	    // This is the confirmation field (editTextPswSure), and its text is the password actually
	    // sent; mETPasswordFirst is used only for the match check.
	    mETPassword = (EditText) findViewById(R.id.editTextPswSure); 
	    mETPasswordFirst = (EditText) findViewById(R.id.editTextPsw);
	    mcbtn_Accept = (CheckBox) findViewById(R.id.cbtn_Accept);
	    
	    initVolunteer();
	    
	    // Only marks the field with an error when focus leaves it; the submission is not blocked
	    // here, since register checks the email again.
	    mETEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
		    public void onFocusChange(View v, boolean hasFocus) {  
				if(!hasFocus) {// 失去焦点 
					String emailStr = mETEmail.getText().toString();
					if (!Helper.isEmail(emailStr)) {
						mETEmail.setFocusable(true);
						mETEmail.setError("邮箱格式不正确！");
					}
				}
			}  
		});
	}
	
	private void initVolunteer() {
		// Leaving early skips setVisibility and adapter creation, so the field keeps its layout
		// visibility and adapter stays null.
		if (Appdata.getInstance().getVolunteerList() == null ||
    			Appdata.getInstance().getVolunteerList().length() == 0) {
			return;
		}
		mAutoETVol.setVisibility(View.VISIBLE);
		
		adapter = new VolunteerItemAdapter(this);
		mAutoETVol.setAdapter(adapter);

				
		// If the user typed text but picked no suggestion, leaving the field replaces the text
		// with the adapter's last match, so a partial name becomes a listed one.
		mAutoETVol.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
		    public void onFocusChange(View v, boolean hasFocus) {  
		        // 当失去焦点时候，匹配最近的。
		    	if (!hasFocus && !adapter.isSelect() 
		    			&& adapter.getLastMatch() != null) {
		    		mAutoETVol.setText(adapter.getLastMatch());
		    	}
			}  
		});
	}
	
    public void register(View v) {
    	String strEmail = mETEmail.getText().toString().trim();
    	String strPSW = mETPassword.getText().toString();
    	String strPSWFirst = mETPasswordFirst.getText().toString();
    	String strErrTip = null;
    
    	// Only the first failing check is reported; for example, an unchecked box together with
    	// mismatched passwords shows only the agreement message.
    	if (!mcbtn_Accept.isChecked()) {
    		strErrTip = "请勾选协议";
    	} else if (!strPSW.equals(strPSWFirst)) {
    		strErrTip = "两次输入密码不一致";
    	} else if (!Helper.isEmail(strEmail)) {
    		strErrTip = "邮箱格式不正确";
    	}
    	
    	if (strErrTip != null) {
    		Toast ta = Toast.makeText(RegisterActivity.this, strErrTip, Toast.LENGTH_LONG);
			ta.show();
    		return;
    	}
    	
    	final ProgressDialog progressDialog;
    	// The false passed here is overridden by setCancelable(true) on the next line, so the back
    	// key can dismiss the spinner.
    	progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false); 
    	progressDialog.setCancelable(true);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	
    	// An empty string is passed where ReportActivity passes Appdata's stored token.
    	HttpUtilService httpService = new HttpUtilService("");
    	
    	Map<String, String> params = new HashMap<String, String>();  
    	 
        params.put("email", strEmail);
        params.put("password", strPSW);
        
        
        // The volunteer value ends up as "" when there is no adapter, the matched id for the
        // trimmed text, or "-1" when getVolunteerId finds no match and returns null.
        String strVolunteer = "";
        if (adapter != null) {
        	strVolunteer = adapter.getVolunteerId(mAutoETVol.getText().toString().trim());
            if (strVolunteer == null) {
            	strVolunteer = "-1";
            }
        }
        
        params.put("volunteer", strVolunteer);
		params.put("invite_id", Constant.DEF_INVITEID);
        
        httpService.AsynPost(new HttpUtilService.CallbackListener() {

				public void callback(String result) {
					// Dismissed before parsing so the spinner closes on every outcome, including
					// the JSON failure path.
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if(code == 1) {
							// The session, token and user data are stored before Mainframe starts.
							Appdata.getInstance().WriteSharedPreferences(strEmail, result);
							Appdata.getInstance().setToken(obj.getString("token"));
							Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
							
							Intent mainframe = new Intent(RegisterActivity.this, Mainframe.class);  
							startActivity(mainframe);  
							Helper.HideIME(getWindow(), RegisterActivity.this);
							// 跳转后关闭自己
							RegisterActivity.this.finish();
						} else {
							Toast ta = Toast.makeText(RegisterActivity.this, Helper.getError(RegisterActivity.this, code), Toast.LENGTH_LONG);
							ta.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("result", result);
						Toast toast = Toast.makeText(RegisterActivity.this, result, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}, "/api/sign_up", params);
    }
    
    /**
     * The back button opens LoginActivity and finishes this screen so it is not left on the stack.
     */
    public void doBefore(View v) {
    	Intent startPanel = new Intent(this, LoginActivity.class);
		startActivity(startPanel);
		
		finish();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Each analytics SDK's onResume here is paired with its onPause below.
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
