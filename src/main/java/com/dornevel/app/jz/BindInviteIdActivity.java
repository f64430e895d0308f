/*
 * Lets the user bind the ID of the person who invited them, once. onCreate reads the stored
 * "invite_id"; if it differs from Constant.DEF_INVITEID, the bound ID is shown and the input field
 * and bind button are hidden. bind checks the typed number and posts it to "/api/bind_invite_id".
 * On code 1 it stores the number as "invite_id" and finishes, so the next visit opens in the
 * already-bound state. Analytics sessions are reported to both StatService and MobclickAgent on
 * resume and pause.
 */
package com.dornevel.app.jz;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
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

public class BindInviteIdActivity extends DSActivity {

	private TextView m_tvMyBind;
	private EditText m_etContent;
	private Button m_btnBind;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去顶去标题
		this.setContentView(R.layout.bindinviteid);

		Button btnBack = (Button) findViewById(R.id.btn_before);
		btnBack.setVisibility(View.VISIBLE);

		TextView tvTitle = (TextView) this.findViewById(R.id.app_title);
		tvTitle.setText(R.string.bindInviteID);
		
		m_etContent = (EditText) this.findViewById(R.id.etContent);
		// Numeric input type limits the soft keyboard to digits, matching the numeric user IDs
		// compared against in bind.
		m_etContent.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		m_tvMyBind = (TextView) this.findViewById(R.id.tvMyBind);
		m_btnBind = (Button) this.findViewById(R.id.btnBind);
		
		String invite_id = Appdata.getInstance().getValue("invite_id");
		// Any stored value other than the default constant counts as already bound; then only the
		// text remains visible and bind cannot be triggered from this screen.
		if (!invite_id.equals(Constant.DEF_INVITEID)) {
			m_tvMyBind.setText(getString(R.string.hasBindid)
					+ invite_id);
			m_etContent.setVisibility(View.GONE);
			m_btnBind.setVisibility(View.GONE);
		}

		
	}

	public void doBefore(View v) {

		Helper.HideIME(this.getWindow(), this);
		this.finish();
	}
	public void bind(View v) {
		Helper.HideIME(this.getWindow(), this);
		// The text is trimmed and passed through Helper.SmartText with a limit argument of 15
		// before either check below uses it.
		final String content = Helper.SmartText(m_etContent.getText().toString().trim(), 15, false);
		if (content.length() == 0) {
			Toast ta = Toast.makeText(this, "邀请者ID不能为空", Toast.LENGTH_LONG);
			ta.show();
		} else if (content.equals( Appdata.getInstance().getValue("id"))) {
			Toast.makeText(this, "邀请者ID不能为自己", Toast.LENGTH_LONG).show();
		} else {
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
			// show() is called with cancelable false, but this makes the dialog cancelable
			// afterwards, so back can dismiss it while the request keeps running; the callback
			// still calls dismiss.
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken()); // 创建Task
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", content);
			httpService.AsynPost(new HttpUtilService.CallbackListener() {
				@Override
				public void callback(String result) {
					progressDialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						// Code 1 means bound, 17 means the given user does not exist; any other
						// code is shown to the user as a number.
						int code = obj.getInt("code");
						if (code == 1) {
							Toast ta = Toast.makeText(BindInviteIdActivity.this, "绑定成功", Toast.LENGTH_LONG);
							ta.show();
							// Saving the number locally is what makes onCreate hide the bind
							// controls on the next visit.
							Appdata.getInstance().setValue("invite_id",content);
							BindInviteIdActivity.this.finish();
						} else if (code == 17) {
							Toast.makeText(BindInviteIdActivity.this, "对不起，该用户不存在！", Toast.LENGTH_LONG).show();
						} else {
							Toast ta = Toast.makeText(BindInviteIdActivity.this, "亲，出了点小差错：" + code,
									Toast.LENGTH_LONG);
							ta.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast toast = Toast.makeText(BindInviteIdActivity.this, result, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}, "/api/bind_invite_id", params);
		}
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
