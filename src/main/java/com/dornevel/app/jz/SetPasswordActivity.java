/*
 * Lets the signed-in user choose a new password and sends it to the server. Both fields must
 * match, and the first one, trimmed, is passed through Helper.SmartText with 15 and false. The
 * result is posted asynchronously to "/api/set_user_password" with the current token. A reply with
 * code 1 stores the raw reply under the user's email, replaces the token and user data in the
 * Appdata singleton, and closes the screen. Any other code, or a reply that cannot be parsed, is
 * shown in a toast.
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
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordActivity extends DSActivity {
	private EditText m_etPassword;
	private EditText m_etPasswordAgain;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
			
		setContentView(R.layout.setpassword);

		Button btnBefore = (Button) findViewById(R.id.btn_before);		
		btnBefore.setVisibility(View.VISIBLE);

		TextView appTitle =  (TextView) findViewById(R.id.app_title);
		appTitle.setText(R.string.modifyPsw);
		
		m_etPassword = (EditText) findViewById(R.id.etContent);
		m_etPasswordAgain = (EditText) findViewById(R.id.etContent1);		
	}

	public void doBefore(View v)
	{
		Helper.HideIME(getWindow(), this);
		this.finish();
	}
	
	public void bind(View v) {
		Helper.HideIME(getWindow(), this);
		
		// The comparison uses the untrimmed text, so "abc" and "abc " count as a mismatch even
		// though only the trimmed first value is sent.
		if (!m_etPassword.getText().toString().equals(m_etPasswordAgain.getText().toString()))
		{
		    Toast.makeText(SetPasswordActivity.this, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
		    return;
		}
		
		// Trimming first means input made only of spaces becomes "" and is rejected by the length
		// check below.
		String password  = Helper.SmartText(m_etPassword.getText().toString().trim(), 15, false);
		if (password.length() == 0)
		{
		    Toast.makeText(SetPasswordActivity.this, "输入字符不合法", Toast.LENGTH_LONG).show();
		    return;
		}
		
		// The last argument makes the dialog non-cancelable, but the next line makes it cancelable
		// again, so the back key can close it.
		final ProgressDialog progressDialog = ProgressDialog.show(SetPasswordActivity.this, null, "亲，稍等片刻哦...", true, false);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());

		Map<String,String> params=new HashMap<String,String>();
        params.put("password",password);
		
        httpService.AsynPost(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				// The dialog is dismissed before parsing so that it closes on every path,
				// including a JSONException.
				progressDialog.dismiss();

				try {
					JSONObject obj = new JSONObject(result);
					int code  = obj.getInt("code");
					if(code == 1) // OK
					{
						// This runs before the token and userdata are read. If either key is
						// missing, the reply is already saved when the catch block runs.
						Appdata.getInstance().WriteSharedPreferences(Appdata.getInstance().getEmail(), result);
						Appdata.getInstance().setToken(obj.getString("token"));
						Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
						
						Toast ta = Toast.makeText(SetPasswordActivity.this, "设置成功！", Toast.LENGTH_LONG);
						ta.show();

						SetPasswordActivity.this.finish();
					}
					else
					{
						Toast ta = Toast.makeText(SetPasswordActivity.this, "亲，出了点小差错：" + code, Toast.LENGTH_LONG);
						ta.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A non-JSON body, or a missing "code", "token" or "userdata" key, ends up
					// here, and the raw reply is shown as the message.
					Toast toast = Toast.makeText(SetPasswordActivity.this,result, Toast.LENGTH_LONG);	
					toast.show();		
				}
			}
		}, "/api/set_user_password", params);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Each analytics agent gets a resume call here that pairs with its pause call in onPause.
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
