/*
 * Shows a settings screen with a personal header (name, id, avatar, profile completion) and three
 * lists of entries, each of which opens another activity. onCreate always fills the general list,
 * then calls toggleButton, which shows either the personal header with two more lists or the login
 * area, depending on login state. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, reruns that switch. The avatar is read from a cached file or downloaded on a
 * background thread, and the handler then puts it on the main-thread view. Changing the avatar
 * goes from the menu dialog to the camera or gallery, then a crop activity, then saveAvatar, which
 * writes the file and starts uploadAvatar on another thread while the handler shows and hides a
 * progress dialog.
 */
package com.dornevel.app.jz;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.ctl.jz.DSListView;
import com.dornevel.network.jz.YGHHttpClient;
import com.dornevel.unity.jz.AsyncImageLoader;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面。
 * 
 * @note 第一次加载时，必须处于联网的状态。
 */
public class SettingActivity extends DSActivity {

    /**
     * Assigned only in initMyInfo, so the handler's avatar message and the avatar branches of
     * onActivityResult depend on toggleButton having taken its logged-in path first.
     */
    private ImageView m_avatar;
    /**
     * Created by the show message and dismissed by the dismiss message with no null check, so a
     * dismiss must always follow a show.
     */
    ProgressDialog progressDialog;
    /**
     * Request code for ModifyInfoActivity, which onActivityResult pairs with result_avatar to
     * reload the avatar.
     */
    private static final int request_myInfo = 0;
    /**
     * Result code that saveAvatar passes to setResult to signal that the avatar file changed.
     */
    public static final int result_avatar = 4081;
    /**
     * Handler message codes; they share values with the request codes, but the two sets are never
     * compared with each other.
     */
    public static final int MSG_DOWNLOAD_AVATAR = 0;
    private static final int MSG_SHOW_PROGRESSDIALOG = 1;
    private static final int MSG_DISMISS_PROGRESSDIALOG = 2;
    /**
     * Request codes for the avatar flow. request_camera has the same value as request_myInfo, so
     * onActivityResult separates the two only by resultCode.
     */
    private static int request_camera = 0;
    private static int request_local = 1;
    private static int request_zoom = 2;
    private static int request_normal = 3;
    /**
     * Written by the background thread in initMyInfo and read on the main thread when
     * MSG_DOWNLOAD_AVATAR arrives.
     */
    private Bitmap bitmap;
    private LinearLayout m_loginArea;
    private RelativeLayout m_myInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_setting);

        m_listViewNormal = (DSListView) findViewById(R.id.listViewNormal);
        m_listViewMine = (DSListView) findViewById(R.id.listViewMine);
        m_listViewOther = (DSListView) findViewById(R.id.listViewOther);
        m_listViewMine.setOnItemClickListener(m_itemListMineListener);
        // The general list is filled whatever the login state; only the other two lists depend on
        // toggleButton.
        m_listViewNormal.setAdapter(new NormalItemAdapter(this, getListNormalData(), -1));
        m_listViewNormal.setOnItemClickListener(m_itemListNormalListener);
        m_listViewOther.setOnItemClickListener(m_itemListOtherListener);
        // Gives the list an explicit height equal to all its rows, so every entry shows at full
        // size.
        setListViewHeightBasedOnChildren(m_listViewNormal);
        TextView textViewAppTitle = (TextView) findViewById(R.id.app_title);
        m_loginArea = (LinearLayout) findViewById(R.id.loginArea);
        // Must run after m_loginArea and the list views are looked up, because toggleButton uses
        // them directly.
        toggleButton();
        textViewAppTitle.setText(R.string.setting);
        IntentFilter intentFilter = new IntentFilter();
        // A successful bind broadcast makes the receiver rerun toggleButton, so the screen
        // switches to its logged-in form without being recreated.
        intentFilter.addAction("com.dornevel.app.jz.action.bindqqsucceed");
        registerReceiver(br, intentFilter);
    }

    // 联系我们
    public void callmaster(View v) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent i = new Intent();
            i.setAction(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + getString(R.string.nummaster)));
            startActivity(i);
    }
    
    /**
     * Looks m_myInfo up on every call. The logged-in branch calls initMyInfo, which starts a fresh
     * avatar load each time.
     */
    private void toggleButton(){
        m_myInfo = (RelativeLayout) findViewById(R.id.label_info);
            if (Appdata.getInstance().isLogin()) {
                m_loginArea.setVisibility(View.GONE);
                initMyInfo();
                // Adapters are attached before the height calls, because
                // setListViewHeightBasedOnChildren returns early when a list has no adapter.
                m_listViewMine.setAdapter(new NormalItemAdapter(this, getListMineData(), -1));
                m_listViewMine.setVisibility(View.VISIBLE);
                m_listViewOther.setAdapter(new NormalItemAdapter(this, getListOtherData(), -1));
                m_listViewOther.setVisibility(View.VISIBLE);
                setListViewHeightBasedOnChildren(m_listViewMine);
                setListViewHeightBasedOnChildren(m_listViewOther);
            } else {
                // Logged out, the header and both personal lists are hidden and only the general
                // list remains.
                m_myInfo.setVisibility(View.GONE);
                m_loginArea.setVisibility(View.VISIBLE);
                m_listViewMine.setVisibility(View.GONE);
                m_listViewOther.setVisibility(View.GONE);
            }
    }
    
    /**
     * Created with the activity on the main thread, so handleMessage runs there and background
     * threads send messages to it to touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 获取头像
                case MSG_DOWNLOAD_AVATAR: {
                    // Shows the bitmap that the loader thread stored in the shared field before
                    // sending this message.
                    m_avatar.setImageBitmap(bitmap);
                    break;
                }
                case MSG_SHOW_PROGRESSDIALOG:
                    // The last argument makes the dialog non-cancelable at creation;
                    // setCancelable(true) below then lets the back key close it.
                    progressDialog = ProgressDialog.show(SettingActivity.this, null, "亲，稍等片刻哦...", true, false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    break;
                case MSG_DISMISS_PROGRESSDIALOG:
                    // Dereferences progressDialog directly, relying on an earlier show message
                    // having created it.
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        };
    };

    private void initMyInfo() {
        m_myInfo.setVisibility(View.VISIBLE);
        m_myInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole header row opens the profile editor, the same as the modifyInfo
                // button.
                modifyInfo(null);
            }
        });

        TextView textFinish = (TextView) findViewById(R.id.info_finish);
        // Completion text comes from Appdata and is refreshed again at the end of
        // onActivityResult.
        textFinish.setText(Appdata.getInstance().checkInfoFinish());
        TextView textreal_name = (TextView) findViewById(R.id.text_real_name);
        TextView textId = (TextView) findViewById(R.id.text_id);
        textreal_name.setText(Appdata.getInstance().getValue("real_name"));
        textId.setText(Appdata.getInstance().getValue("id"));
    
        m_avatar = (ImageView) findViewById(R.id.avatar);
        // 修改头像
        m_avatar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                popAvatarMenu();
            }
        });
      
        // loadAvatar may download over the network, so it runs off the main thread. A message is
        // sent only for a non-null bitmap, so a failed load leaves the view unchanged.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                
                bitmap = loadAvatar();
                if (bitmap != null)
                {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_AVATAR);
                }
                
            }
        }).start();
    }

    // 获取用户选择的图片返回数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This local variable shadows the field that the handler reads.
        Bitmap bitmap;
        // 获取个人信息
        if (requestCode == request_myInfo && resultCode == result_avatar) {
            bitmap = loadAvatar();
            if (bitmap != null) {
                m_avatar.setImageBitmap(bitmap);
            }
            // 照相机
        } else if (requestCode == request_camera && resultCode == RESULT_OK) {
            // The camera writes to this file in external storage root, the same path popAvatarMenu
            // put in EXTRA_OUTPUT. The result carries no image, so the path is rebuilt here.
            String FileName = "/" + Appdata.getInstance().getValue("id") + ".jpg";
            // 转化为文件
            File picture = new File(Environment.getExternalStorageDirectory() + FileName);
            startPhotoZoom(Uri.fromFile(picture));
            // 本地图片
        } else if (requestCode == request_local && resultCode == RESULT_OK) {
            // The gallery picker returns the chosen image as the intent's data URI.
            startPhotoZoom(data.getData());
            // 裁剪图像
        } else if (requestCode == request_zoom && resultCode == RESULT_OK) {
            // Because startPhotoZoom sets return-data, the cropped bitmap comes back inline under
            // the "data" extra.
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                // No leading slash here, because saveAvatar prefixes the avatar folder itself.
                String FileName = Appdata.getInstance().getValue("id") + ".jpg";
                try {
                    saveAvatar(photo, FileName);
                    // saveAvatar has just written the cached file, so loadAvatar reads it locally
                    // on the main thread without a download.
                    m_avatar.setImageBitmap(loadAvatar());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        ((TextView) findViewById(R.id.info_finish)).setText(Appdata.getInstance().checkInfoFinish());
    }

    /**
     * Reads the cached file named after the user id when it exists. Otherwise it builds the
     * address from the server host and the stored "image_big" path and downloads it, which also
     * fills the cache. Any exception is logged and null is returned.
     */
    private Bitmap loadAvatar() {
        Bitmap bitmap = null;

        try {
            String FileName = Constant.APP_AVATAR_FOLDER + Appdata.getInstance().getValue("id") + ".jpg";
            File file = new File(FileName);
            // 如果存在则则获取本地头像
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(FileName);
            } else {
                final String url = "http://app.example" + Appdata.getInstance().getValue("image_big");
                bitmap = loadAvatarFromUrl(url);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
    
    /**
     * Static and synchronous, so callers must not run it on the main thread. An empty url returns
     * null without a request.
     */
    public static Bitmap loadAvatarFromUrl(String url){
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(url)) return bitmap;
		
		AsyncImageLoader.ImageRequestPackage req = new AsyncImageLoader.ImageRequestPackage(url);
		AsyncImageLoader.ImageResponsePackage resp = new AsyncImageLoader.ImageResponsePackage();
		AsyncImageLoader.ImageResponse imageResp = new AsyncImageLoader.ImageResponse();
		
		try {
			// A request failure is logged and returns null, so nothing is cached.
			YGHHttpClient.getInstance().request(req,resp);
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}
		// Copies the decoded image out of the response package.
		resp.getResponseData(imageResp);
		bitmap = imageResp.bitmap;
		// Nothing is cached when no image came, so a later load downloads it again
		if (bitmap == null) return bitmap;
		  // 头像缓存
		File dirFile = new File(Constant.APP_AVATAR_FOLDER);
	        // Creates the avatar folder on first use so the FileOutputStream below can open the
	        // file.
	        if (!dirFile.exists()) {
	            dirFile.mkdirs();
	        }
        // Uses the same id-based name that loadAvatar checks, so the next load is served from
        // disk.
        File myCaptureFile = new File(Constant.APP_AVATAR_FOLDER + Appdata.getInstance().getValue("id") + ".jpg");
        BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            // Stores the image as JPEG at quality 100. A write error is only logged, and the
            // downloaded bitmap is still returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return bitmap;
	}
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only one action is registered, but it is checked anyway before switching the layout.
            if (intent.getAction().equals("com.dornevel.app.jz.action.bindqqsucceed")) {
                toggleButton();
            }

        }
    };

    public void onDestroy(){
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(br);  
    }
    /**
     * View holder kept in each row's tag, so recycled rows skip findViewById.
     */
    public class NormalItemData {
        public TextView TVtitle;
        public TextView TVNoAnchortitle;
    }

    /**
     * Shows a list of strings. noAnchor -1 puts every row in TVtitle; any other index shows that
     * single row in TVNoAnchortitle instead. Every caller here passes -1.
     */
    public class NormalItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<String> m_normalItemData;
        private int m_nNoAnchor = -1;

        public NormalItemAdapter(Context context, List<String> itemData, int noAnchor) {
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
            // Ids equal positions, and the click listeners switch on this id, so an entry's case
            // number is its index in the getList…Data lists.
            return position;
        }

        public int getLayout() {
            return R.layout.listview_item_setting;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int layout_item = getLayout();

            NormalItemData item;
            // A new row is inflated without a parent and its holder is stored. A recycled row has
            // its title cleared before new text is set.
            if (convertView == null) {
                item = new NormalItemData();
                convertView = mInflater.inflate(layout_item, null);
                item.TVtitle = (TextView) convertView.findViewById(R.id.TVtitle);
                item.TVNoAnchortitle = (TextView) convertView.findViewById(R.id.TVNoAnchortitle);
                convertView.setTag(item);
            } else {
                item = (NormalItemData) convertView.getTag();
                item.TVtitle.setText(null);
            }

            // In the -1 mode, visibility is left as the layout defines it; only the other modes
            // toggle the two text views.
            if (m_nNoAnchor == -1) {
                item.TVtitle.setText(getItem(position));
            } else if (m_nNoAnchor == position) {
                item.TVNoAnchortitle.setVisibility(View.VISIBLE);
                item.TVtitle.setVisibility(View.GONE);
                item.TVNoAnchortitle.setText(getItem(position));
            } else {
                item.TVNoAnchortitle.setVisibility(View.GONE);
                item.TVtitle.setVisibility(View.VISIBLE);
                item.TVtitle.setText(getItem(position));
            }

            return convertView;
        }
    }

    /**
     * Order fixes the click cases: 0 feedback, 1 about, 2 disclaimer in m_itemListNormalListener.
     */
    private List<String> getListNormalData() {
        List<String> data = new ArrayList<String>();
        data.add(getString(R.string.feedback));
        data.add(getString(R.string.aboutUs));
        data.add(getString(R.string.disclaimer));
        return data;
    }

    /**
     * Order matches m_itemListMineListener: 0 collections, 1 applied jobs.
     */
    private List<String> getListMineData() {
        List<String> data = new ArrayList<String>();
        data.add(getString(R.string.collections));
        data.add(getString(R.string.applyjob));
        return data;
    }

    /**
     * Order matches m_itemListOtherListener: 0 duty page, 1 invite list, 2 bind invite id.
     */
    private List<String> getListOtherData() {
        List<String> data = new ArrayList<String>();
        data.add(getString(R.string.joindutypay));
        data.add(getString(R.string.invitelist));
        data.add(getString(R.string.bindInviteID));
        return data;
    }

    /**
     * Sums the natural height of every row plus the dividers between rows. For example, three 48px
     * rows with a 1px divider give 144 + 1 × 2 = 146px.
     */
    public void setListViewHeightBasedOnChildren(DSListView listView) {
        // 获取ListView对应的Adapter
        NormalItemAdapter listAdapter = (NormalItemAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) // listAdapter.getCount()返回数据项的数目
        {
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem != null) {
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            } else {
                // A row that produced no view adds no height and only shows a toast.
                Toast ta = Toast.makeText(this, "亲，出了点小差错：", Toast.LENGTH_LONG);
                ta.show();

            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
        listView.setLayoutParams(params);
    }

    private AdapterView.OnItemClickListener m_itemListNormalListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Switches on id, which equals the position because of getItemId.
            switch ((int) id) {
            // 反馈意见
                case 0: {
                    Intent intentf = new Intent(SettingActivity.this, FeedbackActivity.class);
                    startActivity(intentf);
                    break;
                }

                // 关于我们
                case 1: {
                    Intent intenta = new Intent(SettingActivity.this, AboutActivity.class);
                    startActivity(intenta);
                    break;
                }
                // 免责声明
                case 2: {
                    Intent itd = new Intent(SettingActivity.this, DisclaimerActivity.class);
                    startActivity(itd);
                    break;
                }

                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener m_itemListMineListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch ((int) id) {
            // 收藏
                case 0: {
                    Intent itcollection = new Intent(SettingActivity.this, CollectionActivity.class);
                    startActivity(itcollection);
                    break;
                }
                // 已投递工作
                case 1: {
                    Intent itApplyJob = new Intent(SettingActivity.this, ApplyJobActivity.class);
                    startActivity(itApplyJob);
                    break;
                }
                default:
                    break;
            }
        }
    };
    private DSListView m_listViewNormal;
    private DSListView m_listViewMine;
    private DSListView m_listViewOther;

    private AdapterView.OnItemClickListener m_itemListOtherListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch ((int) id) {
            // 开通自助发布
                case 0: {
                    Intent intentduty = new Intent(SettingActivity.this, DutyActivity.class);
                    // Passes openbyoutsite = 1 to DutyActivity.
                    intentduty.putExtra("openbyoutsite", 1);
                    startActivity(intentduty);
                    break;
                }

                // 邀请列表
                case 1: {
                    // Checked again even though this list is shown only when logged in.
                    if (Helper.checkLogin(SettingActivity.this)) {
                        Intent itinvitelist = new Intent(SettingActivity.this, InviteListActivity.class);
                        startActivity(itinvitelist);
                    }
                    break;
                }
                // 绑定邀请ID
                case 2: {
                    if (Helper.checkLogin(SettingActivity.this)) {
                        Intent itBindinviteid = new Intent(SettingActivity.this, BindInviteIdActivity.class);
                        startActivity(itBindinviteid);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void releasejob(View v) {
        if (Helper.checkLogin(this)) {
            Intent itrelease = new Intent(this, BrowserActivity.class);
            // Appends the current session token to the page path and opens it in BrowserActivity.
            itrelease.putExtra("url", "http://app.example/api/doMakeJob/" + Appdata.getInstance().getToken());
            startActivity(itrelease);
        }
    }

    public void modifyInfo(View v) {
        if (Helper.checkLogin(this)) {
            Intent intent = new Intent(this, ModifyInfoActivity.class);
            // Started for result with request_myInfo, so a returned result_avatar makes
            // onActivityResult reload the avatar.
            startActivityForResult(intent, request_myInfo);
        }
    }

    public void gotoLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void changeAccount(View v) {
        Helper.Logout(this);
    }

    public void exit(View v) {
        // Ends the whole process at once; this activity's onPause and onDestroy do not run first.
        System.exit(0);
    }

    // 绑定账号变为注册界面
    public void bind(View v) {
        Intent registerPannel = new Intent(this, QQRegisterActivity.class);
        // Opens the registration screen with the stored email filled in.
        registerPannel.putExtra("email", Appdata.getInstance().getEmail());
        startActivity(registerPannel);
    }

    // 用户头像列表菜单
    public void popAvatarMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.avatar_menu, null);
        Button btn_camera, btn_local, btn_cancel;
        btn_camera = (Button) view.findViewById(R.id.btn_camera);
        btn_local = (Button) view.findViewById(R.id.btn_local_pic);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        // The menu is a styled Dialog holding the inflated layout; every button dismisses it.
        final Dialog avatarMenu = new Dialog(this, R.style.yghDialogTheme);
        avatarMenu.setContentView(view);
        // 照相机
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拍照上传头像
                String FileName = "/" + Appdata.getInstance().getValue("id") + ".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), FileName)));
                startActivityForResult(intent, request_camera);
                avatarMenu.dismiss();
            }
        });
        // 本地上传头像
        btn_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks an image from the shared external media store; the result returns under
                // request_local.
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

    // 处理图像
    public void startPhotoZoom(Uri uri) {
        // Asks for a square crop (aspect 1:1) scaled to 200×200. return-data makes the bitmap come
        // back in the result extras, which the request_zoom branch reads.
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
     * Compresses to JPEG at quality 100 in memory. Closing a ByteArrayOutputStream has no effect,
     * so toByteArray still works afterwards.
     */
    public byte[] getBitmapByte(Bitmap bitmap) {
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
     * Writes the bitmap to the avatar folder, then sets result_avatar as this activity's result. A
     * write IOException propagates before any upload starts.
     */
    public void saveAvatar(Bitmap bm, final String fileName) throws IOException {
    			File dirFile = new File(Constant.APP_AVATAR_FOLDER);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        final File myCaptureFile = new File(Constant.APP_AVATAR_FOLDER + fileName);
        BufferedOutputStream bos;
        bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
        setResult(result_avatar);

        // 更新头像
        new Thread(new Runnable() {
            public void run() {
                try {
                    uploadAvatar(myCaptureFile);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
                }
            }
        }).start();
    }

    // 上传头像
    public void uploadAvatar(File file) throws ClientProtocolException, IOException {
        // Runs on a background thread, so the dialog is shown through the handler before any
        // network work.
        handler.sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);
        // Multipart form fields: token, from_phone set to "1", and the avatar file as image/jpeg.
        MultipartEntity mpEntity = new MultipartEntity();
        mpEntity.addPart("token", new StringBody(Appdata.getInstance().getToken()));
        mpEntity.addPart("from_phone", new StringBody("1"));
        ContentBody cbFile = new FileBody(file, "image/jpeg");
        mpEntity.addPart("avatar", cbFile);

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("http://app.example/api/set_user_avatar");
        // Turns off Expect: 100-continue, so the body is sent without waiting for the server's
        // interim reply.
        post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        post.setEntity(mpEntity);
        String result;
        try {
            HttpResponse response = client.execute(post);

            result = EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            // Shuts the client down whether the request succeeded or threw.
            client.getConnectionManager().shutdown();
        }
        // Reached only when the request succeeded; the failure paths rely on saveAvatar's catch
        // blocks.
        handler.sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
        int code;
        try {
            JSONObject reqResult = new JSONObject(result);

            // Code 1 means success, 3 means bad parameters and 6 means logged out. Other codes are
            // ignored. If the body is not JSON or has no integer code, the raw result is logged.
            code = reqResult.getInt("code");
            if (code == 1) {
                Log.i("上传头像", "上传成功");
            } else if (code == 3) {
                Log.i("上传头像", "参数不正确");
            } else if (code == 6) {
                Log.i("上传头像", "登出状态");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("result", result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 添加百度统计
        StatService.onResume(this);
        // 友盟统计
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    }
}
