/*
 * Shows the comment thread of one item named by the "id" extra, lets the user post a comment or a
 * reply to one, and offers WeChat and QQ sharing. Both loading and posting go through
 * sendCommentBroadcast: it sends a broadcast tagged with this instance's token, and the receiver
 * br builds the HTTP parameters, posts them, and in the callback either appends a fetched page
 * through initData or puts the new comment on top through addCommentItem. m_commentList is the
 * model that CommentItemAdapter reads. m_nPage tracks the page to fetch, with -1 meaning no more
 * pages. A "join_title" extra is posted as a comment once, after the first successful response.
 */
package com.dornevel.app.jz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.analytics.MobclickAgent;
import com.dornevel.appData.jz.Appdata;
import com.dornevel.ctl.jz.PullToRefreshListView;
import com.dornevel.unity.jz.Constant;
import com.dornevel.unity.jz.Helper;
import com.dornevel.unity.jz.HttpUtilService;
import com.dornevel.unity.jz.Statistics;

import edu.mit.mobile.android.imagecache.ImageCacheException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsListActivity extends Activity {
    private PullToRefreshListView m_listView;
    private EditText m_ETReply;
    private LinearLayout m_ReplyArea;
    private TextView m_TVReply;
    private TextView m_TVid;
    private TextView m_TVContent;

    /**
     * Replaced by the "id" extra in onCreate, and sent as "to_id" when fetching and as "id" when
     * posting.
     */
    private String m_jid = "0";
    /**
     * Set by the last tap or long press on a row, together with m_replyCommentContent; they are
     * shown in the reply area only when non-empty.
     */
    private String m_replyCommentID = "";
    private String m_replyCommentContent = "";
    private String m_strJoinTitle = null;//活动标题，如果此处不为null，则是参与该活动
    private String m_strTitle = ""; //当前活动的标题
    private boolean m_bcomments = false;//true获取评论//false提交评论
    /**
     * Starts at 1 for the first fetch, goes up by one before each later fetch, goes back down by
     * one when a fetch fails, and is -1 once a fetch returns an empty page.
     */
    private int m_nPage = 1;

    /**
     * Starts from the "comment_count" extra and goes up by one per posted comment, and each row's
     * floor number is counted down from it.
     */
    private int m_nCountCommentTotal = 0;
    private ArrayList<JSONObject> m_commentList = new ArrayList<JSONObject>();
    /**
     * Holds only the rows of the last fetched page, which initData copies into m_commentList.
     */
    private Helper.SmartJSONArray m_commentObj = null;
    /**
     * Random for each instance, and the receiver drops any broadcast that does not carry it, so a
     * broadcast from another instance of this screen changes nothing here.
     */
    private final String m_broadcastToken = UUID.randomUUID().toString();

    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!m_broadcastToken.equals(intent.getStringExtra("token"))) {
                return;
            }
            String action = intent.getAction();
            // Reset on each accepted broadcast, and true only for the fetch action.
            m_bcomments = action.equals("com.dornevel.app.action.getplancomments");
            boolean cdocomment = action.equals("com.dornevel.app.action.getplandocomment");

            if (m_bcomments || cdocomment) {
                final ProgressDialog progressDialog = ProgressDialog.show(CommentsListActivity.this, null, "亲，稍等片刻哦...", true, false);
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                String strETReply = m_ETReply.getText().toString();//输入的评论内容

                // When m_nPage is above 1, the spinner closes right after it opens, and the
                // callback closes it only while m_nPage is at most 1.
                if (m_nPage > 1) {
                    progressDialog.dismiss();
                }

                HttpUtilService httpService = new HttpUtilService(Appdata.getInstance().getToken());
                Map<String, String> params = new HashMap<String, String>();
                if (m_bcomments) {
                    params.put("to_id", m_jid);
                    params.put("page", String.valueOf(m_nPage));
                } else {
                    params.put("id", m_jid);
                    // The title is always sent as the literal text "null".
                    params.put("title", "null");
                    //如果是从参加活动跳转过来的参加，则m_strJoinTitle有值，将标题加入content
                    if (m_strJoinTitle == null) {
                        // A visible reply area means a target was picked, so the content becomes
                        // the preview plus ":" plus the typed text, and "reply" carries the target
                        // id taken from m_TVid. Helper.SmartText caps both kinds of content at
                        // Constant.MAX_COMMENT.
                        if (m_ReplyArea.getVisibility() == View.VISIBLE) {//回复别人的评论
                            String strReply = m_TVReply.getText().toString() + ":" + strETReply;
                            params.put("reply", m_TVid.getText().toString());
                            params.put("content", Helper.SmartText(strReply, Constant.MAX_COMMENT, false));
                        } else {
                            params.put("content", Helper.SmartText(strETReply, Constant.MAX_COMMENT, false));
                        }
                    } else {
                        // The join title takes the place of the typed text, and clearing it here
                        // means it is posted only once.
                        params.put("content", Helper.SmartText(m_strJoinTitle, Constant.MAX_COMMENT, false));
                        m_strJoinTitle = null;
                    }
                }

                // Each reply is read as the kind of its own request, whatever a later request set.
                final boolean bcomments = m_bcomments;
                httpService.AsynPost(new HttpUtilService.CallbackListener() {
                    @Override
                    public void callback(String result) {
                        if (m_nPage <= 1) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            // Only code 1 counts as success, and any other code is shown in the
                            // failure toast.
                            if (code == 1) {
                                Toast ta;
                                if (bcomments) {
                                    String strTip = "获取成功";
                                    //获取到评论
                                    m_commentObj = new Helper.SmartJSONArray(obj.getJSONArray("data"));
                                    //创建或者更新评论列表
                                    initData();
                                    //当前已经到达最后一页
                                    if (m_commentObj.getLength() == 0) {
                                        // The -1 value makes doGetMoreComments stop asking for
                                        // pages and only show the toast.
                                        m_nPage = -1;
                                        strTip = "没有更多了";
                                    }
                                    ta = Toast.makeText(CommentsListActivity.this, strTip, Toast.LENGTH_LONG);
                                } else { //提交成功
                                    // When "data" is "false", no row is added, but the reply area
                                    // is still hidden and the success broadcast is still sent.
                                    if (!obj.getString("data").equals("false")) {
                                        addCommentItem(obj.getJSONObject("data"));
                                    }

                                    if (m_ReplyArea.getVisibility() == View.VISIBLE) {
                                        m_ReplyArea.setVisibility(View.GONE);
                                    }
                                    ta = Toast.makeText(CommentsListActivity.this, "发布成功", Toast.LENGTH_LONG);
                                    //通知评论成功
                                    Intent intent = new Intent("com.dornevel.app.action.commentsucceed");
                                    sendBroadcast(intent);
                                }
                                ta.show();
                                // After the first page loads, a pending join title starts its one
                                // automatic post.
                                if (m_strJoinTitle != null) {//参加活动的标题还未提交时，再次提交评论
                                    sendCommentBroadcast("com.dornevel.app.action.getplandocomment");
                                }
                            } else {
                                Toast ta;
                                if (bcomments) {
                                    // The failed page is asked for again on the next pull.
                                    m_nPage--;
                                    ta = Toast.makeText(CommentsListActivity.this, "获取失败：" + code, Toast.LENGTH_LONG);
                                } else {
                                    ta = Toast.makeText(CommentsListActivity.this, "发布失败：" + code, Toast.LENGTH_LONG);
                                }
                                ta.show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON is shown raw in a toast, and a failed fetch
                            // also moves m_nPage back so the same page is asked for again.
                            e.printStackTrace();
                            if (bcomments) {
                                m_nPage--;
                            }
                            Toast toast = Toast.makeText(CommentsListActivity.this, result, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // Ends the pull-to-refresh state on every path, whether the request
                        // succeeded, failed or gave back non-JSON.
                        m_listView.onRefreshComplete();
                    }
                }, m_bcomments ? "/api/article_get_comment" : "/api/article_comment", params);
            }
        }
    };

    AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Only stores the reply target and returns false, so the press is not consumed and the
            // context menu registered in onLongClickListView opens, and its "回复" item then applies
            // what was stored.
            TextView cid = (TextView) view.findViewById(R.id.TVcid);
            m_replyCommentID = cid.getText().toString();//被回复评论id

            TextView reply = (TextView) view.findViewById(R.id.TVcontent);
            TextView name = (TextView) view.findViewById(R.id.TVname);
            // The preview quotes the commenter's name and the comment text, cut by
            // Helper.SmartText to 100.
            m_replyCommentContent = "回复@" + name.getText() + " \"" + Helper.SmartText(reply.getText().toString(), 100, true) + "\"";

            return false;
        }
    };

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Captures the target the same way as a long press, but opens the reply area at once.
            TextView cid = (TextView) view.findViewById(R.id.TVcid);
            m_replyCommentID = cid.getText().toString();//被回复评论id

            TextView reply = (TextView) view.findViewById(R.id.TVcontent);
            TextView name = (TextView) view.findViewById(R.id.TVname);
            m_replyCommentContent = "回复@" + name.getText() + " \"" + Helper.SmartText(reply.getText().toString(), 100, true) + "\"";

            // A row whose id view is empty does not open the reply area.
            if (!m_replyCommentID.equals("")) {
                m_ReplyArea.setVisibility(View.VISIBLE);
                m_TVReply.setText(m_replyCommentContent);
                m_TVid.setText(m_replyCommentID);
                Toast.makeText(CommentsListActivity.this, "请在输入框输入回复内容", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comments);
        m_listView = (PullToRefreshListView) findViewById(R.id.listViewShow);
        m_ETReply = (EditText) CommentsListActivity.this.findViewById(R.id.editTextComment);
        //限制输入长度
        m_ETReply.setFilters(Helper.getInputFilter(Constant.MAX_COMMENT));
        m_ReplyArea = (LinearLayout) CommentsListActivity.this.findViewById(R.id.ReplyArea);
        m_TVReply = (TextView) m_ReplyArea.findViewById(R.id.TVReply);
        m_TVid = (TextView) CommentsListActivity.this.findViewById(R.id.TVid);
        m_TVContent = (TextView) CommentsListActivity.this.findViewById(R.id.TVContent);
        m_TVContent.setMovementMethod(LinkMovementMethod.getInstance());
        // An alpha of 30 out of 255 leaves the content box background mostly see-through.
        m_TVContent.getBackground().setAlpha(30);//背景透明度

        Button btnBefore = (Button) findViewById(R.id.btn_before);
        btnBefore.setText(R.string.back);
        btnBefore.setVisibility(View.VISIBLE);

        //获取前台的参数
        Intent intentFrom = this.getIntent();
        // "id", "comment_count", "content" and "title" are read here, and "comment_count" must be
        // an integer string because parseInt throws on anything else. "join_title" and "images"
        // may be absent.
        Bundle bd = intentFrom.getExtras();
        m_jid = bd.getString("id");
        m_strJoinTitle = bd.getString("join_title");
        m_nCountCommentTotal = Integer.parseInt(bd.getString("comment_count"));
        Log.i("m_nCountCommentTotal", String.valueOf(m_nCountCommentTotal));
        m_TVContent.setText(Html.fromHtml(bd.getString("content")));
        TextView viewTitle = (TextView) findViewById(R.id.app_title);
        m_strTitle = bd.getString("title");
        viewTitle.setText(m_strTitle);

        //注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dornevel.app.action.getplancomments");
        intentFilter.addAction("com.dornevel.app.action.getplandocomment");
        // The receiver is registered before the first broadcast goes out, so the first page
        // request is received.
        registerReceiver(br, intentFilter);

        // The first fetch uses page 1 as it is, with no increment.
        sendCommentBroadcast("com.dornevel.app.action.getplancomments");

        //注册长按监听
        onLongClickListView();

        final String strBgURL = bd.getString("images");
        //创建一个线程，在线程中加载背景图片，然后显示出来
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The image loads on a worker thread, and only when the URL is longer than 8
                // characters. Load errors are printed and leave the background unchanged.
                if (strBgURL != null && strBgURL.length() > 8) {
                    try {
                        final Drawable bg = Appdata.getInstance().getImageCache().getImage(Uri.parse(strBgURL), Appdata.NET_SCALE_SIZE, Appdata.NET_SCALE_SIZE);
                        if (bg != null) {
                            //获取到图片后，切换到UI线程
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    RelativeLayout main = (RelativeLayout) findViewById(R.id.commentMain);
                                    main.setBackgroundDrawable(bg);
                                }
                            });
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ImageCacheException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        m_listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull asks for the next page.
                doGetMoreComments();
            }
        });
    }

    /**
     * For example, after page 2 has loaded, a pull sets m_nPage to 3 and requests it. At -1 no
     * request is made, so the refresh state must be ended here, since no callback will end it.
     */
    private void doGetMoreComments() {
        if (m_nPage != -1) {
            m_nPage++;
            sendCommentBroadcast("com.dornevel.app.action.getplancomments");
        } else {
            Toast.makeText(this, "没有更多了", Toast.LENGTH_LONG).show();
            m_listView.onRefreshComplete();
        }
    }

    private void sendCommentBroadcast(String action) {
        Intent intent = new Intent(action);
        // The package restriction keeps the broadcast inside this app, and the token picks out
        // this instance.
        intent.setPackage(getPackageName());
        intent.putExtra("token", m_broadcastToken);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the register call in onCreate.
        unregisterReceiver(br);
    }

    /**
     * Sums the heights of all adapter rows, adds the dividers, the vertical padding and 200
     * pixels, and sets that as the list's height. For example, 3 rows of 100, a divider of 2 and
     * no padding give 300 + 4 + 200 = 504. It reads m_listView but resizes the view passed in, and
     * both calls pass m_listView.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        HeaderViewListAdapter ha = (HeaderViewListAdapter) m_listView.getAdapter();
        if (ha != null) {
            ListAdapter listAdapter = m_listView.getAdapter();
            if (listAdapter != null) {
                int totalHeight = 0;
                int footCount = m_listView.getFooterViewsCount();
                int headCount = m_listView.getHeaderViewsCount();
                int adapterCount = listAdapter.getCount();
                int childCount = m_listView.getChildCount();
                for (int i = 0; i < adapterCount; i++) {
                    View listItem = null;
                    // When children are on screen, a child index is picked for each row, with a
                    // separate rule for footer rows. An index out of range makes getChildAt return
                    // null, so that row is measured fresh.
                    if (childCount > 0) {
                        if (footCount > 0 && i >= adapterCount - footCount) {
                            listItem = m_listView.getChildAt(i - adapterCount + childCount);
                        } else if (i >= childCount - footCount) {
                            listItem = m_listView.getChildAt(i + headCount + footCount);
                        } else {
                            listItem = m_listView.getChildAt(i);
                        }
                    }
                    int height = 0;
                    if (listItem == null) {
                        listItem = listAdapter.getView(i, null, m_listView);
                        try {
                            // measure(0, 0) passes UNSPECIFIED specs, so the row gets its natural
                            // height. Any error is printed and counts that row as 0.
                            listItem.measure(0, 0);
                            height = listItem.getMeasuredHeight();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else {
                        height = listItem.getHeight();
                    }
                    totalHeight += height;
                }
                // Dividers sit only between rows, so n rows add n - 1 dividers.
                totalHeight = (totalHeight + (m_listView.getDividerHeight() * (listAdapter.getCount() - 1))) + m_listView.getPaddingBottom() + m_listView.getPaddingTop();
                android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + 200;
                listView.setLayoutParams(params);
            }
        }
    }

    /**
     * Sends the post only when logged in and the trimmed input is non-empty. Trimming only decides
     * whether to send, because the receiver reads the field again.
     */
    public void comment(View v) {
        //判断是否已经登陆，没有登陆，跳转至登陆界面
        if (!Appdata.getInstance().isLogin()) {
            Intent intent = new Intent(this, QQRegisterActivity.class);
            Toast.makeText(this, "您还没有登陆，请先登陆哦，亲！", Toast.LENGTH_LONG).show();
            startActivity(intent);
        } else {
            String strETReply = m_ETReply.getText().toString();

            if (strETReply != null) {
                strETReply = strETReply.trim();
            }

            if (strETReply == null || strETReply.length() == 0) {
                Toast.makeText(this, "输入内容不能空", Toast.LENGTH_LONG).show();
            } else {
                sendCommentBroadcast("com.dornevel.app.action.getplandocomment");
            }
        }
    }

    public void voice(View v) {
        // Starts speech input, and the recognized text comes back through onActivityResult.
        Helper.beginVoice(this, "亲，说出你的评价吧");
    }

    public void moreComment(View v) {
        // Does the same as pulling the list.
        doGetMoreComments();
    }

    /**
     * Shares a text message through WeChat without needing a login, and the toast depends on
     * whether sendReq accepted the request.
     */
    public void share(View v) {
        Helper.HideIME(getWindow(), getBaseContext());

        Statistics.actionLog(Statistics.AL_SHARE, m_jid, m_strTitle);

        String text = "亲，我参加了" + getString(R.string.app_name)
                + "手机app的一个活动:\"" + m_strTitle + "\"."
                + "赶紧到安卓市场下载后参与哦~";
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.description = text;
        msg.mediaObject = textObject;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;

        if(Appdata.getInstance().getWXAPI().sendReq(req)){
            Toast.makeText(this, "分享中...", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, "分享失败，可能网络有问题哦", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a login, then opens QQRegisterActivity with "share" set to "true", a fixed comment and
     * the share text as the summary.
     */
    public void qzshare(View v) {
        Helper.HideIME(getWindow(), getBaseContext());

        //判断是否已经登陆，没有登陆，跳转至登陆界面
        if(!Appdata.getInstance().isLogin()){
            Intent intent = new Intent(this, QQRegisterActivity.class);
            Toast.makeText(this, "您还没有登陆，请先登陆哦，亲！", Toast.LENGTH_LONG).show();
            startActivity(intent);
        }else{
            Statistics.actionLog(Statistics.AL_SHARE, m_jid, m_strTitle);
            String text = "亲，我参加了" + getString(R.string.app_name)
                    + "手机app的一个活动:\"" + m_strTitle + "\"."
                    + "赶紧到安卓市场下载后参与哦~";
            Intent intent = new Intent(this, QQRegisterActivity.class);
            intent.putExtra("share", "true");
            intent.putExtra("comment", "活动不错哦~");
            intent.putExtra("summary", text);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1234 that ended with RESULT_OK are handled, and the first
        // match is used.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); //取得语音的字符
            if (matches.size() > 0) {
                int index = m_ETReply.getSelectionStart();
                Editable edit = m_ETReply.getEditableText();
                // The text goes in at the cursor when the cursor is inside the text. For example,
                // with "abc" and the cursor at 1, it goes after "a". Otherwise it is appended at
                // the end.
                if (index >= 0 && index < edit.length()) {
                    edit.insert(index, matches.get(0));
                } else {
                    edit.append(matches.get(0));
                }
            } else {
                Toast ta = Toast.makeText(CommentsListActivity.this, "亲，木有找到匹配结果", Toast.LENGTH_LONG);
                ta.show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 返回按钮：隐藏输入法并关闭界面
    public void doBefore(View v) {
        Helper.HideIME(getWindow(), this);
        finish();
    }

    public void hideReply(View v) {
        // Hiding the area is enough to post plain comments again, because the post checks
        // visibility and not the stored id.
        m_ReplyArea.setVisibility(View.GONE);
    }

    /**
     * Tapping opens the reply area directly, while a long press goes through the context menu.
     */
    void onLongClickListView() {
        m_listView.setOnItemLongClickListener(itemLongClick);
        m_listView.setOnItemClickListener(itemClick);
        registerForContextMenu(m_listView); // 注册ContextMenu到 listView
    }

    @Override
    // 长按ListItem的反响，显示menu
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The single item has id 0, which onContextItemSelected matches.
        menu.add(0, 0, 0, "回复");
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int menuId = aItem.getItemId();
        boolean res = false;
        switch (menuId) {
            case 0:

                // The stored target is applied only if a tap or long press captured a non-empty
                // id. The menu event counts as handled in every case.
                if (!m_replyCommentID.equals("")) {
                    m_ReplyArea.setVisibility(View.VISIBLE);
                    m_TVReply.setText(m_replyCommentContent);
                    m_TVid.setText(m_replyCommentID);
                }

                res = true;
                break;
        }
        return res;
    }

    /**
     * Appends the fetched rows to the rows already held and sorts them all again by "time" through
     * Helper.SortByTime. The first call creates the adapter, and later calls notify the one
     * wrapped in the HeaderViewListAdapter. An empty page still refreshes the list and its height.
     */
    void initData() {
        int count = m_commentObj.getLength();

        if (count >= 1) {
            for (int i = 0; i < count; i++) {
                m_commentList.add(m_commentObj.getObj(i));
            }

            //排序
            Collections.sort(m_commentList, new Helper.SortByTime("time"));
        }

        HeaderViewListAdapter ha = (HeaderViewListAdapter) m_listView.getAdapter();
        if (ha != null) {
            //更新值
            CommentItemAdapter adp = (CommentItemAdapter) ha.getWrappedAdapter();
            if (adp != null) {
                adp.notifyDataSetChanged();
            } else {
                Log.i("error", "adp is null!!");
            }
        } else {
            CommentItemAdapter dia = new CommentItemAdapter(this);
            m_listView.setAdapter(dia);
        }
        setListViewHeightBasedOnChildren(m_listView);
        Helper.HideIME(getWindow(), this);
    }

    /**
     * Copies "user_name" into "from_nick" because rows show "from_nick". It also clears the input,
     * adds one to the total so floor numbers stay right, and puts the comment first. If
     * "user_name" is missing, the row's name stays unset.
     */
    void addCommentItem(JSONObject objCommentItem) {
        try {
            objCommentItem.put("from_nick", objCommentItem.getString("user_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        m_ETReply.setText("");

        m_nCountCommentTotal++;

        if (m_commentList.size() > 0) {
            m_commentList.add(0, objCommentItem);
        } else {
            m_commentList.add(objCommentItem);
        }

        HeaderViewListAdapter ha = (HeaderViewListAdapter) m_listView.getAdapter();
        if (ha != null) {
            //更新值
            CommentItemAdapter adp = (CommentItemAdapter) ha.getWrappedAdapter();
            if (adp != null) {
                adp.notifyDataSetChanged();
            } else {
                Log.i("error", "adp is null!!");
            }
        } else {
            CommentItemAdapter dia = new CommentItemAdapter(this);
            m_listView.setAdapter(dia);
        }
        setListViewHeightBasedOnChildren(m_listView);
        Helper.HideIME(getWindow(), this);
    }


    /**
     * Row view holder, stored as the view's tag so reused rows skip the findViewById calls.
     */
    public class CommentData {
        public TextView TVname;
        public TextView TVcontent;
        public TextView TVtime;
        public TextView TVcid;
        public TextView TVfloor;
    }

    // 重写一个CommentItemAdapter类
    public class CommentItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public CommentItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public View getConvertView(int position) {
            // Inflates the layout id returned by getItemViewType and caches the row's text views
            // in a CommentData tag.
            View view = mInflater.inflate(getItemViewType(position), null);

            CommentData item = new CommentData();
            item.TVname = (TextView) view.findViewById(R.id.TVname);
            item.TVtime = (TextView) view.findViewById(R.id.TVtime);
            item.TVcontent = (TextView) view.findViewById(R.id.TVcontent);
            item.TVcid = (TextView) view.findViewById(R.id.TVcid);
            item.TVfloor = (TextView) view.findViewById(R.id.TVfloor);
            view.setTag(item);
            return view;
        }

        @Override
        public int getCount() {
            return m_commentList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.listview_item_comment;
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = getConvertView(position);
            } else {
                view = convertView;
            }

            CommentData item = (CommentData) view.getTag();
            try {
                JSONObject obj = m_commentList.get(position);//取得索引项的数据
                item.TVtime.setText(obj.getString("time"));
                item.TVcontent.setText(Helper.outToTextArea(obj.getString("content")));
                item.TVname.setText(obj.getString("from_nick"));
                item.TVcid.setText(obj.getString("id"));
                // The floor counts down from the total. For example, with a total of 10, position
                // 0 shows "10楼" and position 3 shows "7楼".
                int floor = m_nCountCommentTotal - position;
                item.TVfloor.setText(floor + "楼");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * 按评论时间排序
     */
    class SortByTime implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            try {
                // Returns 1 when Helper.getDiffDays gives a negative value for the two times, and
                // 0 otherwise, including when a "time" is missing.
                if (Helper.getDiffDays(o1.getString("time"), o2.getString("time")) < 0L) {
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are reported to the Baidu and Umeng analytics agents in matching pairs.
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
