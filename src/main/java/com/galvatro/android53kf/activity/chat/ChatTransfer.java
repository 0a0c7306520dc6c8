/*
 * Lets the user hand the current chat to another agent or to a robot. On creation it sends a list
 * request through MessageManager and shows a loading dialog. Replies arrive through the
 * Tcp53MinaIoDisposeHandler callback as command 105036 (the list) and command 105034 (the transfer
 * result). The list is parsed into two parallel lists, fathergroups and childgroups, which
 * TransferAdapter displays and which record the user's selection. Commit builds a robot or agent
 * transfer body from that selection and sends it. On success the screen returns to ChatFriend with
 * its original extras.
 */
package com.galvatro.android53kf.activity.chat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.Tcp53Service.MessageManager;
import com.galvatro.android53kf.Tcp53Service.Tcp53MinaIoDisposeHandler;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.adapter.TransferAdapter;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.ShowLoad;
import com.galvatro.android53kf.widget.DialogNotice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatTransfer extends MainFragmentActivity implements View.OnClickListener {


    // 返回按钮，提交按钮
    private Button btncance, btncommit;
    // 展示列表
    private ExpandableListView customList;
    // 适配器
    private TransferAdapter adapter;
    // 父组
    private List<Map<String, Object>> fathergroups = new ArrayList<>();
    // 子组
    private List<List<Map<String, Object>>> childgroups = new ArrayList<>();
    // 配置类
    private ConfigManger configManger;
    // TAG
    private static final String TAG = "fragmentMain_transfer";
    // 加载圈
    private Dialog loadDialog;
    /**
     * Created only in sendTransferRequest, and dismissed by the 105034 reply, so that reply is
     * expected only after a request was sent from this screen.
     */
    private Dialog requestDialog;
    // 消息处理
    private Tcp53MinaIoDisposeHandler tcp53MinaIoDisposeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_transfer);
        findView();
        // initData must run before setListener, which passes the adapter, and before
        // getTransferList, so that configManger and the reply callback exist before the request
        // goes out.
        initData();
        setListener();
        getTransferList();
    }

    public void findView() {
        customList = (ExpandableListView) this.findViewById(R.id.customservice_list);

        btncance = (Button) this.findViewById(R.id.custem_sevice_cance);
        btncommit = (Button) this.findViewById(R.id.custem_sevice_commit);
    }

    private void initData() {
        // Obtained separately from the inherited config field; it supplies the two TCP addresses
        // used by both requests.
        configManger = ConfigManger.getInstance(ChatTransfer.this);
        // The adapter holds the same list objects that resolveTransferListResult appends to, so
        // notifyDataSetChanged is enough to show new rows.
        adapter = new TransferAdapter(ChatTransfer.this, fathergroups, childgroups);
        customList.setAdapter(adapter);
        tcp53MinaIoDisposeHandler = new Tcp53MinaIoDisposeHandler(this);
        tcp53MinaIoDisposeHandler.setCallBackTcpLinstener(new Tcp53MinaIoDisposeHandler.CallBackTcpLinstener() {
            @Override
            public void handleCallBack(int Handler_CMD, Object m) {
                switch (Handler_CMD) {
                    // Transfer reply: m is either the string "fail" or any other value, which is
                    // treated as success.
                    case 105034: {
                        // Dismissed first, so a retry can create and show a fresh request dialog.
                        requestDialog.dismiss();
                        if (m.equals("fail")) {
                            final DialogNotice dialogNotice = new DialogNotice(ChatTransfer.this, R.style.DialogWithTwoBtn, 100, false);
                            dialogNotice.setTitlText("提示");
                            dialogNotice.setContentText("转接失败？");
                            dialogNotice.getBtn01().setText("重试");
                            dialogNotice.getBtn02().setText("返回");
                            dialogNotice.getBtn01().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogNotice.dismiss();
                                    // The retry reuses the selection that is still held in the
                                    // adapter.
                                    sendTransferRequest();
                                }
                            });
                            dialogNotice.getBtn02().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Leaves through returnChat, which finishes this activity
                                    // while the notice is still open.
                                    returnChat();
                                }
                            });
                            dialogNotice.show();
                        } else {
                            Filestool.ShowToast(ChatTransfer.this, "转接成功");
                            returnChat();
                        }
                        break;
                    }
                    // 客服列表返回
                    case 105036: {
                        // Any value other than "fail" is cast to JSONObject, so a reply of another
                        // type would throw here.
                        if (m.equals("fail")) {
                            final DialogNotice dialogNotice = new DialogNotice(ChatTransfer.this, R.style.DialogWithTwoBtn, 100, false);
                            dialogNotice.setTitlText("提示");
                            dialogNotice.setContentText("获取客服分组信息失败？");
                            dialogNotice.getBtn01().setText("重试");
                            dialogNotice.getBtn02().setText("返回");
                            dialogNotice.getBtn01().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogNotice.dismiss();
                                    // getTransferList creates a new loadDialog; the old one is
                                    // already closed by the dismiss below.
                                    getTransferList();
                                }
                            });
                            dialogNotice.getBtn02().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    returnChat();
                                }
                            });
                            dialogNotice.show();
                        } else
                            resolveTransferListResult((JSONObject) m);
                        // Runs on both paths, so the loading dialog from getTransferList closes
                        // whether or not a list was parsed.
                        adapter.notifyDataSetChanged();
                        loadDialog.dismiss();
                        break;
                    }
                }
            }
        });
    }

    private void setListener() {
        customList.setOnChildClickListener(adapter);
        btncance.setOnClickListener(ChatTransfer.this);
        btncommit.setOnClickListener(ChatTransfer.this);
    }

    // 获取客服列表
    public void getTransferList() {
        // Sending is a two-step sequence: MessageManager.getMessage with the local and service
        // addresses from config, then sendJsonMessage with the same body.
        String isltbody = MessageManager.getILSTbody(ChatTransfer.this);
         MessageManager.getMessage(ChatTransfer.this, configManger.getString("TCP_localAdress"),
                configManger.getString("TCP_ServiceAdress"), isltbody, 10);
        MessageManager.sendJsonMessage(isltbody);
        // Stays up until the 105036 reply dismisses it.
        loadDialog = ShowLoad.createLoadingDialog(ChatTransfer.this,
                "正在加载客服列表", false);
        loadDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custem_sevice_cance: {
                finish();
                break;
            }
            case R.id.custem_sevice_commit: {
                sendTransferRequest();
                break;
            }
        }
    }

    /**
     * Reopens the chat with the extras it was opened with (the chat below is replaced) and
     * finishes this screen so Back does not return to it.
     */
    public void returnChat() {
        Intent chatIntent = new Intent(ChatTransfer.this, ChatFriend.class);
        chatIntent.putExtras(getIntent());
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(chatIntent);
        this.finish();
    }

    // 解析客服分组信息
    public void resolveTransferListResult(Object m) {
        // Expects a JSON object whose groupdatas and robotdatas fields hold JSON array text. A
        // missing key or malformed entry throws JSONException, which is only printed, and the
        // groups appended before the failure are kept.
        try {
            JSONObject jsObject = new JSONObject(String.valueOf(m));
            JSONArray gJsonArray = new JSONArray(jsObject.getString("groupdatas"));
            JSONArray rJsonArray = new JSONArray(jsObject.getString("robotdatas"));
            // When both arrays are empty, nothing is appended and the list shows no groups.
            if (0 != gJsonArray.length() || 0 != rJsonArray.length()) {
                // 解析客服
                for (int i = 0; i < gJsonArray.length(); i++) {
                    // Each group becomes a map with one entry, from its display name to its child
                    // list. That same child list is appended to childgroups, so index i in
                    // fathergroups and in childgroups refers to the same group.
                    Map<String, Object> groupMap = new HashMap<String, Object>();
                    List<Map<String, Object>> childinfo = new ArrayList<Map<String, Object>>();
                    JSONObject jsObject2 = gJsonArray.getJSONObject(i);
                    String groupname = jsObject2.getString("group_name");
                    // A group with an empty name is listed as 未分组.
                    if ("".equals(groupname)) groupname = "未分组";
                    String workers = jsObject2.getString("workerdatas");
                    JSONArray workersarry = new JSONArray(workers);
                    for (int j = 0; j < workersarry.length(); j++) {
                        Map<String, Object> childMap = new HashMap<String, Object>();
                        JSONObject jSObject3 = workersarry.getJSONObject(j);
                        String workname = jSObject3.getString("bname");
                        String workerid = jSObject3.getString("worker_id");
                        String id6d = jSObject3.getString("id6d");
                        // Agents keep id6d, which sendTransferRequest sends as the transfer
                        // target; robot entries below store only workerid.
                        childMap.put("id6d", id6d);
                        childMap.put("workerid", workerid);
                        // Names are HTML-decoded for display, e.g. "&amp;" becomes "&".
                        childMap.put("workername", String.valueOf(Html.fromHtml(workname)));
                        childinfo.add(childMap);
                    }
                    childgroups.add(childinfo);
                    groupMap.put(String.valueOf(Html.fromHtml(groupname)), childinfo);
                    fathergroups.add(groupMap);
                }
                // 解析机器人
                if (0 != rJsonArray.length()) {
                    // All robots go into one extra group after the agent groups, named 机器人, and
                    // sendTransferRequest recognises robots by that exact name. For example, with
                    // two agent groups the robots are group index 2.
                    String robotgroupname = "机器人";
                    Map<String, Object> groupMap = new HashMap<String, Object>();
                    List<Map<String, Object>> childinfo = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < rJsonArray.length(); i++) {
                        Map<String, Object> childMap = new HashMap<String, Object>();
                        JSONObject jSObject3 = rJsonArray.getJSONObject(i);
                        String robotname = jSObject3.getString("robot_name");
                        String robotid = jSObject3.getString("robot_id");
                        childMap.put("workerid", robotid);
                        childMap.put("workername", String.valueOf(Html.fromHtml(robotname)));
                        childinfo.add(childMap);
                    }
                    childgroups.add(childinfo);
                    groupMap.put(robotgroupname, childinfo);
                    fathergroups.add(groupMap);
                }
            }
        } catch (
                JSONException e
                )

        {
            // Parsing stops at the first bad entry without notifying the user; the caller still
            // refreshes the adapter and closes the loading dialog.
            e.printStackTrace();
        }

    }

    public void sendTransferRequest() {
        // The adapter reports no selection as -1 for both the child index and the group index.
        if (adapter.getSelectedchild() == -1 && adapter.getSelectedgroup() == -1) {
            Filestool.ShowToast(ChatTransfer.this, "请选择客服后再进行转接");
        } else {
            String transferBody;
            Map<String, Object> gMap = fathergroups.get(adapter.getSelectedgroup());
            String groupname = "";
            // Each group map has exactly one key, its display name, so after the loop groupname
            // holds that key.
            Set<String> set = gMap.keySet();
            if (set != null) {
                Iterator<String> iterator = set.iterator();
                while (iterator.hasNext()) {
                    groupname = iterator.next();
                }
            }
            // Robot targets use workerid, which holds robot_id, with getISRTbody. Agent targets
            // use id6d with getISWHbody and "0". Both pass the chat's userid extra.
            if ("机器人".equals(groupname)) {
                String did = (String) childgroups.get(adapter.getSelectedgroup()).get(adapter.getSelectedchild()).get("workerid");
                transferBody = MessageManager.getISRTbody(ChatTransfer.this, did, getIntent().getStringExtra("userid"));
            } else {
                String did = (String) childgroups.get(adapter.getSelectedgroup()).get(adapter.getSelectedchild()).get("id6d");
                transferBody = MessageManager.getISWHbody(ChatTransfer.this, did, "0", getIntent().getStringExtra("userid"));
            }

             // Same send sequence as getTransferList; the reply comes back as command 105034.
             MessageManager.getMessage(ChatTransfer.this,
                    configManger.getString("TCP_localAdress"),
                    configManger.getString("TCP_ServiceAdress"), transferBody, 10);
            MessageManager.sendJsonMessage(transferBody);
            requestDialog = ShowLoad.createLoadingDialog(ChatTransfer.this,
                    "正在请求转接", false);
            requestDialog.show();
        }
    }

}
