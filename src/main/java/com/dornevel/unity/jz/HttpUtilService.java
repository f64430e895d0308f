/*
 * Sends form-encoded POST or plain GET requests on a background thread and hands the response text
 * to a caller's CallbackListener through a static Handler. Each AsynPost, AsynPostNormal or
 * AsynGet call stores the listener, URL and params in instance fields and starts an HttpThread,
 * whose run() reads those fields and calls sendParamsPost or sendParamsGet. Those methods report
 * the status and body through sendMessage, and any exception becomes status 404 with a fixed
 * failure text. A cookie store shared by all instances is attached to each new client and replaced
 * after a 200 response, so a session carries across instances. parseXML separately reads a result
 * element from an XML stream.
 */
package com.dornevel.unity.jz;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.dornevel.appData.jz.Appdata;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 与服务器进行交互的类
 * 
 */
public class HttpUtilService {

    /**
     * Read and connect timeout in milliseconds (15 seconds), applied to each client built in the
     * two send methods.
     */
    private static final int TIME_OUT_DELAY = 15000;

    public static String PHPSESSID = null;

    /**
     * Selects the GET branch in HttpThread.run(); only AsynGet sets it to true.
     */
    private boolean m_bGet = false;

    /**
     * Static, so every instance sends the same cookies; it stays null until the first request that
     * returns 200.
     */
    public static CookieStore mCookieStore = null;

