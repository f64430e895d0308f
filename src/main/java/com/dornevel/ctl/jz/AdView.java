/*
 * Displays one advertisement. parseAD stores the ad JSON and starts a thread that loads the ad's
 * image through the app-wide image cache. The result goes to a static Handler, whose DataBack
 * callback shows the banner and picks the button icon from the ad's type. A tap on the banner or
 * the button reaches doAction, which starts a dial, SMS, contact, download, WeChat share or
 * browser action by that type and then posts a click log. While the view is attached to a window,
 * a 15-second timer calls update, which fetches a new ad and feeds it back into parseAD, so the
 * refresh repeats until the view is detached.
 */
package com.dornevel.ctl.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.dornevel.app.jz.BrowserActivity;
import com.dornevel.app.jz.R;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.UpdateManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends LinearLayout{
	/**
	 * Used to start every activity that doAction launches and to check the network in the refresh
	 * step.
	 */
	private Context m_context=null;
	
	private ImageView m_image=null;
	private Button m_button=null;
	/**
	 * Set only by parseAD. DataBack, doAction and actionLog all read their fields from it, so
	 * parseAD must succeed once before the view is shown or tapped.
	 */
	private Helper.SmartJSONObject m_adObj=null;

	/**
	 * Handoff from the loader thread to the handler's thread: setResult stores the loaded drawable
	 * and callback applies it to the views.
	 */
	public interface CallbackListener{
		public void setResult(Drawable ds);
		public void callback();
	}
	
	/**
	 * A null banner hides the whole view. Otherwise the view is shown with the banner as the image
	 * background, and the button gets an icon for types 1 to 5. Any other type, including 0 (a
	 * plain link), hides the button.
	 */
	public class DataBack implements CallbackListener{
		private Drawable banner=null;
		public DataBack(Drawable obj){
			banner=obj;
		}
		
		public void setResult(Drawable obj){
			banner=obj;
		}
		
		public void callback(){
			if(banner!=null){
				AdView.this.setVisibility(View.VISIBLE);
				AdView.this.m_image.setBackgroundDrawable(banner);
				// Read when the callback runs, so it reflects the ad most recently parsed at that
				// moment.
				String type=AdView.this.m_adObj.getData("type");
				
				if(type.equals("1")){
					AdView.this.m_button.setVisibility(View.VISIBLE);
					Log.i("call","call"); 
					AdView.this.m_button.setBackgroundResource(R.drawable.call);
				}else if(type.equals("2")){
					AdView.this.m_button.setBackgroundResource(R.drawable.message);
					Log.i("message","message");
					AdView.this.m_button.setVisibility(View.VISIBLE);
				}else if(type.equals("3")){
					Log.i("add_user","add_user");
					AdView.this.m_button.setBackgroundResource(R.drawable.add_user);
					AdView.this.m_button.setVisibility(View.VISIBLE);
				}else if(type.equals("4")){
					Log.i("download","download");
					AdView.this.m_button.setBackgroundResource(R.drawable.download);
					AdView.this.m_button.setVisibility(View.VISIBLE);
				}else if(type.equals("5")){
					Log.i("share","share");
					AdView.this.m_button.setBackgroundResource(R.drawable.share_big);
					AdView.this.m_button.setVisibility(View.VISIBLE);
				}else {
					AdView.this.m_button.setVisibility(View.GONE);
				}
				// Flags the view so the new backgrounds are measured on the next layout pass.
				AdView.this.forceLayout();
			}else{
				AdView.this.setVisibility(View.GONE);
				Log.i("down load image error",m_adObj.getData("image_url"));
			}
		}
	}
	/**
	 * A Handler built with no looper binds to the thread that first initialises this class.
	 * Because callback changes views, that thread must be the main thread. Each message carries
	 * the listener to run in obj.
	 */
	private static final Handler handler=new Handler(){
	  @Override
	  public void handleMessage(Message message){
		CallbackListener listener=(CallbackListener)message.obj;
	    listener.callback();
	  }
	};
	
	/**
	 * Created on the first load and reused afterwards; later loads only replace its drawable, so a
	 * queued message applies the newest result.
	 */
	private CallbackListener m_dataBack=null;
	
	/**
	 * Called from the loader thread. Message.obtain takes a pooled message with what 0 and obj set
	 * to the listener.
	 */
	private void sendMessage(Drawable banner) {
		if(m_dataBack==null){
			m_dataBack=new DataBack(banner);
		}else{
			m_dataBack.setResult(banner);
		}
		Message message=Message.obtain(handler,0,m_dataBack);
		handler.sendMessage(message);
	}
	
	
	/**
	 * Runs off the caller's thread. It loads the image at NET_SCALE_SIZE in both dimensions and
	 * passes the result to sendMessage. Any exception is only printed, so no callback runs and the
	 * view keeps its previous state.
	 */
	public class HttpThread implements Runnable {
		public void run() {
			try{
				Log.i("m_imc.getImage",m_adObj.getData("image_url"));  
				sendMessage(Appdata.getInstance().getImageCache().getImage(Uri.parse(AdView.this.m_adObj.getData("image_url")),Appdata.NET_SCALE_SIZE,Appdata.NET_SCALE_SIZE));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	

	private Handler m_handler=null;
	
	/**
	 * Refresh step. With a network it calls update, whose parseAD re-arms the timer. Without a
	 * network it only reschedules itself 15000 ms later.
	 */
	private Runnable m_runnable=null;
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.m_context=context;
		// Must run before any HttpThread asks Appdata for the image cache.
		Appdata.getInstance().initImageCache(context);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children here; iv_banner and btn_do
		// must exist in that layout.
		inflater.inflate(R.layout.advertisement,this);
		m_image=(ImageView)this.findViewById(R.id.iv_banner);
		m_button=(Button)this.findViewById(R.id.btn_do);
		
		//按钮的click事件,分派出去。
		m_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				doAction();
			}
		} );
		
		m_image.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				doAction();
			}
		} );
		
		m_handler=new Handler();
		
		m_runnable=new Runnable(){
			public void run(){
				if(Helper.isNetworkConnected(m_context)){
					update();
				}else{
					m_handler.postDelayed(this, 15000);
				}
			}
		};
		
		// Stays hidden until DataBack receives a non-null banner.
		this.setVisibility(View.GONE);
	}
	
	public AdView(Context context) {
		this(context, null);
	}
	
	public void parseAD(String jsonAd){
		// Removing any pending run first keeps at most one refresh scheduled. On malformed JSON
		// the previous ad object is kept and no load starts, but the timer has already been
		// re-armed.
		m_handler.removeCallbacks(m_runnable);
		// 只在显示时计时，离开窗口后由onAttachedToWindow重新开始
		if(getWindowToken()!=null)
			m_handler.postDelayed(m_runnable, 15000);
		
		try {
			m_adObj=new Helper.SmartJSONObject(new JSONObject(jsonAd));
			HttpThread ht=new HttpThread();
			new Thread(ht).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		if(m_adObj!=null)
			m_handler.postDelayed(m_runnable, 15000);
	}
	
	@Override
	protected void onDetachedFromWindow(){
		// Stops the refresh so no fetch runs while the view is off-screen.
		m_handler.removeCallbacks(m_runnable);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Downloads and decodes an image on the calling thread, so it must not run on the main thread.
	 * It returns null for a malformed URL, an IOException, an unknown Content-Length (-1) or
	 * undecodable bytes.
	 */
	public synchronized Bitmap getBitMap(String url) {
		Bitmap btmap = null;
		URL myFileUrl = null;
		try {

			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			return btmap;
		}
		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();
			int length=conn.getContentLength();
			
			// 只有已知长度时才读取并解码
			if(length!=-1){
				  // The buffer is sized from Content-Length and filled at destPos in chunks of up
				  // to 512 bytes; for example, a 1300-byte body arrives as reads of 512, 512 and
				  // 276.
				  byte[] imgData = new byte[length];   
				  byte[] temp=new byte[512];
				  int readLen=0;
				  int destPos=0;
				 
				  while ((readLen = is.read(temp)) > 0){  
					  System.arraycopy(temp,0,imgData,destPos,readLen);
					  destPos+=readLen;
				  }
				  btmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			}
			is.close();
		} catch (IOException e) {

		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return btmap;
	}
	
	/**
	 * Requires m_adObj. Type 0 opens the url, 1 dials phone, 2 opens an SMS composer to phone with
	 * an empty body, 3 opens a prefilled contact editor, 4 downloads url, and 5 shares content as
	 * WeChat text. Every path ends in actionLog(false), so a type-0 click logs twice: gourl 1 from
	 * gotoUrl and gourl 0 here.
	 */
	public void doAction(){
		String type=this.m_adObj.getData("type");
		
		if(type.equals("0")){
			gotoUrl();
		}else if(type.equals("1")){
			String strNum = m_adObj.getData("phone");
			Intent i = new Intent();
			i.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL only fills in the dialer; the user still places the call.
			i.setData(Uri.parse("tel:" + strNum));
			m_context.startActivity(i);
		}else if(type.equals("2")){
			String strNum = m_adObj.getData("phone");
			Uri uri = Uri.parse("smsto:" +strNum);
	        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
	        it.putExtra("sms_body", "");
	        m_context.startActivity(it);
		}else if(type.equals("3")){
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT );  
            intent.setType("vnd.android.cursor.item/person"); 

            intent.putExtra("name", m_adObj.getData("contactor"));
            // Only this branch prefixes the phone with "+"; the dial and SMS branches use it as
            // stored.
            intent.putExtra("phone", "+"+m_adObj.getData("phone"));
            intent.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

            //也可以看出这个操作并没有数据库操作什么事，它只不过是跳到了系统新建联系人的Activity中，与用户进行交互
            //需要人为点击保存。
            m_context.startActivity(intent);
		}else if(type.equals("4")){
			UpdateManager um=new UpdateManager(m_context);
			um.forceDownload(m_adObj.getData("url"));
		}else if(type.equals("5")){
			String content=m_adObj.getData("content");
			WXTextObject textObj = new WXTextObject();
			textObj.text = content;

			WXMediaMessage msg = new WXMediaMessage();
			msg.description = content;
			msg.mediaObject = textObj;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.message = msg;

			// The toast depends only on sendReq's boolean result.
			if(Appdata.getInstance().getWXAPI().sendReq(req)){
		  		Toast.makeText(m_context, "分享中...", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(m_context, "分享失败，可能网络有问题哦", Toast.LENGTH_SHORT).show();
			}
		}else{
			m_button.setVisibility(View.GONE);
		}
		actionLog(false);
	}
	
	/**
	 * Sends id, title, type and gourl (1 when the click opened a link) to /api/ad_log with the
	 * stored token; the reply is ignored.
	 */
	private void actionLog(boolean burl){
		HttpUtilService logService=new HttpUtilService(Appdata.getInstance().getToken());
		Map<String,String> params=new HashMap<String, String>();
		params.put("id",m_adObj.getData("id"));
		params.put("title",m_adObj.getData("title"));
		params.put("type",m_adObj.getData("type"));
		if(burl){
			params.put("gourl","1");
		}else{
			params.put("gourl","0");
		}
		
		logService.AsynPost(new HttpUtilService.CallbackListener(){
		    public void callback(final String result){
		    }
        },"/api/ad_log",params);
	}
	
	public void gotoUrl(){
		actionLog(true);
		String url=m_adObj.getData("url");
		// A url of 3 characters or fewer counts as no link: the click is still logged but nothing
		// opens.
		if(url.length()>3){
			//直链接
			Intent it=new Intent(m_context,BrowserActivity.class);
			it.putExtra("url",url);
			m_context.startActivity(it);
		}
	}
	
	/**
	 * Requests /api/get_ad_out with no parameters and passes the raw reply to parseAD, which shows
	 * the new ad and re-arms the timer.
	 */
	public void update(){
		HttpUtilService adService=new HttpUtilService(Appdata.getInstance().getToken());
		Map<String,String> params=new HashMap<String, String>();
		adService.AsynPost(new HttpUtilService.CallbackListener(){
		    public void callback(final String result){
		    	
		    	//显示内容并启动定时器
		    	parseAD(result);
		    }
        },"/api/get_ad_out",params);
	}
	
	/**
	 * Stretches a bitmap to exactly w by h with independent factors. For example, 400x200 resized
	 * to 200x200 scales by 0.5 horizontally and 1.0 vertically. The filtered copy from
	 * createBitmap is wrapped in a BitmapDrawable.
	 */
	public static Drawable resizeImage(Bitmap bitmap,int w, int h)
	{
		Bitmap BitmapOrg = bitmap;
		        
		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();
		        
		int newWidth = w;
		int newHeight = h;
		        
		Log.v("image", String.valueOf(width));
		Log.v("image", String.valueOf(height));
		Log.v("image", String.valueOf(newWidth));
		Log.v("image", String.valueOf(newHeight));
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		         
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}

}
