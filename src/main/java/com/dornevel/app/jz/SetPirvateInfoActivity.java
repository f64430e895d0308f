/*
 * Shows and saves the user's real name, uid and phone. The fields are prefilled from values held
 * in the Appdata singleton, and a stored "null" is shown as an empty field. Tapping the header's
 * next button, relabelled as save, calls doNext. doNext requires a real name and a phone, then
 * posts all three trimmed values asynchronously with the current token to
 * "/api/set_user_private_info". A reply with code 1 closes the screen without touching Appdata.
 * Other codes and unparsable replies are reported in toasts.
 */
package com.dornevel.app.jz;

import android.app.ProgressDialog;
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

public class SetPirvateInfoActivity extends DSActivity {

	private EditText m_etRealName;
	private EditText m_etUid;
	private EditText m_etPhone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
			
		setContentView(R.layout.setprivateinfo);

		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		
		// The shared header's next button is reused as the save action, so its click goes to
		// doNext.
		Button btnSave = (Button) findViewById(R.id.btn_next);
		btnSave.setBackgroundResource(R.drawable.bt);
		btnSave.setVisibility(View.VISIBLE);
		btnSave.setText(R.string.save);

		TextView appTitle = (TextView) this.findViewById(R.id.app_title);
		appTitle.setText(R.string.setprivateinof);
		
		m_etRealName = (EditText)findViewById(R.id.etrealname);
		m_etUid = (EditText)findViewById(R.id.etuid);
		m_etPhone = (EditText)findViewById(R.id.etphone);
		
		String strRealName = Appdata.getInstance().getValue("real_name");
		String strUid = Appdata.getInstance().getValue("uid");
		String strPhone = Appdata.getInstance().getValue("phone");
		// A value stored as the literal text "null" is shown as an empty field rather than the
		// word null.
		m_etRealName.setText(strRealName.equals("null")? "" : strRealName);
		m_etUid.setText(strUid.equals("null")? "" : strUid);
		m_etPhone.setText(strPhone.equals("null")? "" : strPhone);
		
		// This hint appears each time the screen is created, before the user edits anything.
		Toast.makeText(getBaseContext(),  R.string.applycashTips, Toast.LENGTH_LONG).show();
	}

	public void doBefore(View v)
	{
		Helper.HideIME(getWindow(), this);
		this.finish();
	}
	
	public void doNext(View v)
	{
		Helper.HideIME(getWindow(), this);
		
		final String real_name = m_etRealName.getText().toString().trim();
		final String uid = m_etUid.getText().toString().trim();
		final String phone = m_etPhone.getText().toString().trim();
		
		// Only the real name and phone are required. An empty uid still passes and is sent as "".
		if (real_name.length() == 0 || phone.length() == 0)
		{
			Toast ta = Toast.makeText(this, "请认真填写信息，审核通过后将不能修改", Toast.LENGTH_LONG);
			ta.show();
			return;
		}
		
		final ProgressDialog progressDialog = ProgressDialog.show(SetPirvateInfoActivity.this, null, "亲，稍等片刻哦...", true, false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Calling setCancelable(true) overrides the non-cancelable flag passed to show, so the
		// back key can close the dialog.
		progressDialog.setCancelable(true);
		
		HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());

		Map<String,String> params=new HashMap<String,String>();
		params.put("real_name",real_name);
		params.put("uid",uid);
		params.put("phone",phone);
		
		httpService.AsynPost(new HttpUtilService.CallbackListener() {
			@Override
			public void callback(String result) {
				// Dismissing first closes the dialog on both the success path and the error paths.
				progressDialog.dismiss();

				try {
					JSONObject obj = new JSONObject(result);
					int code  = obj.getInt("code");
					// Success only closes the screen. The new values are not written into Appdata
					// here.
					if(code == 1) // OK
					{
						Toast.makeText(SetPirvateInfoActivity.this, "修改成功", Toast.LENGTH_LONG).show();						
						SetPirvateInfoActivity.this.finish();
					}
					else
					{
						Toast ta = Toast.makeText(SetPirvateInfoActivity.this, "亲，出了点小差错：" + code, Toast.LENGTH_LONG);
						ta.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not JSON, or that lacks "code", is logged raw under this tag
					// and shown as the toast text.
					Log.i("set_info error", result);
					Toast toast = Toast.makeText(SetPirvateInfoActivity.this,result, Toast.LENGTH_LONG);	
					toast.show();		
				}
			}
		}, "/api/set_user_private_info", params);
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
