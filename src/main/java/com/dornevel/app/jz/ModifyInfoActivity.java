/*
 * Shows and edits the signed-in user's profile on two list views whose rows are built from values
 * cached in Appdata. Tapping an editable row opens ModifyActivity for a result, and every result
 * passes through onActivityResult, which rebuilds both adapters so new values appear. The sex row
 * shows a radio group whose changes post the new value to the server and, on success, rewrite the
 * locally stored user data. The avatar path runs camera or gallery, then crop, then saveAvatar,
 * which writes a JPEG and uploads it on a worker thread. That thread shows and hides the shared
 * progress dialog only through handler messages.
 */
package com.dornevel.app.jz;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.ctl.jz.DSListView;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyInfoActivity extends DSActivity implements RadioGroup.OnCheckedChangeListener{   
    private DSListView m_listViewEdit;
	private DSListView m_listViewBase;
	private boolean sex;
	/**
	 * Request codes let onActivityResult tell which started activity is returning: 0 camera, 1
	 * gallery pick, 2 crop, 3 any text-field edit.
	 */
	private static int request_camera = 0,request_local = 1,request_zoom = 2,request_normal = 3;
    
	ProgressDialog progressDialog; 
	/**
	 * Message codes for the handler below; the upload thread sends them because dialogs may only
	 * be touched on the UI thread.
	 */
	private static final int MSG_SHOW_PROGRESSDIALOG = 0;  
    private static final int MSG_DISMISS_PROGRESSDIALOG = MSG_SHOW_PROGRESSDIALOG + 1;  
    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * runs handleMessage on the main looper.
     */
    Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            switch(msg.what) {  
            case MSG_SHOW_PROGRESSDIALOG:  
                // show() already displays an indeterminate, non-cancelable dialog; the next lines
                // switch it to a spinner and make it cancelable, and the extra show() does no
                // harm.
                progressDialog = ProgressDialog.show(ModifyInfoActivity.this, null, "亲，稍等片刻哦...", true, false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();  
                break;  
            case MSG_DISMISS_PROGRESSDIALOG:  
                // Dismisses the dialog made by the latest show message; the queue is handled in
                // order, so a show sent earlier from the same thread is handled first.
                progressDialog.dismiss(); 
              break;  
           
            }  
        }  
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题 
        setContentView(R.layout.modify_info);
        ((Button) findViewById( R.id.btn_before)).setVisibility(View.VISIBLE);
        ((TextView) findViewById( R.id.app_title)).setText(R.string.myInfo);
        init();
         
    }  
    
    private void init() {  
    	m_listViewEdit = (DSListView)findViewById(R.id.listViewEdit);
    	// A null anchor string makes every row render as plain text.
    	m_listViewEdit.setAdapter(new NormalItemAdapter(this, getListEditData(),null));
        m_listViewEdit.setOnItemClickListener(m_itemListEditListener);
        
        m_listViewBase = (DSListView)findViewById(R.id.listViewBase);
        // Each character of "012" picks how that row renders in getView: position 0 real name as
        // plain text, 1 the sex radio group, 2 the password row with a lock icon.
        m_listViewBase.setAdapter(new NormalItemAdapter(this, getListBaseData(),"012"));
        m_listViewBase.setOnItemClickListener(m_itemListBaseListener);
       
        // Heights are set only after both adapters are attached, because the measuring method
        // reads the adapter back from the list.
        setListViewHeightBasedOnChildren(m_listViewEdit);
        setListViewHeightBasedOnChildren(m_listViewBase);
    } 
    
    /**
     * Sums the natural height of every row plus the dividers between them and sets that as the
     * list's height, so the list shows all rows at once. Example: three rows of 60 px with a 1 px
     * divider give 180 + 1 × 2 = 182 px.
     */
    public void setListViewHeightBasedOnChildren(DSListView listView) {   
        //获取ListView对应的Adapter   
    	NormalItemAdapter listAdapter = (NormalItemAdapter) listView.getAdapter();   
        if (listAdapter == null) {   
            return;   
        }   
   
        int totalHeight = 0;   
        for (int i = 0; i < listAdapter.getCount(); i++) {  
            //listAdapter.getCount()返回数据项的数目   
            @SuppressWarnings("deprecation")
			View listItem = listAdapter.getView(i, null, listView);  
            //计算子项View 的宽高   
            if(listItem != null)  {
            	// measure(0, 0) passes an UNSPECIFIED spec of size 0 in both directions, so each
            	// row reports the height it wants.
            	listItem.measure(0, 0);    
            	//统计所有子项的总高度   
                totalHeight += listItem.getMeasuredHeight();
            }
            else
            {
            	Toast ta = Toast.makeText(ModifyInfoActivity.this, "亲，出了点小差错：", Toast.LENGTH_LONG);
   			 	ta.show();            
            }
        }  
   
        ViewGroup.LayoutParams params = listView.getLayoutParams();      
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));    
        // Assumes the list's layout params extend MarginLayoutParams; any other type makes this
        // cast throw ClassCastException.
        ViewGroup.MarginLayoutParams mlp =(ViewGroup.MarginLayoutParams)params;
        mlp.setMargins(10, 10, 10, 10);//括号中参数分别为左、上、右、下   
        //params.height最后得到整个ListView完整显示需要的高度   
        listView.setLayoutParams(params);  
    }  
    
    
    /**
     * The row order here must match the "012" codes and the ids handled in m_itemListBaseListener.
     * The sex row holds only a label because getView hides the text and shows radio buttons
     * instead.
     */
    private List<String> getListBaseData() {  
        List<String> data = new ArrayList<String>();  
        data.add(getString(R.string.real_name)  
                + "  "
                + Appdata.getInstance().getValue("real_name"));
        data.add(getString(R.string.sex) + " ");
        data.add(getString(R.string.modifyPsw));
        return data;  
    } 
    
    /**
     * Row order 0 school, 1 major, 2 phone, 3 signature must match the cases in
     * m_itemListEditListener.
     */
    private List<String> getListEditData() {  
        List<String> data = new ArrayList<String>();  
        data.add(getString(R.string.school)  
                + "  "
                + Appdata.getInstance().getValue("school"));  
        data.add(getString(R.string.major)   
                + "  " 
                + Appdata.getInstance().getValue("major"));  
        data.add(getString(R.string.phone)  
                + "  " 
                + Appdata.getInstance().getValue("phone"));   
        data.add(getString(R.string.signature)   
                + " " 
                + Appdata.getInstance().getValue("signature"));  
       
        return data;  
    } 
    
    private AdapterView.OnItemClickListener m_itemListBaseListener = new AdapterView.OnItemClickListener() {  
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Intent intentModify;
            // The id equals the position because getItemId returns the position. Row 1 (sex) has
            // no case, since it is changed through the radio group.
            switch((int)id) {
            case 0:
            	intentModify = new Intent(ModifyInfoActivity.this,ModifyActivity.class);
            	intentModify.putExtra("title", getString(R.string.real_name));
            	// The returning result reaches onActivityResult. request_normal matches none of
            	// its branches, so only the list refresh at its end runs.
            	startActivityForResult(intentModify, request_normal); 
                
            	break;
            case 2:
            	Intent itSetPsw = new Intent(ModifyInfoActivity.this,SetPasswordActivity.class);
            	// Started without a result because a password change alters no displayed row.
            	startActivity(itSetPsw);
            	break;
            }
        }  
    };
    private AdapterView.OnItemClickListener m_itemListEditListener = new AdapterView.OnItemClickListener() {  
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Intent intentModify;
            switch((int)id) {
            case 0:
            	intentModify = new Intent(ModifyInfoActivity.this,ModifyActivity.class);
            	intentModify.putExtra("title", getString(R.string.school));
            	startActivityForResult(intentModify, request_normal); 
                
            	break;
            case 1:
            	intentModify = new Intent(ModifyInfoActivity.this,ModifyActivity.class);
            	intentModify.putExtra("title", getString(R.string.major));
            	startActivityForResult(intentModify, request_normal); 
                break;
            case 2:
                intentModify = new Intent(ModifyInfoActivity.this,ModifyActivity.class);
            	intentModify.putExtra("title", getString(R.string.phone));
            	startActivityForResult(intentModify, request_normal); 
            	break;
            case 3:
                intentModify = new Intent(ModifyInfoActivity.this,ModifyActivity.class);
            	intentModify.putExtra("title", getString(R.string.signature));
            	startActivityForResult(intentModify, request_normal); 
            	break;
            }
        }  
    };
     
    public void doBefore(View  v) {
		// Hides the soft keyboard before closing so it does not stay up over the previous screen.
		Helper.HideIME(getWindow(),this);
		finish();
		};
	
	
	/**
	 * Builds a three-button dialog for choosing a new avatar; each button dismisses the dialog
	 * after starting its action.
	 */
	public void popAvatarMenu(){
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.avatar_menu, null);
		Button btn_camera=(Button)view.findViewById(R.id.btn_camera); //拍照
		Button btn_local=(Button)view.findViewById(R.id.btn_local_pic); //从相册中选择
		Button btn_cancel=(Button)view.findViewById(R.id.btn_cancel); //取消
		
		final Dialog avatarMenu=new Dialog(this,R.style.yghDialogTheme);
		avatarMenu.setContentView(view);
		btn_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The camera writes its full-size photo to "<id>.jpg" at the external storage
                // root; onActivityResult rebuilds this same path to find the photo, so the two
                // must stay identical.
                String FileName = "/"+Appdata.getInstance().getValue("id")+".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),FileName)));  
                startActivityForResult(intent, request_camera);  
                avatarMenu.dismiss();
			}
		});
		btn_local.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // ACTION_PICK on the image store returns the chosen picture's content Uri in the
	            // result's data.
	            Intent intent = new Intent(Intent.ACTION_PICK, null);  
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
                startActivityForResult(intent, request_local);  
                avatarMenu.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                avatarMenu.dismiss();
			}
		});
		avatarMenu.show();
	}
	
	/**
	 * Drives the avatar chain: camera or gallery results go to startPhotoZoom, whose crop result
	 * (request_zoom) is saved and uploaded. Every other or cancelled result only falls through to
	 * the list refresh.
	 */
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        if(requestCode == request_camera && resultCode == RESULT_OK) {
        	String FileName = "/"+Appdata.getInstance().getValue("id")+".jpg";
        	File picture = new File(Environment.getExternalStorageDirectory()+ FileName);             
            startPhotoZoom(Uri.fromFile(picture));
                
        } else if(requestCode == request_local && resultCode == RESULT_OK) {
        	startPhotoZoom(data.getData());
         
        } else if(requestCode == request_zoom && resultCode == RESULT_OK) {  
            Bundle extras = data.getExtras();  
            if (extras != null) {  
                // The 200×200 cropped bitmap comes back in the extras under "data" because
                // startPhotoZoom sets return-data.
                Bitmap photo = extras.getParcelable("data");
                // Saved as "<id>.jpg" in the avatar folder, the same path that loadAvatar builds
                // when it reads the avatar back.
                String FileName = Appdata.getInstance().getValue("id")+".jpg";
                try {  
                	saveAvatar(photo, FileName);  
                } catch (IOException e) {  
                    e.printStackTrace();  
                    Toast.makeText(this, "亲，头像保存失败了", Toast.LENGTH_LONG).show();
                }  
               
            }
        }
        // New adapters reread the current Appdata values, so a value changed by ModifyActivity or
        // the sex update shows up; this runs after every result, including cancelled ones.
        m_listViewBase.setAdapter(new NormalItemAdapter(ModifyInfoActivity.this, getListBaseData(),"012"));
        m_listViewEdit.setAdapter(new NormalItemAdapter(ModifyInfoActivity.this, getListEditData(),null));
        m_listViewBase.postInvalidate();
        m_listViewEdit.postInvalidate();
    } 
	
	/**
	 * Asks a crop activity for a square 1:1 selection scaled to 200×200 pixels. With return-data
	 * set, the result carries the bitmap itself rather than writing it to a file.
	 */
	public void startPhotoZoom(Uri uri) {  
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        intent.putExtra("outputX", 200);  
        intent.putExtra("outputY", 200);  
        intent.putExtra("return-data", true);  
        startActivityForResult(intent, request_zoom);  
    }  

	/**
	 * Encodes the bitmap as JPEG at full quality into memory. Closing a ByteArrayOutputStream has
	 * no effect, so toByteArray still returns every byte.
	 */
	public byte[] getBitmapByte(Bitmap bitmap){   
    	ByteArrayOutputStream out = new ByteArrayOutputStream();  
    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    	try {  
    		out.flush();  
            out.close();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    	return out.toByteArray();  
    }
	
	/**
	 * Writes the bitmap as a full-quality JPEG into the avatar folder, creating the folder first
	 * if needed. It then marks the result for the caller and uploads the file on a new thread,
	 * since network calls are not allowed on the main thread.
	 */
	public void saveAvatar(Bitmap bm,String fileName) throws IOException {  
        File dirFile = new File(Constant.APP_AVATAR_FOLDER);  //判断文件目录是否存在   
        if(!dirFile.exists()){   
            dirFile.mkdirs();   
        }  
        
        // Declared final so the anonymous Runnable below can capture it.
        final File myCaptureFile = new File(Constant.APP_AVATAR_FOLDER + fileName);   
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));   
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);   
        bos.flush();   
        bos.close();
        // Gives the finishing activity the result code SettingActivity.result_avatar, so the
        // screen that started this one can tell the avatar was replaced.
        setResult(SettingActivity.result_avatar);
        new Thread(new Runnable() {   
            public void run() {
                try {
					uploadAvatar(myCaptureFile);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// A failed upload skips the dismiss at the end of uploadAvatar, so the dialog
					// is dismissed here instead.
					handler.sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
				}  
            }   
        }).start();  
    }
	
	/**
	 * Runs on the worker thread from saveAvatar. It posts a multipart form of token, a from_phone
	 * flag of "1" and the JPEG file, then parses the JSON reply. Reply codes are only logged: 1
	 * success, 3 bad parameters, 6 logged out; others log nothing.
	 */
	public void uploadAvatar(File file) throws ClientProtocolException, IOException{	
		handler.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);

		MultipartEntity mpEntity = new MultipartEntity();
		mpEntity.addPart("token", new StringBody(Appdata.getInstance().getToken()));//添加token
		mpEntity.addPart("from_phone", new StringBody("1"));//是否来自手机
		mpEntity.addPart("avatar", new FileBody(file,"image/jpeg"));//添加文件
		HttpClient client = new DefaultHttpClient(); 
		HttpPost post = new HttpPost("http://api.example/api/set_user_avatar"); 
		// Turns off the Expect: 100-continue handshake, so the body is sent at once instead of
		// waiting for an interim reply.
		post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		post.setEntity(mpEntity); 
		HttpResponse response;
		String result;
		try {
			response = client.execute(post);
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// Runs even if execute or reading the body throws, so the connection is released; the
			// exception still reaches saveAvatar's handler.
			client.getConnectionManager().shutdown();
		}

	    // Sent only after a response was read; error paths rely on the catches in saveAvatar to
	    // dismiss the dialog.
	    handler.sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
	    try {
	    	JSONObject jsonData = new JSONObject(result);
        	int code = jsonData.getInt("code");
			if (code == 1) { //请求成功
				Log.i("上传头像","上传成功");
			}else{
            	if(code == 3){
            		Log.i("上传头像","参数不正确");
            	}else if(code == 6){
            		Log.i("上传头像","登出状态");
            	}
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not JSON is logged raw.
            Log.i("result",result);
        }
	} 
	
	/**
	 * Returns null when "<id>.jpg" is missing from the avatar folder, when decoding fails
	 * (decodeFile returns null), or when anything throws.
	 */
	private Bitmap loadAvatar(){
		Bitmap bitmap = null;
		try {
			String FileName = Constant.APP_AVATAR_FOLDER+Appdata.getInstance().getValue("id")+".jpg";
			File file=new File(FileName);
			if(file.exists()){
				 bitmap = BitmapFactory.decodeFile(FileName);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return bitmap;
	}
	
	/**
	 * The third constructor argument is a per-position code string; when it is not null, its
	 * length must be at least getCount(), or charAt throws StringIndexOutOfBoundsException.
	 */
	public class NormalItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;  
        private List<String> m_normalItemData;    
        private String m_nNoAnchor = null;
      
	   public int getLayout() {
	        return R.layout.listview_item_modify;
	   }
	   
       public NormalItemAdapter(Context context, List<String> itemData,String noAnchor) {
           mInflater = LayoutInflater.from(context);  
           m_normalItemData = itemData;
           m_nNoAnchor = noAnchor;
       }  
      
       @Override  
       public int getCount() {
    	   
           return m_normalItemData.size();  
       }  
      
       @Override  
       public String getItem(int position) {  
           return m_normalItemData.get(position);  
       }  
      
       @Override  
       public long getItemId(int position) {  
           return position;  
       }  
      
       @Override  
       public View getView(int position, View convertView, ViewGroup parent) {   
    	   int layout_item = getLayout();
           NormalItemData item;
           // View-holder pattern: the row is inflated once and its TextView and ImageView are
           // cached in the tag. A reused row has its text cleared before it is filled again.
           if (convertView == null) {  
        	   item = new NormalItemData(); 
               convertView = mInflater.inflate(layout_item, null);  
              
	               
        	   item.TVtitle = (TextView) convertView.findViewById(R.id.TVtitle);
        	   item.IVPic = (ImageView) convertView.findViewById(R.id.pic);
              
               
               convertView.setTag(item);  
              
           } else {  
        	   item = (NormalItemData) convertView.getTag();  
               
               item.TVtitle.setText(null);
           }  
           if(m_nNoAnchor == null)
        	   item.TVtitle.setText(getItem(position));
           else if(m_nNoAnchor.charAt(position) == '2'){
        	   item.TVtitle.setText(getItem(position));
        	   item.IVPic.setVisibility(View.VISIBLE);
                item.IVPic.setImageDrawable(getResources().getDrawable(R.drawable.lock));
           }else if(m_nNoAnchor.charAt(position) == '1'){
        	   convertView.findViewById(R.id.sex_group).setVisibility(View.VISIBLE);
        	   item.TVtitle.setVisibility(View.GONE);
               if(Appdata.getInstance().getValueInt("sex") == 1)
                   ((RadioButton)convertView.findViewById(R.id.woman)).setChecked(true);
               else
                   ((RadioButton)convertView.findViewById(R.id.man)).setChecked(true);
               ((RadioGroup)convertView.findViewById(R.id.sex_group)).setOnCheckedChangeListener(ModifyInfoActivity.this);
               
           }else{
        	   // Any other code, such as '0', makes the title visible again, in case a reused row
        	   // had it hidden by the '1' branch.
        	   item.TVtitle.setVisibility(View.VISIBLE);
        	   item.TVtitle.setText(getItem(position));
           }
           return convertView;  
       
       }
       
	}
	
	/**
	 * Holder kept in each row's tag so getView avoids repeated findViewById calls.
	 */
	public class NormalItemData {  
        public TextView TVtitle;
        public ImageView IVPic;  
    } 

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the chosen button to the server value: man 0, woman 1, the same mapping getView
        // uses when it reads the stored sex.
        switch(checkedId){
            case R.id.man:
                doNext(0);
                break;
            case R.id.woman:
            	doNext(1);
                break;
        }
    }

    /**
     * Posts the new sex value to the user-info endpoint with the session token and shows its own
     * local dialog, separate from the handler's. On code 1 it updates the Appdata value, the
     * cached user JSON and the stored preference record, so the change survives a restart.
     */
    public void doNext(final int sex){
        Helper.HideIME(getWindow(),this);
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "亲，稍等片刻哦...", true, false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);

        HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
        final Map<String, String> params = new HashMap<String, String>();
        params.put("sex", Integer.toString(sex));
        
        httpService.AsynPost(new HttpUtilService.CallbackListener(){
            public void callback(String result){
                progressDialog.dismiss();
                try {
                    JSONObject jsonData = new JSONObject(result);
                    int code = jsonData.getInt("code");
                    if(code == 1) {
                        // params holds the string "0" or "1", the same text sent to the server.
                        Appdata.getInstance().setValue("sex", params.get("sex"));    //保存本地数据
                        Toast ta = Toast.makeText(ModifyInfoActivity.this, "修改成功", Toast.LENGTH_LONG);
                        ta.show();
                        JSONObject info = Appdata.getInstance().getUserData();
                        info.put("sex",params.get("sex"));
                        // The stored record keeps a JSON string under "data"; its "userdata"
                        // member is replaced with the updated info and written back under the same
                        // stored "user" key.
                        Map<String, String> mapdata = Appdata.getInstance().ReadSharedPreferences(false);
                        String data = mapdata.get("data");
                        JSONObject dataobj = new JSONObject(data);
                        dataobj.put("userdata", info);

                        Appdata.getInstance().WriteSharedPreferences(mapdata.get("user"), dataobj.toString());
                    }
                    else{
                        // A non-success reply only shows the numeric code; no local data changes.
                        Toast ta = Toast.makeText(ModifyInfoActivity.this, "亲，出了点小差错："+code, Toast.LENGTH_LONG);
                        ta.show();
                    }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("set_info error",result);
                        // If the reply cannot be parsed, its raw text is shown to the user and
                        // logged.
                        Toast toast=Toast.makeText(ModifyInfoActivity.this, result, Toast.LENGTH_LONG);
                        toast.show();
                }
            }
        },"/api/set_user_private_info",params );
    }
    @Override
    public void onResume() {  
        super.onResume();  
        // Both analytics libraries count visit time from this onResume call to the matching call
        // in onPause, so the two calls must stay paired.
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
