/*
 * Lets a user sign in with QQ, bind an email, or share through QQ, picking the mode in onCreate
 * from the launching intent's extras. With no extras, the QQ login starts at once and its result
 * goes to the server at "/api/login_by_qq". A non-empty "share" extra starts the QQ login and then
 * posts a share with the given comment and summary. Any other extras show the email and volunteer
 * form, and the register button posts them to "/api/bind_mail" without a QQ login. UserUiListener
 * sends each completion to the server, and a broadcast links a successful QQ login to the share
 * step.
 */
package com.dornevel.app.jz;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.adapter.jz.VolunteerItemAdapter;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.QloginHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flags m_share and m_bindEmail are set once in onCreate, and the listeners read them later to
 * choose which request or share to send.
 */
public class QQRegisterActivity extends DSActivity {
	private Tencent mTencent;
	private EditText mETEmail;
	private AutoCompleteTextView mAutoETVol;
	private Button m_btn_go;
	private IUiListener m_loginListener;
	private String mUrl;
	/**
	 * Has the same value as PROGRESS, which is the id onCreateDialog handles.
	 */
	static final int TIME_DIALOG_ID = 0;
	private TextView mtvTips;
	private boolean m_bindEmail = false;
	private boolean m_share = false;
	private String m_comment;
	private String m_summary;
	private VolunteerItemAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qqregister);
		
		//初始化数据
		Button btnBefore = (Button)this.findViewById(R.id.btn_before);
		btnBefore.setVisibility(View.VISIBLE);
		TextView tbtitle = (TextView)this.findViewById(R.id.app_title);
		tbtitle.setText(R.string.bindEmail);
		mtvTips = (TextView) this.findViewById(R.id.tvTips);
		TextView tvShow = (TextView)this.findViewById(R.id.tvShow);
		//初始化邮箱
		mETEmail = (EditText) this.findViewById(R.id.editTextEmail);
		m_btn_go = (Button) this.findViewById(R.id.btn_register);
		
		//初始化志愿者
		mAutoETVol = (AutoCompleteTextView) this.findViewById(R.id.autoEditTextAmd);
		// Null extras mean the plain QQ login mode; the form mode is chosen only when extras exist
		// but hold no non-empty "share" value.
		Bundle data = this.getIntent().getExtras();
		//同时设置QQ登陆的回调接口
		m_loginListener = new UserUiListener();
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dornevel.app.jz.action.bindqqsucceed");
		// Registered here and unregistered in onDestroy, so it only hears the success broadcast
		// while this activity exists.
		this.registerReceiver(br, intentFilter);
		if (data != null){
			String strShare = data.getString("share");
			if(strShare != null && strShare.length() > 0){
				m_bindEmail = false;
				m_comment = data.getString("comment");
				m_summary = data.getString("summary");
				mtvTips.setText(R.string.wait);
				m_share = true;
				//隐藏邮箱界面
				mETEmail.setVisibility(View.GONE);
				tvShow.setVisibility(View.GONE);
				//设置初始的注册界面为选择QQ登陆
				doQQLogin();
			}
			else{
				m_share = false;
				m_bindEmail = true;
				// mUrl is left unset in the share branch because share completions never reach the
				// HTTP post.
				mUrl = "/api/bind_mail";
				m_btn_go.setVisibility(View.VISIBLE);
				initVolunteer();
			}
		}	
		else{
			// Prefills the stored email, though the field is hidden in this mode and the login
			// post sends QQ data instead.
			mETEmail.setText(Appdata.getInstance().getEmail());
			mUrl = "/api/login_by_qq";
			mtvTips.setText(R.string.wait);
			mETEmail.setVisibility(View.GONE);
			tvShow.setVisibility(View.GONE);
			//设置初始的注册界面为选择QQ登陆
			doQQLogin();
		}
	}
	
	
	/**
	 * 初始化志愿者数据显示
	 * 
	 */
	private void initVolunteer(){
		// The volunteer field stays hidden and adapter stays null when the list is missing or
		// empty, so the bind request then sends an empty invite_id.
		if(Appdata.getInstance().getVolunteerList()!= null && Appdata.getInstance().getVolunteerList().length() != 0){
			mAutoETVol.setVisibility(View.VISIBLE);
			adapter = new  VolunteerItemAdapter(this);
			mAutoETVol.setAdapter(adapter);
			mAutoETVol.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// When focus leaves without a picked suggestion, the adapter's last match
					// replaces the typed text, so a partial name becomes a full one.
					if (!hasFocus){
						if(!adapter.isSelect() && adapter.getLastMatch() != null){
							mAutoETVol.setText(adapter.getLastMatch());
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(br);
	}
	
	private BroadcastReceiver br = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sent by the login-mode success path, this starts the QQ share, and BaseApiListener
			// then closes the activity.
			if (intent.getAction().equals("com.dornevel.app.jz.action.bindqqsucceed")) {        
				QloginHelper.addShare(mTencent, QQRegisterActivity.this, new BaseApiListener());
	            }  
	        }  
	 };
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// PROGRESS is 0; any other id returns null, which means no dialog is created.
		case PROGRESS: // we set this to 0
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage("请求中,请稍等...");
			break;
		default:
			break;
		}
		return dialog;
	}
	
	public static final int PROGRESS = 0;
	
	public void doBefore(View v){
		this.finish();
	}
	
	public void login(View v){
		bindQQ();
	}
	
	/**
	 * Reached from the register button. The email must pass Helper.isEmail first. In bind mode the
	 * listener's onComplete is called with null, which skips the QQ login, so doComplete must not
	 * read values on that path.
	 */
	public void bindQQ(){
		String strEmail = mETEmail.getText().toString().trim();
		String strErrTip = null;
	    if (!Helper.isEmail(strEmail))
	        strErrTip = "邮箱格式不正确";
	    if (strErrTip != null) {
            Toast ta = Toast.makeText(this, strErrTip, Toast.LENGTH_LONG);
            ta.show();
        } 
	    else if(m_bindEmail){
	    	m_loginListener.onComplete(null);
	    }
	    else{
	    	doQQLogin();
	    }
	}
	
	public void doQQLogin(){
		// The scope string asks for the basic user-info permissions and add_share, which the share
		// step needs.
		mTencent.login(this, "get_simple_userinfo,get_user_info,add_share",m_loginListener);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwards the login screen's result to the Tencent SDK, which then calls m_loginListener;
        // without this the login callback never fires.
        mTencent.onActivityResult(requestCode, resultCode, data);
	}
	
    void showResult(String base, String msg) {
        Log.i(base, msg);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Error and cancel both show a toast and close the activity; subclasses override doComplete to
     * handle success.
     */
    private class BaseUiListener implements IUiListener {
        
    	@Override
        public void onComplete(JSONObject response) {
            doComplete(response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(QQRegisterActivity.this, "code:" + e.errorCode + ", msg:"
            			+ e.errorMessage + ", detail:" + e.errorDetail, Toast.LENGTH_LONG).show();
            QQRegisterActivity.this.finish();
        }

        @Override
        public void onCancel() {
        	Toast.makeText(QQRegisterActivity.this, "cancel", Toast.LENGTH_LONG).show();
        	QQRegisterActivity.this.finish();
        }
    }

    private class UserUiListener extends BaseUiListener {

    	@Override
        protected void doComplete(JSONObject values) {
    		// In share mode the login result itself is not used; only the authorized mTencent
    		// session is needed to post the share.
    		if(m_share){
    			QloginHelper.addshare_normal(mTencent, QQRegisterActivity.this, new BaseApiListener(), m_comment, m_summary);
    		}
    		else{
    			// Cancelable is set to true after show(), so the user can dismiss this spinner
    			// before the callback.
    			final ProgressDialog progressDialog = ProgressDialog.show(QQRegisterActivity.this, null, "亲，正在对接到网站...", true, false);
    			progressDialog.setCancelable(true); 
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
    			Map<String,String> params = new HashMap<String,String>();
    			String strEmail = QQRegisterActivity.this.mETEmail.getText().toString();
    			if(m_bindEmail){
    				String strVolunteer = "";
    				if(adapter != null){
    					// A typed name with no matching volunteer maps to "-1", which tells it
    					// apart from the empty value sent when no volunteer list exists.
    					strVolunteer = adapter.getVolunteerId(QQRegisterActivity.this.mAutoETVol.getText().toString().trim());
    					if(strVolunteer == null)
    						strVolunteer = "-1";
    				}
    				params.put("invite_id", strVolunteer);
    				params.put("email", strEmail);
    			}
    			else{
    				// The login post sends the raw QQ response together with the openid and access
    				// token that the SDK holds after login.
    				params.put("qdata", values.toString());
    				params.put("open_id", mTencent.getOpenId());
    				params.put("access_token", mTencent.getAccessToken());
    			}
    			httpService.AsynPost(new HttpUtilService.CallbackListener() {
    				@Override
    					public void callback(String result) {
    						// Runs when the post completes; the result is expected to be JSON with
    						// an integer "code", where 1 means success.
    						progressDialog.dismiss();
    						try{
    							JSONObject obj = new JSONObject(result);
    							int code = obj.getInt("code");
    							if(code == 1){
    								// This check is always true here because share mode never
    								// reaches the post, so code 1 always stores the user's data.
    								if(!m_share){
    									// Stores the full response under the user's email, then
    									// keeps the new token and user data in Appdata for later
    									// requests.
    									Appdata.getInstance().WriteSharedPreferences((obj.getJSONObject("userdata").getString("email")), result);
         								Appdata.getInstance().setToken(obj.getString("token"));
         								Appdata.getInstance().setUserData(obj.getJSONObject("userdata"));
         								Helper.HideIME(getWindow(), QQRegisterActivity.this);
         								if(m_bindEmail){
         									Intent modifyInfo = new Intent(QQRegisterActivity.this, ModifyInfoActivity.class);
         									startActivity(modifyInfo);
         								}
         								else{
         									// Login mode hands off to br, which starts the QQ
         									// share; bind mode opens ModifyInfoActivity instead.
         									Intent intent = new Intent("com.dornevel.app.jz.action.bindqqsucceed");  
         									QQRegisterActivity.this.sendBroadcast(intent); 
         								}
    								}
    								Toast.makeText(QQRegisterActivity.this, "更多功能即将开放，敬请期待，感谢您的支持！", Toast.LENGTH_LONG).show();
    								QQRegisterActivity.this.finish();
            						}
            						else if(code == 8){
            							mtvTips.setText("邮箱已经存在，请使用其他邮箱注册，谢谢！");
            							Toast.makeText(QQRegisterActivity.this, "邮箱已经存在，请使用其他邮箱注册，谢谢！", Toast.LENGTH_LONG).show();
            						}
                        			else{
                        				// Other codes are turned into text by Helper.getError and
                        				// shown both in the tips view and as a toast.
                        				mtvTips.setText(Helper.getError(QQRegisterActivity.this, code));
                        				Toast ta = Toast.makeText(QQRegisterActivity.this, Helper.getError(QQRegisterActivity.this, code), Toast.LENGTH_LONG);
                        				ta.show();
                        			}
                    			}catch(JSONException e){
                    				e.printStackTrace();
                    				// A response that is not valid JSON is shown to the user as it
                    				// is.
                    				Toast toast = Toast.makeText(QQRegisterActivity.this, result, Toast.LENGTH_LONG);
            						toast.show();
                    			}
                    		}
                    	}, mUrl, params);
    		}
    	}
    }
    
    /**
     * Receives results of the QQ share calls. Success shows a message and closes the activity, and
     * some error types are only logged and shown.
     */
    private class BaseApiListener implements IRequestListener{

        @Override
        public void onComplete(JSONObject response, Object state) {
            doComplete(response, state);
        }

        protected void doComplete(JSONObject response, Object state) {
            // showResult logs under the given tag and also shows the response text as a toast.
            showResult("doComplete BaseApiListener", response.toString());
            Toast.makeText(getBaseContext(), "分享成功！", Toast.LENGTH_LONG).show();
            QQRegisterActivity.this.finish();
        }

 
		@Override
		public void onIOException(IOException e, Object state) {
			showResult("IRequestListener.onIOException:", e.toString());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			showResult("IRequestListener.onJSONException:",e.getMessage());
		}

		/**
		 * Connect timeouts, socket timeouts, no network, HTTP status errors and unknown errors are
		 * ignored, so the activity stays open after them.
		 */
		@Override
		public void onConnectTimeoutException(ConnectTimeoutException arg0,
				Object arg1) {
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException arg0,
				Object arg1) {
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e,
				Object state) {
			
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			
		}
    }
    
    @Override
    public void onResume(){
		super.onResume();
		// Both analytics SDKs need the resume and pause calls in pairs to measure time on this
		// screen.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
}
