/*
 * Reports another user, named by the "to_id" and "to_nick" intent extras. The user picks a reason
 * in a spinner and may add text, and both are posted with the stored token to "/api/do_report".
 * Spinner positions 0, 1 and 2 map to action types "0", "1" and "100", and text is required only
 * for "100". Any reply that parses as JSON with a code closes the screen after a toast; a reply
 * that cannot be parsed only shows its raw text.
 */
package com.dornevel.app.jz;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

//爆料
public class ReportActivity extends DSActivity {
	//action_type：100：其他
	//其他需要提交信息
	private static final String OTHER = "100";
	
	private String m_to_id;
	private String m_to_nick;
	/**
	 * Stays null until the spinner reports a selection.
	 */
	private String m_action_type;
	private String m_content;
	private TextView m_tvTips;
	
	private EditText m_etContent;
	
	private Spinner m_spinner;
	 		

	@Override  
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.report);
	    
	    ((Button)findViewById(R.id.btn_before)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.app_title)).setText(R.string.report);
		
		m_tvTips = (TextView) findViewById(R.id.tvTips);
		
	    m_etContent = (EditText) findViewById(R.id.etContent);
	    // Typing is capped at Constant.MAX_FEED_BACK characters; tell further passes the text
	    // through SmartText with 100.
	    m_etContent.setFilters(Helper.getInputFilter(Constant.MAX_FEED_BACK));
	    
	    m_spinner = (Spinner) findViewById(R.id.sptype);

	    m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any position other than 0, 1 or 2 leaves m_action_type unchanged.
				if (position == 0) {
					m_action_type = "0";
				} else if (position == 1) {
					m_action_type = "1";
				} else if (position == 2) {
					m_action_type = OTHER;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
	    // getExtras returns null when the intent carries no extras, so this screen must be started
	    // with "to_id" and "to_nick".
	    Bundle bd = getIntent().getExtras();
		
		m_to_id = bd.getString("to_id");
		m_to_nick = bd.getString("to_nick");
		
		m_tvTips.setText("您将举报：" + m_to_nick);
	}
	
	public void doBefore(View v) {
		// 收起键盘
		Helper.HideIME(getWindow(), this);
		this.finish();		
	}
	
	/**
	 * 举报
	 */
	public void tell(View v) {
		// 收起键盘
		Helper.HideIME(getWindow(), this);
		// The empty check below applies to the SmartText output, not to the raw input.
		m_content = Helper.SmartText(m_etContent.getText().toString().trim(), 100, false);
		// Empty content is accepted for action types "0" and "1"; only "100" (other) needs a
		// description.
		if (m_content.length() == 0 && m_action_type.equals(OTHER)) {
			Toast ta = Toast.makeText(ReportActivity.this, "内容不能为空", Toast.LENGTH_LONG);
			ta.show();
			return;
		}
		
		final ProgressDialog progressDialog;
    	progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false); 
    	progressDialog.setCancelable(true);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// Unlike sign-up, this request carries the token saved in Appdata.
    	final HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
    	
    	Map<String, String> params = new HashMap<String, String>();  
        params.put("to_id", m_to_id);
        params.put("to_nick", m_to_nick);
        params.put("action_type", m_action_type);
        params.put("content", m_content);
      
        httpService.AsynPost(new HttpUtilService.CallbackListener() {

				public void callback(String result) {
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						
						// Code 1 thanks the user, 11 means this user was already reported, and any
						// other code is shown as a number.
						if(code == 1) {
							Toast ta = Toast.makeText(ReportActivity.this, "非常感谢您的反馈", Toast.LENGTH_LONG);
							ta.show();
						} else if (code == 11) {
							Toast.makeText(ReportActivity.this, "亲,您已经举报过了哦！", Toast.LENGTH_LONG).show();
						} else {
							Toast ta = Toast.makeText(ReportActivity.this, "亲，出了点小差错：" + code, Toast.LENGTH_LONG);
							ta.show();
						}
						// The screen closes after every parsed code, errors included, so a retry
						// means opening it again.
						ReportActivity.this.finish();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast toast = Toast.makeText(ReportActivity.this, result, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}, "/api/do_report", params);
		
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Same analytics pairing as in RegisterActivity, with onPause below.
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