    /**
     * Created with no Looper argument, so it is bound to the thread that first initialized this
     * class, and callbacks run there. msg.obj carries the listener captured when the message was
     * obtained. The body is read from the "result" key, or an empty string is passed when there is
     * no Bundle. The status code in msg.what is not passed on to the listener.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CallbackListener listener = (CallbackListener) msg.obj;
            Bundle bundle = msg.getData();
            if (listener != null) {
                if (bundle != null) {
                    listener.callback(bundle.getString("result"));
                } else {
                    listener.callback("");
                }
            }
        }
    };

    /**
     * The status becomes msg.what and the listener field becomes msg.obj. Because the field is
     * read at this moment, the callback goes to whichever listener the instance holds when the
     * response arrives.
     */
    private void sendMessage(int status, String str) {
        Message msg = Message.obtain(handler, status, listener);
        Bundle bundle = new Bundle();
        bundle.putString("result", str);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    String url;
    Map<String, String> params;
    private CallbackListener listener;
    String token;

    public HttpUtilService(String token) {
        super();
        this.token = token;
    }


    /**
     * 异步POST请求（相对于服务器地址）
     * @param url
     * @param listener
     */
    public void AsynPost(CallbackListener listener, String url, Map<String, String> params) {
        // The background thread reads these fields later, so an instance should not start a second
        // request until the first thread has read them.
        this.listener = listener;
        // Prefixes the fixed server address, so url is expected to be a path beginning with a
        // slash.
        this.url = "http://www.app.example" + url;
        this.params = params;
        HttpThread httpthread = new HttpThread();
        Thread t = new Thread(httpthread);
        t.start();

    }

    /**
     * Same flow as AsynPost, but url is used exactly as given, for absolute addresses.
     */
    public void AsynPostNormal(CallbackListener listener, String url, Map<String, String> params) {
        this.listener = listener;
        this.url = url;
        this.params = params;
        HttpThread httpthread = new HttpThread();
        Thread t = new Thread(httpthread);
        t.start();
    }

    /**
     * 异步GET请求
     * @param url
     * @param listener
     */
    public void AsynGet(CallbackListener listener, String url) {
        // No params argument is taken here; the request goes to url as passed.
        this.listener = listener;
        this.url = url;
        this.m_bGet = true;
        this.params = params;
        HttpThread httpthread = new HttpThread();
        Thread t = new Thread(httpthread);
        t.start();
    }

    /**
     * params must be non-null and mutable, since entries are added to the caller's map. Device and
     * app metadata, token, city code and uuid are added to it. All entries are then form-encoded
     * with encoding, posted with the shared cookies, and the status and body are reported through
     * sendMessage before the method returns.
     */
    public boolean sendParamsPost(String path, Map<String, String> params, String encoding) throws Exception {

        List<NameValuePair> parm = new ArrayList<NameValuePair>();

        JSONObject objSysinfo = new JSONObject();
        objSysinfo.put("type", 1);
        objSysinfo.put("softtype", 1);
        objSysinfo.put("version", Appdata.getInstance().getVersion());

        objSysinfo.put("PRODUCT", Build.PRODUCT);
        objSysinfo.put("CPU_ABI", Build.CPU_ABI);
        objSysinfo.put("TAGS", Build.TAGS);
        objSysinfo.put("VERSION_CODES.BASE", Build.VERSION_CODES.BASE);
        objSysinfo.put("MODEL", Build.MODEL);
        objSysinfo.put("SDK", Build.VERSION.SDK_INT);
        objSysinfo.put("VERSION.SDK", Build.VERSION.SDK);
        objSysinfo.put("VERSION.RELEASE", Build.VERSION.RELEASE);
        objSysinfo.put("DEVICE", Build.DEVICE);
        objSysinfo.put("DISPLAY", Build.DISPLAY);
        objSysinfo.put("BRAND", Build.BRAND);
        objSysinfo.put("BOARD", Build.BOARD);
        objSysinfo.put("FINGERPRINT", Build.FINGERPRINT);
        objSysinfo.put("ID", Build.ID);
        objSysinfo.put("MANUFACTURER", Build.MANUFACTURER);
        objSysinfo.put("USER", Build.USER);
        objSysinfo.put("package", "com.dornevel.app.jz");

        // Base64.DEFAULT inserts line breaks into the encoded JSON; the result is sent as the
        // from_phone value.
        String realSysinfo = new String(Base64.encode(objSysinfo.toString().getBytes(), Base64.DEFAULT));

        // These puts come after the caller's entries were added, so they overwrite any caller
        // values under the same keys.
        params.put("from_phone", realSysinfo);
        params.put("token", Appdata.getInstance().getToken());
        String cityCode = Appdata.getInstance().getCityCode();
        Log.i("citycode http", cityCode);
        params.put("city_code_post", cityCode);
        params.put("uuid", Helper.getDeviceUID(null));

        // 建立一个NameValuePair数组，用于存储欲传送的参数
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                parm.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

        }

        // 实例化一个UrlEncodedFormEntity对象
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parm, encoding);
        // 使用HttpPost方法提交参数
        HttpPost httpRequest = new HttpPost(path);
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        // 使用HttpPost对象来设置UrlEncodedFormEntity的Entity
        httpRequest.setEntity(entity);
        // A new client is created for each request, and mCookieStore is what carries session
        // cookies between them.
        DefaultHttpClient client = new DefaultHttpClient();
        if (mCookieStore != null) {
            client.setCookieStore(mCookieStore);
        }
        HttpParams httpParms = client.getParams();
        httpParms.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT_DELAY);
        httpParms.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);

        // 取得HttpResponse response
        HttpResponse httpResponse = client.execute(httpRequest);
        // The body is read fully as UTF-8 and delivered for every status, not only for 200.
        sendMessage(httpResponse.getStatusLine().getStatusCode(), EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
        // Only a 200 response stores this client's cookie store for later requests.
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            // 保存Cookies,下次请求自动带上
            mCookieStore = client.getCookieStore();
        }
        // Releases this client's connections; the cookie store object survives because
        // mCookieStore holds it.
        client.getConnectionManager().shutdown();
        return false;
    }

    // 取服务器数据方法
    public boolean sendParamsGet(String path, String encoding) throws Exception {
        List<NameValuePair> parm = new ArrayList<NameValuePair>();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                parm.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        // Only path is requested. Cookies and timeouts are set up the same way as in the POST
        // path.
        HttpGet httpRequest = new HttpGet(path);
        DefaultHttpClient client = new DefaultHttpClient();
        if (mCookieStore != null) {
            client.setCookieStore(mCookieStore);
        }
        HttpParams httpParms = client.getParams();
        httpParms.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT_DELAY);
        httpParms.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT_DELAY);
        HttpResponse httpResponse = client.execute(httpRequest);
        sendMessage(httpResponse.getStatusLine().getStatusCode(), EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            // 保存Cookies,下次请求自动带上
            mCookieStore = client.getCookieStore();
        }
        client.getConnectionManager().shutdown();
        return false;
    }

    /**
     * 内部的带线程的类传递参数
     * 
     * 
     */
    public class HttpThread implements Runnable {
        @Override
        public void run() {
            // Any exception from building, sending or reading the request, timeouts included, is
            // reported as status 404 with a fixed text, so the listener receives that text in
            // place of a body.
            try {
                if (m_bGet)
                    sendParamsGet(url, "utf-8");
                else
                    sendParamsPost(url, params, "utf-8");
            } catch (Exception e) {
                // 访问网络失败
                e.printStackTrace();
                sendMessage(404, "访问网络失败");
            }
            return;
        }
    }

    /**
     * webservice调用后得到的返回值 并解析
     * 
     */
    public boolean parseXML(DataInputStream str) throws XmlPullParserException, IOException {
        // 创建XmlPullParser对象
        XmlPullParser parser = Xml.newPullParser();
        // 为XmlPullParser设置输入流
        parser.setInput(str, "UTF-8");
        // Walks every event up to the end of the document. Each result start tag overwrites result
        // with its text, so the last one wins. The method returns false only when that text is
        // exactly "false"; a missing element or any other text gives true.
        boolean flag = true;
        String result = "";
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if ("result".equals(parser.getName())) {
                    result = parser.nextText();
                    Log.i("parseXML", result);
                }
                break;
            }
        }
        if ("false".equals(result)) {
            flag = false;
        }
        return flag;

    }

    /**
     * 回调接口
     * 
     * 
     */
    public interface CallbackListener {
        /**
         * Receives the response body, the fixed failure text, or an empty string, on the Handler's
         * thread.
         */
        void callback(String data);
    }

}
