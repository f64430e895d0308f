/*
 * Collects an email and password, with the email prefilled from stored data, and posts them to
 * /api/login/. On code 1 it stores the response, token and user data, broadcasts the login action
 * that JoinedActivity uses to reset its paging, and closes itself. Other buttons switch to
 * registration or QQ login, or simply close the screen.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class LoginActivity extends Activity {
	
	private EditText mETUserName;
	private EditText mETUserPwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		Button btnBefore = (Button)findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
				
		//显示注册按钮
		Button btRegister = (Button)findViewById(R.id.btn_next);
		btRegister.setText(R.string.register);
		btRegister.setVisibility(View.VISIBLE);
			
		TextView tt = (TextView)findViewById(R.id.app_title);
		tt.setText(R.string.login);
		
		mETUserName = (EditText)this.findViewById(R.id.editTextEmail);
		mETUserPwd = (EditText)this.findViewById(R.id.editTextPsw);
		
		// Appdata is initialised before the saved email is read to prefill the field.
		Appdata.getInstance().initData();
		mETUserName.setText(Appdata.getInstance().getEmail());
		
		// When the email field loses focus, an invalid address gets an inline error; Login itself
		// checks only that the fields are not empty.
		mETUserName.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
			    if (!hasFocus)
			    {
			 	   String emailStr = mETUserName.getText().toString();
			 	   if (!Helper.isEmail(emailStr))
			 	   {
			 		  mETUserName.setFocusable(true);
			 		  mETUserName.setError("邮箱格式不正确！");
			 	   }
			    }
			  }
		});
	}
	
	//处理登录流程
	public void Login(View v) {
		// Both fields are trimmed and only emptiness is checked; if both are empty, the email
		// message wins because it is tested first.
		String usr = mETUserName.getText().toString();
		String psw = mETUserPwd.getText().toString();
		usr = usr.trim();
		psw = psw.trim();
		String textTip="";
		if(usr.length() == 0)
		{
			textTip = "Email地址不能为空！";
		}
		else if(psw.length() == 0)
		{
			textTip = "输入密码不能为空！";
		}

		if(textTip.length() != 0){
			Toast toast = Toast.makeText(this,textTip, Toast.LENGTH_LONG);
			toast.show();
		}
		else{
			// The dialog is shown as non-cancelable and then made cancelable by the next lines; it
			// is dismissed at the start of the callback.
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, "请稍后...", true, false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			
			HttpUtilService httpService = new HttpUtilService("");
			final Map<String,String> params = new HashMap<String,String>();
			params.put("user_name", usr);
			params.put("user_pwd", psw);
			params.put("autologin", "on");
			httpService.AsynPost(new HttpUtilService.CallbackListener(){
				@Override
				public void callback(final String result){
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						// The raw response is saved under the user name before the token and user
						// data are read from it; a missing key falls into the catch and shows the
						// maintenance message.
						if(code == 1){
							Appdata.getInstance().WriteSharedPreferences(params.get("user_name"), result);
							Appdata.getInstance().setToken(obj.getString("token"));
							Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
							
							//绑定成功
							Intent intent = new Intent("com.dornevel.app.jz.action.bindqqsucceed");
							LoginActivity.this.sendBroadcast(intent);
							LoginActivity.this.finish();
						}
						else {
							// Any other code is turned into a message by Helper.getError.
							Toast ta = Toast.makeText(LoginActivity.this, Helper.getError(LoginActivity.this,code),Toast.LENGTH_LONG);
							ta.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast ta = Toast.makeText(LoginActivity.this, "服务器正在维护", Toast.LENGTH_LONG);
						ta.show();
					}
				}
			},"/api/login/",params);
		}
	}
	
	/**
	 * Opens registration and finishes this screen, so going back does not return to the login
	 * form.
	 */
	public void doNext(View v){
		Intent registerPannel = new Intent(this,RegisterActivity.class);
		startActivity(registerPannel);
		finish();
	}
	
	public void doBefore(View v){
		finish();
	}
	
	//QQ登录
	public void doQQLogin(View v) {
		//跳转到QQ登录流程
		Intent intent = new Intent(this,QQRegisterActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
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
