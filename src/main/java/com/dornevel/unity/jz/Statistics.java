/*
 * Maps one of four action codes to an API path and posts the given item id and title to it,
 * authorized with the app's stored token.
 */
package com.dornevel.unity.jz;

import android.util.Log;

import com.dornevel.appData.jz.Appdata;

import java.util.HashMap;
import java.util.Map;

public final class Statistics {
    public static final int AL_CALL = 1;
    public static final int AL_COLLECTION = 2;
    public static final int AL_SHARE = 3;
    public static final int AL_SENDMSG = 4;

    public static final void actionLog(int actionLog, String id, String title) {
        String url = null;
        switch (actionLog) {
            case AL_CALL:
                //客户发起点击拨打电话量
                url = "/api/call";
                break;
            case AL_COLLECTION:
                //信息的收藏数量
                url = "/api/collection";
                break;
            case AL_SHARE:
                //发布信息的分享数量
                url = "/api/share";
                break;
            case AL_SENDMSG:
                //获客咨询量
                url = "/api/sendmessage";
                break;
        }
        // An action code other than the four constants leaves url null, so nothing is logged or
        // sent.
        if (url != null) {
            Log.i("actionLog", url);
            // The token is read from the app data on every call, so the current value is used.
            HttpUtilService service = new HttpUtilService(Appdata.getInstance().getToken());
            Map<String, String> params = new HashMap<>();
            // HashMap accepts null values, so a null id or title is put in the map as is.
            params.put("id", id);
            params.put("title", title);
            // The callback body is empty, so whatever result comes back is discarded.
            service.AsynPost(new HttpUtilService.CallbackListener() {
                @Override
                public void callback(String result) {

                }
            }, url, params);
        }
    }
}
