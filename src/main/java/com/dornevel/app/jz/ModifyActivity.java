/*
 * Lets the user edit one profile field and save it to the server. The caller passes a localized
 * field title in the "title" extra; onCreate maps it to one of the keys and pre-fills the text box
 * with the value held in Appdata. doNext posts the trimmed value with the user's token, and on
 * code 1 updates Appdata in memory and rewrites the "userdata" entry in the saved preferences. The
 * activity finishes after any response, success or not.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

public class ModifyActivity extends Activity {
	/**
	 * The array's order matches the title checks in onCreate, index 0 to 5, and each entry is also
	 * the field name sent to the server.
	 */
	public final static String
		keys[] = {"school","major","email","phone","signature","real_name"},
		  url="/api/set_user_private_info";
	String key,title;//标题
	TextView m_sub_title;
	EditText m_et;
	Button m_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.modify);
		//设置上一步按钮可见
		Button bt_before = (Button)this.findViewById(R.id.btn_before);
		bt_before.setVisibility(Button.VISIBLE);
		//设置头标题
		TextView m_app_title = (TextView)this.findViewById(R.id.app_title);
		m_app_title.setText(R.string.modifyInfo);
		//找控件
		m_sub_title = (TextView)this.findViewById(R.id.tv_sub_title);
		m_et = (EditText)this.findViewById(R.id.editText);
		m_btn = (Button)this.findViewById(R.id.button);
		//设置按钮事件
		m_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doNext();
			}
		});
		//获取段落标题
		Intent it = this.getIntent();
		title = it.getStringExtra("title");
		if(title == null){
			// Without a title there is no field to edit, so the screen closes at once.
			Toast.makeText(this, "error", 1000).show();
			this.finish();
			return;
		}else{
			// Titles are compared with localized strings; for example, a title equal to the phone
			// string gives key "phone" and a request param named phone.
			if(title.equals(this.getString(R.string.school))){
				key = keys[0];
			}else if(title.equals(this.getString(R.string.major))){
				key = keys[1];
			}else if(title.equals(this.getString(R.string.email))){
				key = keys[2];
			}else if(title.equals(this.getString(R.string.phone))){
				key = keys[3];
			}else if(title.equals(this.getString(R.string.signature))){
				key = keys[4];
			}else if(title.equals(this.getString(R.string.real_name))){
				key = keys[5];
			}
		}
		m_sub_title.setText(title+"：");
		//fill value to editText
		String text = Appdata.getInstance().getValue(key);
		m_et.setText(text);
		m_et.setSelection(text.length());
	}
	/**
	 * 上一步
	 * @param v
	 */
	public void doBefore(View v){
		
		Helper.HideIME(this.getWindow(), this);
		finish();
	}
	/**
	 * 完成，等待服务器的反应
	 */
	public void doNext(){
		Helper.HideIME(this.getWindow(), this);
		// Created as not cancelable, then made cancelable on the next lines so the user can
		// dismiss the spinner while the request is running.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
		final Map<String,String> params = new HashMap<String,String>();
		// The input is trimmed and passed through Helper.SmartText with 30 and false before it is
		// sent; this same stored value is what gets saved locally on success.
		params.put(key,Helper.SmartText(m_et.getText().toString().trim(), 30, false));
		httpService.AsynPost(new HttpUtilService.CallbackListener(){
			@Override
			public void callback(String result) {
				progressDialog.dismiss();
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					int code = jo.getInt("code");
					if(code == 1){
						Appdata.getInstance().setValue(key, params.get(key));
						Toast ta = Toast.makeText(ModifyActivity.this, "修改成功", Toast.LENGTH_LONG);  
						ta.show();
						//将纪录数据写入本地配置文件
						JSONObject info = Appdata.getInstance().getUserData();
						info.put(key, params.get(key));
						// The stored map holds the user under "user" and a JSON string under
						// "data"; only its "userdata" member is replaced, and it is written back
						// under the same user.
						Map<String,String> mapdata = Appdata.getInstance().ReadSharedPreferences(false);
						String data = mapdata.get("data");
						JSONObject dataobj = new JSONObject(data);
						dataobj.put("userdata", info);
						Appdata.getInstance().WriteSharedPreferences(mapdata.get("user"), dataobj.toString());
					}else{
						// Any code other than 1 is shown to the user along with the code number.
						Toast ta = Toast.makeText(ModifyActivity.this, "亲，出了点小差错："+code, Toast.LENGTH_LONG);  
						ta.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("set_info error",result);
					// A response that is not valid JSON is logged and shown raw in a toast.
					Toast toast = Toast.makeText(ModifyActivity.this, result, Toast.LENGTH_LONG);
					toast.show();
				}finally{
					// Runs on every path, so the screen closes whether the save succeeded, failed
					// or could not be parsed.
					finish();
				}
			}
		}, url, params);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Both analytics services are paired with their pause calls in onPause.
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
