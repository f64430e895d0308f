/*
 * Lets the user write or edit a text submission for a duty and post it to the server. onCreate
 * reads the launching extras, where bModify chooses between creating a new join through
 * /api/join_duty and updating an existing one through /api/update_join_duty, and fills in the old
 * text when editing. The commit button runs doNext, which rejects blank text; sureCommit then asks
 * for confirmation before doCommit posts asynchronously. On success the result goes out by
 * broadcast for other screens, a new join is also logged in the local database, and the activity
 * closes. The on-screen back button and the hardware back key both go through sureExit instead of
 * closing directly.
 */
package com.dornevel.app.jz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.DatabaseUtil;
import com.dornevel.unity.jz.HttpUtilService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyJoinDuty extends DSActivity{
	private TextView m_TVTitle;
	private TextView m_ETContent;
	private TextView m_tvCommitType;
	private String m_title;
	/**
	 * Id of the existing join entry; it is set only in edit mode and is sent as "id" to the update
	 * endpoint.
	 */
	private String m_jid = "0";
	/**
	 * Id of the duty itself; it is sent as "to_id" on a new join and passed on to the detail
	 * screen.
	 */
	private String m_id = "0";
	private boolean m_bModify = false;
	/**
	 * Endpoint path picked in onCreate and later used by doCommit.
	 */
	private String m_url;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modifyjoinduty);
        m_TVTitle = (TextView)findViewById(R.id.app_title);
        m_ETContent = (TextView)findViewById(R.id.etContent);
        m_tvCommitType = (TextView)findViewById(R.id.tvCommitType);
        Button btnBefore = (Button)findViewById(R.id.btn_before);
        btnBefore.setVisibility(View.VISIBLE);
        
        Button btnNext = (Button)findViewById(R.id.btn_next);
        btnNext.setText(R.string.commit);
        btnNext.setVisibility(View.VISIBLE);
        
        TextView appTitle = (TextView)findViewById(R.id.app_title);
        appTitle.setText(R.string.commitduty);
        Intent intentFrom = getIntent();
        // The launching intent must carry extras, since bd is used without a null check; callers
        // supply bModify, title, id and commit_type, and also jid and content when editing.
        Bundle bd = intentFrom.getExtras();
        
        
        m_bModify = bd.getBoolean("bModify");
        // Edit mode pre-fills the previous text so the user changes it rather than retyping it.
        if(m_bModify){
        	m_jid = bd.getString("jid");
        	m_url = "/api/update_join_duty";
        	
        	m_tvCommitType.setText(bd.getString("commit_type"));
        	m_ETContent.setText(bd.getString("content"));
        }else{
        	m_url = "/api/join_duty";
        	m_tvCommitType.setText(bd.getString("commit_type"));
        }
        
        m_title = bd.getString("title");
        m_TVTitle.setText(m_title);
        m_id = bd.getString("id");
    }
    
	public void gotoDetail(View v){
		Intent intent = new Intent(this,DutyDetailActivity.class);
		intent.putExtra("id", m_id);
		startActivity(intent);
	}
	
    public void close(View v) {
        finish();
    } 
	/**
	 * The request parameters depend on m_bModify: an update sends only the join id and the new
	 * content, while a new join sends the duty id, the duty title as to_id and to_nick, and the
	 * content.
	 */
	private void doCommit(final String strDesc){
		ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...",  
                true, false);
         progressDialog.setCancelable(true); 
         progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      
          
         HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
         Map<String, String> params = new HashMap<String, String>();
         if(m_bModify){
        	 params.put("id", m_jid);
        	 params.put("content", strDesc);
         }else{
	         params.put("to_id", m_id);
	         params.put("to_nick", m_title);
	         params.put("content", strDesc);
         }
   		httpService.AsynPost(new HttpUtilService.CallbackListener() {
  	         @Override 
  	         public void callback(String result) {
  	        	// The dialog is dismissed before parsing, so it closes whether the reply succeeds,
  	        	// fails or cannot be parsed.
  	        	progressDialog.dismiss();
  	            try{
  	            	JSONObject  obj = new JSONObject(result);
			    	Log.i("join_duty",result);
  	            	int code = obj.getInt("code");
  	            	if((code==1)){
  	            		Toast.makeText(ModifyJoinDuty.this, "提交成功", Toast.LENGTH_LONG).show();
  	            		// For a new join, the reply's "data" is itself a JSON string; it is
  	            		// broadcast as is, and it is also parsed to read own_cash_count and the
  	            		// fields for the local log row. If any of those keys is missing, control
  	            		// jumps to the catch block after the success toast, so nothing is
  	            		// broadcast and the activity stays open.
  	            		if(m_bModify== false){
  	                		Intent itmodifyjoinsucceed = new Intent("com.dornevel.app.jz.joindutysucceed");
  	                		itmodifyjoinsucceed.putExtra("data", obj.getString("data"));
  	                		itmodifyjoinsucceed.putExtra("title", m_title);
  	                		JSONObject objJoinDuty;
			    				objJoinDuty = new JSONObject(obj.getString("data"));
  	                		itmodifyjoinsucceed.putExtra("cash_count", objJoinDuty.getString("own_cash_count"));
  	                		//insert
  	                		DatabaseUtil helpTemp = new DatabaseUtil(ModifyJoinDuty.this);
  		        	     	helpTemp.open();
  		        	     	helpTemp.createJoinDutyLog(Appdata.getInstance().getValueInt("id"), objJoinDuty.getInt("to_id"), objJoinDuty.getInt("id"),
  		        	     			objJoinDuty.getString("create_time"));
  		        	     	helpTemp.close();
  		        	     	sendBroadcast(itmodifyjoinsucceed);
  	            		}else{
  	            			// An update broadcasts the join id and the trimmed text so a listening
  	            			// screen can show the new content without reloading.
  	            			Intent itmodify = new Intent("com.dornevel.app.jz.modifyjoindutysucceed");
  	            			itmodify.putExtra("id", m_jid);
  	            			itmodify.putExtra("content", strDesc);
  	            			sendBroadcast(itmodify);
  	            		}
  	            		finish();
  	            	}else if(code==12){
  	            		Toast.makeText(ModifyJoinDuty.this, "您已提交，请到提交列表中进行修改！", Toast.LENGTH_LONG).show();
  	            	}else{
  	            		Toast ta = Toast.makeText(ModifyJoinDuty.this,"提交失败："+code,Toast.LENGTH_LONG);
					  ta.show();
  	            	}
  	            }catch(JSONException e){
  	            	e.printStackTrace();
  			        // Unparsable replies are shown raw in the toast.
  			        Toast toast = Toast.makeText(ModifyJoinDuty.this, result, Toast.LENGTH_LONG);
  			        toast.show();
  	            }
  	         } 
  		},m_url,params);
    	
		
	}
	
	public void doNext(View v){
		// Text is trimmed first, so input made only of whitespace counts as empty and is rejected
		// before any dialog appears.
		String strDesc = m_ETContent.getText().toString();
		strDesc = strDesc.trim();
		String strErrTip = null;
		if(strDesc == null || strDesc.length()==0){
			strErrTip = "请按照要求填写提交，谢谢！";
		}
		if(strErrTip!=null){
			Toast ta = Toast.makeText(ModifyJoinDuty.this,strErrTip,Toast.LENGTH_LONG);
			  ta.show();
			  return;
		}
		
		sureCommit(strDesc);
	}
	
	public void doBefore(View v){
		sureExit();
	}
	
    /**
     * The dialog shows the text to be sent; only the negative button (sureCommitNow) posts it,
     * while the positive one just closes the dialog.
     */
    private void sureCommit(final String strDesc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strDesc);
		builder.setTitle(R.string.sureCommitTitle);
		builder.setPositiveButton(R.string.sureCommitNext,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		builder.setNegativeButton(R.string.sureCommitNow,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doCommit(strDesc);
					}
				});
		builder.show();
    }
	
    
	
    /**
     * Confirmation before leaving; the positive button closes the activity, the negative one just
     * closes the dialog.
     */
    private void sureExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sureNotCommitTitle);
		builder.setPositiveButton(R.string.sureNotCommit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ModifyJoinDuty.this.finish();
					}
				});
		builder.setNegativeButton(R.string.sureCommit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
        // The back key is taken over so that it asks before discarding the text, and it is not
        // passed to super.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {    
        	sureExit();
        	result = false;
        }else
        {
        	result = super.onKeyDown(keyCode, event);
        }
        return result; 
	}
	
	/**
	 * Both analytics SDKs are told about each resume and pause so they can track time on this
	 * screen.
	 */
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
