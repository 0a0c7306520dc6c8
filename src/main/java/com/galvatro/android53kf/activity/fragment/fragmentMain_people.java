/*
 * Shows a pull-to-refresh, paged list of chat history rows fetched from the server configured
 * under "alias". InitData runs an AsyncTask that posts the saved search parameters plus the
 * current page to mobile_chat_msg.php. ChangeDataToShow parses the JSON reply, appends rows to
 * talkList and refreshes the SimpleAdapter bound to it. Pull-to-refresh resets to page 1, reaching
 * the last row loads the next page while rows remain, and a click opens TalkHistoryInfoActivity
 * for that row. Other code can drive the list through the static handler: message 0 replaces the
 * list with a supplied reply, and message 1 reloads when the list is empty.
 */
package com.galvatro.android53kf.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Log;
import com.galvatro.android53kf.utils.ShowLoad;
import com.galvatro.android53kf.widget.ListViewCanRefresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天历史view
 *
 */
public class fragmentMain_people extends Fragment implements Handler.Callback {
    private final static String TAG = "fragmentMain_people";
    private ListViewCanRefresh talkHistoryListView;
    private SimpleAdapter adapter;
    private Activity activity;
    /**
     * Backing list of the SimpleAdapter; each map holds the four displayed keys plus guest_id and
     * talk_id, which the item click reads.
     */
    List<Map<String, String>> talkList = new ArrayList<Map<String, String>>();
    private ConfigManger configManger;
    /**
     * Total number of rows the server reports in the reply's "count"; next-page loads stop once
     * talkList holds this many.
     */
    private int count = 0;
   private boolean isShowDialog = false;
   private  Dialog loadDialog;
    public static final String KEY_intent_uid = "Key_intent_uid";
    public static final String KEY_intent_companyid = "Key_intent_Companyid";
    public static final String KEY_intent_companyname = "Key_intent_Companyname";
    public static final String KEY_fatherName = "key_fatherName";
    public static final String KEY_childName = "Key_childName";
    public static final String KEY_childHeadimg = "Key_childHeadimg";
    public static final String KEY_childNote = "Key_chileNote";
    public static final String KEY_userid = "KEY_userid";
    public static final String KEY_isStartFriend = "KEY_isStartFriend";
    /**
     * Last reply string parsed; ChangeDataToShow ignores a reply equal to it so the same page is
     * not appended twice, and it is emptied whenever the list is cleared.
     */
    private String resultStrTemp = "";
    /**
     * One-based page requested next, sent as the "page" parameter.
     */
    private int pageNum = 1;
    /**
     * Most recent load; its status gates next-page loads, and a refresh cancels it.
     */
    private AsyncTask loadTask;
    /**
     * Static so other screens can post messages without a fragment reference; each instance's
     * onCreate replaces it, so it points at the latest one.
     */
    public static Handler handler;

