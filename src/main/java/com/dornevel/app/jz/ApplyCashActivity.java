/*
 * Collects a cash withdrawal request and posts it to /api/own_cash. Two radio groups pick the
 * payout type and the amount. Their listeners keep m_type and m_count as the chosen resource
 * labels, and the type listener also refills the account box with the saved phone or uid from
 * Appdata. doNext joins the two labels into the request content, sends the typed account and an
 * amount cut from the label, then shows a toast for the result code and closes on success. When
 * Appdata reports no verification, onCreate also opens SetPirvateInfoActivity over this screen.
 */
package com.dornevel.app.jz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyCashActivity extends DSActivity {

	private EditText m_etContent;
	private RadioGroup m_radioTypeGroup, m_radioMoneyGroup;
	private TextView m_tvjzmoney, m_tvrmbmoney;
	
	/**
	 * These hold localized label strings, not radio ids; the defaults set in onCreate stay in
	 * effect until a listener fires.
	 */
	private String m_type=null, m_count=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.applycash);

		Button btnBefore = (Button) findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);

		TextView txtTitle = (TextView) findViewById(R.id.app_title);
		txtTitle.setText(R.string.apply);

		m_etContent = (EditText) findViewById(R.id.etContent);

		m_radioTypeGroup = (RadioGroup) findViewById(R.id.radioTypeGroup);
		
		m_radioMoneyGroup = (RadioGroup) findViewById(R.id.radioMoneyGroup);
		
		m_tvjzmoney = (TextView) findViewById(R.id.tvjzmoney);
		
		m_tvrmbmoney = (TextView) findViewById(R.id.tvrmbmoney);

		// Caps the account field with the input filter built from Constant.MAX_APPLY_CASH.
		m_etContent.setFilters(Helper.getInputFilter(Constant.MAX_APPLY_CASH));

		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setBackgroundResource(R.drawable.bt);
		btnNext.setText(R.string.commit);
		btnNext.setVisibility(View.VISIBLE);
		btnNext.setPadding(10, 0, 10, 0);
		
		m_type=getString(R.string.cashphone);
		m_count=getString(R.string.pay10);

		m_etContent.setText(Appdata.getInstance().getValue("phone"));
		initData();
		
		// The verification screen is started after this screen is fully set up, so closing it
		// returns here.
		if(!Appdata.getInstance().hasVerify()) {
			Intent it = new Intent(this, SetPirvateInfoActivity.class);
			startActivity(it);
		}
	}
	
	private void initData() {
		m_radioTypeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switch (checkedId) {
						case R.id.btnphone:
							m_etContent.setText(Appdata.getInstance().getValue("phone"));
							m_type=getString(R.string.cashphone);
							break;
						case R.id.btnalipay:
							m_etContent.setText(Appdata.getInstance().getValue("uid"));
							m_type=getString(R.string.cashalipay);
							break;
						default:
							break;
						}
					}
				});
		
		m_radioMoneyGroup
			.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
	
				switch (checkedId) {
				case R.id.btn10:
					m_count=getString(R.string.pay10);
					break;
				case R.id.btn30:
					m_count=getString(R.string.pay30);
					break;
				case R.id.btn50:
					m_count=getString(R.string.pay50);
					break;
				default:
					break;
				}
			}
		});
		
		m_tvjzmoney.setText(Appdata.getInstance().getValue("money_count"));
		
		// The balance is divided by 10000 for the yuan figure, so 25000 shows as "2.5元"; 0 is
		// passed to Helper.getInt as the default.
		int money_count=Helper.getInt(Appdata.getInstance().getValue("money_count"), 0);
		m_tvrmbmoney.setText(Double.toString(money_count/10000d)+"元");
		
	}

	public void doBefore(View v) {
		Helper.HideIME(getWindow(), getBaseContext());
		finish();
	}

	public void doNext(View v) {

		Helper.HideIME(getWindow(), this);
		
		// The dialog stays up until the request callback closes it.
		LoadingDialog.showDialog(getApplicationContext());

		HttpUtilService httpService = new HttpUtilService(Appdata
				.getInstance().getToken());
		Map<String, String> params = new HashMap<String, String>();

		// The request content is the type label joined with the amount label; the account typed in
		// the box is where the money goes.
		params.put("content", m_type+m_count);
		params.put("account", m_etContent.getText().toString());
		
		Log.i("apply content", m_type+m_count);
		Log.i("count_apply", m_count.substring(0, 2));

		// count_apply is the first two characters of the amount label, so a label starting with
		// "30" sends "30"; a label shorter than two characters would throw here.
		params.put("count_apply", m_count.substring(0, 2));

		httpService.AsynPost(new HttpUtilService.CallbackListener() {

			@Override
			public void callback(String result) {

				// The dialog is closed before parsing, so it goes away on every outcome, including
				// a reply that is not JSON.
				LoadingDialog.closeDialog(getApplicationContext());

				try {
					JSONObject obj = new JSONObject(result);

					int code = obj.getInt("code");
					// Code 1 confirms the request and closes the screen. Code 13 reports an
					// insufficient balance, 14 reports that an earlier request is still awaiting
					// review, and any other code is shown as a number.
					if (code == 1) {

						Toast ta = Toast
								.makeText(
										ApplyCashActivity.this,
										"提现申请已经提交，我们将在3个工作日内完成审核付款！",
										Toast.LENGTH_LONG);
						ta.show();

						finish();

					} else {
						if(code==13) {
							Toast.makeText(
									ApplyCashActivity.this, "亲，您的余额不足提现",
									Toast.LENGTH_LONG).show();
						} else if(code==14) {
							Toast.makeText(
									ApplyCashActivity.this, "亲，您上次申请未审核，需要审核过后才能再申请哦！",
									Toast.LENGTH_LONG).show();
						} else {
						Toast ta = Toast.makeText(ApplyCashActivity.this,
								"亲，出了点小差错：" + code, Toast.LENGTH_LONG);
						ta.show();
						}
					}

				} catch (JSONException e) {

					e.printStackTrace();

					// A reply that is not JSON is shown as raw text.
					Toast toast = Toast.makeText(ApplyCashActivity.this,
							result, Toast.LENGTH_LONG);
					toast.show();
				}

			}

		}, "/api/own_cash", params);
	}

}