    public static Handler getHandler() {
        return handler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configManger = ConfigManger.getInstance(activity.getApplicationContext());
        handler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.logD(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_vistors_view_layout,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.logD(TAG, "onActivityCreated");
        try {
            FindView();
            // FindView must run first because InitData's task uses the list view and adapter it
            // creates; any failure here is only logged, leaving the list empty.
            InitData();
        } catch (Exception e) {
            android.util.Log.e(TAG, "onActivityCreated:" + e.toString());
        }
    }

    /**
     * 初始化view
     * <p>
     * 找到view
     */
    private void FindView() {
        // 找到聊天列表
        talkHistoryListView = (ListViewCanRefresh) activity
                .findViewById(R.id.web_vistors_listview);
        talkHistoryListView.setOnItemClickListener(new itemClick());
        // Cleared before the adapter is built so rows from an earlier view of this instance do not
        // reappear.
        talkList.clear();
        adapter = new SimpleAdapter(activity, talkList,
                R.layout.item_talk_history_view, new String[] { "talkName",
                        "talkDate", "talkType", "talkTime" }, new int[] {
                R.id.talk_history_vistors_name,
                R.id.talk_history_vistors_date,
                R.id.talk_history_vistors_type,
                R.id.talk_history_vistors_time });
        talkHistoryListView.setAdapter(adapter);
        // 设置下啦刷新
        talkHistoryListView.setonRefreshListener(new refreshList());
        // 设置终点监听事件
        talkHistoryListView.setOnLastItemVisibleListener(new loadNextList());
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 根据查询的条件显示聊天历史
     */
    private void InitData() {
        // Each call starts a new task for the current pageNum and its rows are appended, so
        // callers reset talkList and pageNum first when they want page 1 only.
        loadTask = new AsyncTask() {

            @Override
            protected void onPreExecute() {
                android.util.Log.i(TAG, "AsyncTask");
                // The dialog is created once and reused by later loads; it is shown only while
                // isShowDialog is true, but onPostExecute dismisses it whenever it is showing.
                if (loadDialog == null) {
                    loadDialog = ShowLoad.createLoadingDialog(activity,
                            "玩命加载中,请稍候....", false);
                }
                if (isShowDialog) {
                    loadDialog.show();
                }
                talkHistoryListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }

            @Override
            protected Object doInBackground(Object... params) {
                talkHistoryListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                Map<String, String> param = Filestool
                        .getSearchParameters(activity);
                // Example: on the third page the search parameters gain page=3.
                param.put("page", pageNum + "");
                String url = ConfigManger.getInstance(activity).getString("alias");
                return new Http53PostClient().httpBeginPost("http://" + url + "/impl/mobile_chat_msg.php",
                        param);
            }

            @Override
            protected void onPostExecute(Object result) {
                talkHistoryListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                talkHistoryListView.onRefreshComplete();
                if (loadDialog.isShowing()) {
                    loadDialog.dismiss();
                }
                // A null reply hides the whole list; rows already in talkList are kept but not
                // shown.
                if (result == null) {
                    talkHistoryListView.setVisibility(View.GONE);
                    return;
                }
                ChangeDataToShow(result.toString());
            }

        }.execute("");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 0 carries a full reply in obj and replaces the list with it; what 1 reloads page 1
        // only when nothing is loaded. Returning false lets the Handler's own handleMessage also
        // run.
        switch (msg.what) {
            case 0:
                talkList.clear();
                resultStrTemp = "";
                ChangeDataToShow(msg.obj.toString());
                break;
            case 1:
                if (talkList.size() == 0) {
                    pageNum = 1;
                    InitData();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 转换数据 显示
     *
     * @param result 后台传来的数据
     */
    private void ChangeDataToShow(String result) {
        try {
            // Identical consecutive replies are dropped, which is why every caller that clears
            // talkList also empties resultStrTemp.
            if (result == null || resultStrTemp.equals(result))
                return;
            resultStrTemp = result;
            JSONObject json = new JSONObject(result);
            // count arrives as a string and is parsed; a non-numeric value throws and aborts the
            // whole reply.
            count = Integer.valueOf(json.getString("count"));
            JSONArray jsonArray = json.getJSONArray("list");
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                Map<String, String> map = new HashMap<String, String>();
                // The name falls back to guest_id when guest_name is empty or the literal text
                // "null"; e.g. guest_name "null" with guest_id "g7" gives talkName "g7".
                map.put("talkName", ("" + jsonArray.getJSONObject(i).getString("guest_name")).length() != 0
                                && !("null").equals(jsonArray.getJSONObject(i).getString("guest_name"))
                                ? jsonArray.getJSONObject(i).getString(
                                "guest_name")
                                : jsonArray.getJSONObject(i).getString(
                                "guest_id"));
                map.put("talkDate", jsonArray.getJSONObject(i).getString(
                        "talk_time"));
                // The source falls back to "直接访问" under the same empty-or-"null" rule.
                map.put("talkType", ("" + jsonArray.getJSONObject(i).getString(
                        "se")).length() != 0
                        && !("null").equals(jsonArray.getJSONObject(i)
                        .getString("se")) ? jsonArray.getJSONObject(i)
                        .getString("se") : "直接访问");
                map.put("talkTime", jsonArray.getJSONObject(i).getString(
                        "chat_time"));
                map.put("guest_id",jsonArray.getJSONObject(i).getString("guest_id"));
                map.put("talk_id",jsonArray.getJSONObject(i).getString("thid"));
                talkList.add(map);
            }
            adapter.notifyDataSetChanged();
            // Reports the total to the main screen as message what 1 with the count boxed in obj.
            Main53kf.getHandle().sendMessage(Message.obtain(null, 1, count));
            // A count of 0 hides the list; otherwise the list is made visible again if it was
            // hidden, e.g. after an earlier null reply.
            if (count == 0) {
                talkHistoryListView.setVisibility(View.GONE);
            } else if (!talkHistoryListView.isShown()) {
                talkHistoryListView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Parsing stops at the first bad entry; rows appended before it stay in talkList.
            e.printStackTrace();
        }
    }

    // 点击事件监听器
    class onBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {

                    default:
                        break;
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "onBtnClickListener:" + e.toString());
            }

        }

    }

    // 下拉刷新监听器
    class refreshList implements ListViewCanRefresh.OnRefreshListener {

        @Override
        public void onRefresh() {
            // A page still on its way belongs to the list before this refresh.
            if (loadTask != null) loadTask.cancel(false);
            // cancel(false) lets the running request finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so that reply never reaches the cleared list.
            talkList.clear();
            pageNum = 1;
            resultStrTemp = "";
            InitData();
        }

    }

    // 设置终点监听事件
    class loadNextList implements
            ListViewCanRefresh.OnLastItemVisibleListener {

        @Override
        public void onLastItemVisible() {
            // Loads the next page only while rows remain and the last load has finished; e.g.
            // count 45 with 20 rows loaded moves pageNum from 1 to 2.
            if (talkList.size() < count && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                pageNum++;
                InitData();
            }
        }

    }

    // 浏览聊天窗口点击
    class itemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent = new Intent(activity, TalkHistoryInfoActivity.class);
            // Adapter positions run one ahead of talkList indices, so position 1 maps to the first
            // row.
            intent.putExtra("guestName", talkList.get(position - 1).get("talkName"));
            intent.putExtra("guestid",talkList.get(position-1).get("guest_id"));
            intent.putExtra("talk_id",talkList.get(position-1).get("talk_id"));
            activity.startActivity(intent);
        }

    }


}
