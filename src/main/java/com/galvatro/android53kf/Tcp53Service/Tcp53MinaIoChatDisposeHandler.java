/*
 * Receives chat protocol commands posted to an Android Handler, turns each one into a
 * Tcp53SQSTResponse chat record, and stores, notifies or broadcasts it. handleMessage switches on
 * msg.what. Acknowledgements (AQST, RLM) mark stored messages as sent. Guest and agent messages
 * (TQST, IQST) are normalized, and media is first downloaded through DownResHelper, whose callback
 * resumes at SaveAndSend. Connect, logout and transfer commands build system notices. Every chat
 * record ends in SaveAndSend, which refreshes the guest-name cache, inserts the row and either
 * hands it to the open chat's listener or sends an ordered broadcast. The singleton shares static
 * state (leaveList, allGuestName, the handler and dbMethod), and getInstance both creates the
 * Handler and sets dbMethod.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbMessage;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Response.Tcp53AQSTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53RLMResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53SQSTResponse;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.AddressUtils;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.DownResHelper;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Notification53Manager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton built by getInstance; messages posted to the Handler it creates are handled one at a
 * time, in posting order, on that Handler's Looper thread.
 */
public class Tcp53MinaIoChatDisposeHandler implements Handler.Callback {
    private static final String TAG = "TcpIoChatDisposeHandler";
    /**
     * Static, assigned by the constructor and by setHandler; disposeISWI re-posts replayed
     * messages through it, so replacing it reroutes them.
     */
    private static Handler handler;
    private static Tcp53MinaIoChatDisposeHandler tcp53MinaIoChatDisposeHandler = null;
    private Context context;


    private List<String> talk_ids = new ArrayList<>();
    private CallBackTcpChatLinstener tcpChatLinstener;
    /**
     * Ids of parties with an open conversation: TQST adds sender and receiver, IQST the receiver,
     * CLNK the guest, while IULN and CULN remove the guest. A contains check before each add keeps
     * ids unique.
     */
    private static ArrayList<String> leaveList = new ArrayList<>();
    /**
     * Id of the peer whose chat is open, set by the two-argument setTcpChatLinstener and emptied
     * by onStop; SaveAndSend compares each record's sid and did with it to choose between the
     * listener and a broadcast.
     */
    private String userid;
    /**
     * Static and reassigned on every getInstance call, so it always holds the instance for the
     * latest context passed in.
     */
    private static SqlDbMethod dbMethod;
    private Boolean leaveNoticePending = false;

    private static List<Map<String, String>> talkIdList = new ArrayList<>();
    private static Map<String, List<String>> talkIdMap = new HashMap<>();
    private UserStatusListener userstatuslistener;
    /**
     * Cache of userid to nickname from the User table, reloaded by every getInstance call and
     * updated by SaveAndSend when a message carries a different guest name.
     */
    private static Map<String, String> allGuestName = new HashMap<>();

    /**
     * Creates the instance once, but on every call reassigns dbMethod and reloads allGuestName
     * with a full User table read; disposeISWI calls it twice per replayed message. The first call
     * must come from a thread with a Looper, because the constructor creates a Handler.
     */
    public static Tcp53MinaIoChatDisposeHandler getInstance(Context context) {
        if (tcp53MinaIoChatDisposeHandler == null) {
            tcp53MinaIoChatDisposeHandler = new Tcp53MinaIoChatDisposeHandler(context);
        }

        dbMethod = SqlDbMethod.getInstance(context);
        tcp53MinaIoChatDisposeHandler.getAllGuestName();
        return tcp53MinaIoChatDisposeHandler;
    }

    /**
     * Returns the live static list, not a copy, so callers see later additions and removals, and
     * their own changes affect the contains checks in this class.
     */
    public static ArrayList<String> getLeaveList() {
        return leaveList;
    }

    /**
     * Parses a two-digit-year timestamp in the yy-MM-dd HH:mm:ss pattern, in the default time
     * zone, into epoch milliseconds; an unparseable string is logged and yields 0.
     */
    public static long dateToLong(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        long ondatetime = 0;
        try {
            java.util.Date bdate = dateFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(bdate);
            ondatetime = cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ondatetime;
    }

    /**
     * Keeps the application context so the singleton does not hold on to the Context passed in.
     * The Handler binds to the calling thread's Looper with this object as its callback.
     */
    private Tcp53MinaIoChatDisposeHandler(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(this);
    }

    /**
     * Clears and refills the cache only when the query returns a list; a null result keeps the
     * previous entries.
     */
    private void getAllGuestName() {
        List<User> users = dbMethod.SelectSQL("select * from User", new String[]{}, new User());
        if (users != null) {
            allGuestName.clear();
            for (User u: users) {
                allGuestName.put(u.getUserid(), u.getNickname());
            }
        }
    }

    /**
     * Dispatches on msg.what, with msg.obj carrying the command's JSON text; the cases wrap their
     * parsing in try blocks so a malformed message ends only its own case. Returning false lets
     * the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        getHandler().obtainMessage();
        String cmd = null;
        String jsonStr = null;
        Gson gson = null;
        // cmd is still null here, so this branch runs whenever obj is set, and obj must then be a
        // String for the cast to succeed.
        if (null != msg.obj && !"ISWI".equals(cmd)) {
            jsonStr = (String) msg.obj;
            gson = new Gson();
        }
        switch (msg.what) {
            // Acknowledgement of a sent message, parsed with fastjson: the id field is the markid
            // of the local row, and the row's time becomes the local receipt time rather than any
            // time from the server.
            case Tcp53MinaIoDisposeHandler.Handler_AQST:
                try {
                    Tcp53AQSTResponse tcp53AQSTResponse = new Tcp53AQSTResponse();
                    Tcp53AQSTResponse.Detail detail =tcp53AQSTResponse.new Detail();
                    detail.setTime(System.currentTimeMillis());
                    JSONObject jsonObject = (JSONObject)JSON.parse(jsonStr);
                    detail.setMarkid(jsonObject.getString("id"));
                    tcp53AQSTResponse.setDetail(detail);

                    // The listener hears of the acknowledgement only when the update reports success.
                    boolean flag =dbMethod.execSQL("update Message set time =? ,issend =1 where markid =?",
                            new String[]{String.valueOf(tcp53AQSTResponse.getDetail().getTime()),tcp53AQSTResponse.getDetail().getMarkid()});
                    if(flag){
                        if (tcpChatLinstener != null) {
                            tcpChatLinstener.CallBackChat(Tcp53MinaIoDisposeHandler.Handler_AQST, tcp53AQSTResponse);
                        }else {
                            Logger.e("Handler_AQST 没有设置监听");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "AQST " + e.toString());
                }
                break;
            case Tcp53MinaIoDisposeHandler.Handler_RLM:
                // The ack of a leave-message reply marks it sent, like 105007 for a chat message.
                try {
                    // Unlike AQST, both the stored time and the markid come from the parsed
                    // details.
                    Tcp53RLMResponse rlm = gson.fromJson(jsonStr, Tcp53RLMResponse.class);
                    if (dbMethod.execSQL("update Message set time =? ,issend =1 where markid =?",
                            new String[]{String.valueOf(rlm.getDetails().getTime()), rlm.getDetails().getMarkid()}) && tcpChatLinstener != null) {
                        tcpChatLinstener.CallBackChat(Tcp53MinaIoDisposeHandler.Handler_RLM, rlm);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "RLM " + e.toString());
                }
                break;
            // Message from a guest. The type decides the path: images (2) and voice (3) are
            // downloaded first and stored from downFileCallback, while anything else is stored at
            // once. Any exception ends the case silently.
            case Tcp53MinaIoDisposeHandler.Handler_TQST:
                try {
                    Tcp53SQSTResponse tcp53SQSTResponse = gson.fromJson(jsonStr, Tcp53SQSTResponse.class);
                    Log.i("----tqst", tcp53SQSTResponse.toString());
                    // type starts as 1 but is written back only for images and voice, so a text
                    // message keeps whatever type the JSON carried, and only 2 or 3 take the
                    // download path.
                    String type = "1";
                    if (Filestool.findImageTag(tcp53SQSTResponse.getMsg())) {
                        type = "2";
                        tcp53SQSTResponse.setType(type);
                        int GIMGStartIndex = tcp53SQSTResponse.getMsg().indexOf("[IMG]");
                        if (GIMGStartIndex > 0) {
                            int GIMGEndIndex = tcp53SQSTResponse.getMsg().indexOf("[/IMG]");
                            String s = tcp53SQSTResponse.getMsg().substring(0, GIMGStartIndex);
                            String imgs = tcp53SQSTResponse.getMsg().substring(GIMGStartIndex, GIMGEndIndex);
                            StringBuilder sp = new StringBuilder();
                            sp.append(s).append(",").append(imgs);
                            String msgPic = sp.toString().replace("http://", "");
                            tcp53SQSTResponse.setMsg(msgPic);
                        } else if (GIMGStartIndex == 0) {
                            int GIMGEndIndex = tcp53SQSTResponse.getMsg().indexOf("[/IMG]");
                            String imgs = tcp53SQSTResponse.getMsg().substring(0, GIMGEndIndex);
                            String s = tcp53SQSTResponse.getMsg().substring(GIMGEndIndex + 6, tcp53SQSTResponse.getMsg().length());
                            StringBuilder sp = new StringBuilder();
                            sp.append(imgs).append(",").append(s);
                            String msgPic = sp.toString().replace("http://", "");
                            tcp53SQSTResponse.setMsg(msgPic);
                        }
                    } else if (Filestool.findVoiceTag(tcp53SQSTResponse.getMsg())) {
                        type = "3";
                        tcp53SQSTResponse.setType(type);
                        String url = tcp53SQSTResponse.getMsg().replaceAll("\\[\\/voice\\]", "").replace("http://", "");
                        tcp53SQSTResponse.setMsg(url);
                    }

                    if (tcp53SQSTResponse != null) {
                        if ("3".equals(tcp53SQSTResponse.getType())) {
                            DownResHelper.getInitDownResHelper().setBackLinstener(new downFileCallback());
                            DownResHelper.getInitDownResHelper().downFile(10102, tcp53SQSTResponse);
                        } else if ("2".equals(tcp53SQSTResponse.getType())) {
                            DownResHelper.getInitDownResHelper().setBackLinstener(new downFileCallback());
                            DownResHelper.getInitDownResHelper().downFile(10104, tcp53SQSTResponse);
                        } else {
                            // An empty text is replaced by the conversation-established system
                            // notice with isLeave 2; left empty with isLeave 0, SaveAndSend would
                            // drop the record.
                            if (tcp53SQSTResponse.getMsg().equals("")) {
                                tcp53SQSTResponse.setMsg("系统提示:访客建立对话成功");
                                tcp53SQSTResponse.setIsLeave(2);
                            }
                            if (!leaveList.contains(tcp53SQSTResponse.getSid())) {
                                leaveList.add(tcp53SQSTResponse.getSid());
                            }
                            SaveAndSend(tcp53SQSTResponse);
                        }
                        // The receiver is recorded for every type, while the sender is recorded
                        // only on the text path above.
                        if (!leaveList.contains(tcp53SQSTResponse.getDid())) {
                            leaveList.add(tcp53SQSTResponse.getDid());
                        }
                    }
                } catch (Exception e) {
                }
                break;

            // Message sent by an agent, the form disposeISWI posts for sender p. Its plain fields
            // are read with org.json, and it starts unread with isLeave 0.
            case Tcp53MinaIoDisposeHandler.Handler_IQST:

                try {
                    org.json.JSONObject srcjson = new org.json.JSONObject(jsonStr);
                    Tcp53SQSTResponse tqt = new Tcp53SQSTResponse();
                    tqt.setIsLeave(0);
                    tqt.setDid(srcjson.getString("did"));
                    tqt.setIsread(0);
                    if (!leaveList.contains(tqt.getDid())) {
                        leaveList.add(tqt.getDid());
                    }
                    tqt.setSid(srcjson.getString("sid"));
                    if (Filestool.findImageTag(srcjson.getString("msg"))) {
                        tqt.setType("2");
                        String tstmsg = srcjson.getString("msg");
                        int indxofmsg = tstmsg.indexOf("?");
                        if (indxofmsg > 0)
                            tstmsg = tstmsg.substring(0, indxofmsg);
                        tqt.setMsg(tstmsg.replace("http://", "").replaceAll("\\[\\/IMG\\]",""));
                    } else {
                        tqt.setType("1");
                        tqt.setMsg(srcjson.getString("msg"));
                    }
                    // The time field must be a numeric string, since it is parsed as a long.
                    tqt.setTime(Long.parseLong(srcjson.getString("time")));
                    tqt.setD_dwid(srcjson.getString("dwid"));
                    if ("2".equals(tqt.getType())) {
                        DownResHelper.getInitDownResHelper().setBackLinstener(new downFileCallback());
                        DownResHelper.getInitDownResHelper().downFile(10104, tqt);
                    } else {
                        SaveAndSend(tqt);
                    }
                } catch (JSONException e) {
                    Log.i("---iqst", e.toString());
                    e.printStackTrace();
                }
                break;
            // Guest went offline. For cmd ISWO, the agent side is the logged-in user from config;
            // otherwise it is the id6d field. Both paths stamp end_time plus guest_id with the
            // current time. The notice then goes through SaveAndSend, the status listener hears
            // userLogout, and the guest leaves leaveList.
            case Tcp53MinaIoDisposeHandler.Handler_IULN:
                try {
                    org.json.JSONObject json = new org.json.JSONObject(jsonStr);
                    Log.i("----IULN命令的参数", json.toString());

                    Tcp53SQSTResponse tqt = new Tcp53SQSTResponse();
                    String cmds = json.getString("cmd");

                    if ("ISWO".equals(cmds)) {
                        tqt.setDid(ConfigManger.getInstance(context).getString("UserId"));
                        tqt.setSid(json.getString("guest_id"));
                        tqt.setD_dwid(ConfigManger.getInstance(context).getString("CompanyId"));

                        ConfigManger.getInstance(context).setLong("end_time" + json.getString("guest_id"), System.currentTimeMillis());
                        ConfigManger.getInstance(context).setLong("end_time" + json.getString("guest_id"), System.currentTimeMillis());
                    } else {
                        tqt.setDid(json.getString("id6d"));
                        tqt.setSid(json.getString("guest_id"));
                        tqt.setD_dwid(ConfigManger.getInstance(context).getString("CompanyId"));

                        ConfigManger.getInstance(context).setLong("end_time"+json.getString("guest_id"), System.currentTimeMillis());
                        ConfigManger.getInstance(context).setLong("end_time"+json.getString("guest_id"), System.currentTimeMillis());
                    }
                    // isLeave 1 also makes SaveAndSend set the same offline text, mark it read and
                    // flag the next broadcast as a system notice.
                    tqt.setIsLeave(1);
                    tqt.setIsread(0);
                    tqt.setMsg("系统提示:对方已经离线");
                    tqt.setType("1");
                    tqt.setTime(new Date().getTime());
                    tqt.setS_dwid("0");
                    SaveAndSend(tqt);
                    if (userstatuslistener != null) {
                        userstatuslistener.userLogout(tqt.getSid());
                    }
                    if (leaveList.contains(tqt.getSid())) {
                        leaveList.remove(tqt.getSid());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Guest connected. Per-guest settings are keyed by a prefix plus guest_id: search,
            // start_time set to now, end_time reset to 0, the guest IP and the keyword,talk_page
            // pair.
            case Tcp53MinaIoDisposeHandler.Handler_CLNK:
                try {
                    org.json.JSONObject json = new org.json.JSONObject(jsonStr);
                    if (!json.isNull("search")) {
                        ConfigManger.getInstance(context).setString("search"+json.getString("guest_id"), json.getString("search"));
                    }
                    ConfigManger.getInstance(context).setLong("end_time"+json.getString("guest_id"), 0);
                    ConfigManger.getInstance(context).setLong("start_time"+json.getString("guest_id"), System.currentTimeMillis());

                    Tcp53SQSTResponse tqt = new Tcp53SQSTResponse();
                    if (!json.isNull("guest_ip")) {
                        ConfigManger.getInstance(context).setString("orguest_ip"+json.getString("guest_id"), json.getString("guest_ip"));
                        // AddressUtils is built with the guest id as well as the IP, so the
                        // address lookup is tied to that guest.
                        AddressUtils addressUtils = new AddressUtils(context, json.getString("guest_id"));
                        addressUtils.getAddresses(json.getString("guest_ip"));
                        tqt.setGuest_ip(json.getString("guest_ip"));
                    }
                    // keyword is read whenever talk_page is present; if keyword is absent,
                    // getString throws and the catch below ends the case before the notice is
                    // saved.
                    if (!json.isNull("talk_page")) {
                        String keywordAndPage = json.getString("keyword") + "," + json.getString("talk_page");
                        ConfigManger.getInstance(context).setString("msg"+json.getString("guest_id"), keywordAndPage);
                    }

                    // With isLeave 2, SendToChatFriend checks notion_talk_create for this notice,
                    // and SendBroadcastSQST marks it as a system notification.
                    tqt.setIsLeave(2);
                    ConfigManger configManger = ConfigManger.getInstance(CrashApplication.appContext);
                    tqt.setDid(configManger.getString("UserId"));
                    tqt.setIsread(0);
                    tqt.setMsg("系统提示:访客建立对话成功");
                    tqt.setSid(json.getString("guest_id"));
                    tqt.setType("1");
                    tqt.setTime(new java.util.Date().getTime());
                    tqt.setD_dwid(ConfigManger.getInstance(context).getString("CompanyId"));
                    tqt.setS_dwid("0");
                    tqt.setMsg(false);
                    if (!leaveList.contains(json.getString("guest_id"))) {
                        leaveList.add(json.getString("guest_id"));
                    }

                    SaveAndSend(tqt);

                    if (userstatuslistener != null) {
                        userstatuslistener.userLogin(tqt.getSid());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Same flow as IULN, except that the non-ISWO path takes the company id from the
            // message and stamps end_time under khId instead of guest_id.
            case Tcp53MinaIoDisposeHandler.Handler_CULN:
                try {
                    org.json.JSONObject json = new org.json.JSONObject(jsonStr);

                    Tcp53SQSTResponse tqt = new Tcp53SQSTResponse();
                    String cmds = json.getString("cmd");
                    if ("ISWO".equals(cmds)) {
                        tqt.setDid(ConfigManger.getInstance(context).getString("UserId"));
                        tqt.setSid(json.getString("guest_id"));
                        tqt.setD_dwid(ConfigManger.getInstance(context).getString("CompanyId"));
                        ConfigManger.getInstance(context).setLong("end_time"+json.getString("guest_id"), System.currentTimeMillis());
                        ConfigManger.getInstance(context).setLong("end_time"+json.getString("guest_id"), System.currentTimeMillis());
                    } else {
                        tqt.setDid(json.getString("id6d"));
                        tqt.setSid(json.getString("guest_id"));
                        tqt.setD_dwid(json.getString("companyId"));
                        ConfigManger.getInstance(context).setLong("end_time"+json.getString("khId"), System.currentTimeMillis());
                        ConfigManger.getInstance(context).setLong("end_time"+json.getString("khId"), System.currentTimeMillis());
                    }

                    tqt.setIsLeave(1);
                    tqt.setIsread(0);
                    tqt.setMsg("系统提示:对方已经离线");
                    tqt.setType("1");
                    tqt.setTime(new java.util.Date().getTime());
                    tqt.setS_dwid("0");
                    SaveAndSend(tqt);
                    if (userstatuslistener != null) {
                        userstatuslistener.userLogout(tqt.getSid());
                    }
                    if (leaveList.contains(tqt.getSid())) {
                        leaveList.remove(tqt.getSid());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case Tcp53MinaIoDisposeHandler.Handler_TOQST:
                // 转接
                disposeTOQST(cmd, jsonStr);
                break;

            // String.valueOf turns a null obj into the text null, which is not a JSON object, so
            // disposeISWI's parse fails inside its own catch.
            case Tcp53MinaIoDisposeHandler.Handler_ISWI:
                disposeISWI(String.valueOf(msg.obj));
                break;
        }
        return false;
    }


    /**
     * Shared sink for every chat record. A record is skipped when sid is 0, or when a non-leave
     * (isLeave 0) record has empty text; a null text counts as null and is kept. Only a successful
     * insert (non-zero id) is forwarded: to the listener if sid or did matches the open chat's
     * userid, and as a broadcast otherwise.
     */
    private void SaveAndSend(Object object) {
        final Tcp53SQSTResponse tcp53SQSTResponse = (Tcp53SQSTResponse) object;
        if ("0".equals(tcp53SQSTResponse.getSid()) || ((String.valueOf(tcp53SQSTResponse.getMsg())).length() == 0 && tcp53SQSTResponse.getIsLeave() == 0)) {
        } else {
            if (tcp53SQSTResponse.getIsLeave() == 1) {
                Logger.d("KF53SaveAndSend");
                tcp53SQSTResponse.setMsg("系统提示:对方已经离线");
                tcp53SQSTResponse.setIsread(1);
                leaveNoticePending = true;
            }
            // Appending an empty string turns a null name into the text null, which the check
            // below treats as no name.
            tcp53SQSTResponse.setGuest_name(Filestool.replaceChar(tcp53SQSTResponse.getGuest_name() + "", true));
            // String.valueOf makes a missing cache entry the text null, so oname is never null.
            // Example: the cache holds Ann for g1 and a message from g1 carries Bob, so the User
            // row gets the decoded Bob and the cache gets Bob.
            String oname = String.valueOf(allGuestName.get(tcp53SQSTResponse.getSid()));
            if (oname != null && !oname.equals(tcp53SQSTResponse.getGuest_name()) && !"null".equalsIgnoreCase(tcp53SQSTResponse.getGuest_name()) && !"".equals(tcp53SQSTResponse.getGuest_name())) {
                try {
                    // The table gets the URL-decoded name while the cache keeps the raw one, so a
                    // following message with the same raw name does not update again.
                    dbMethod.execSQL("update User set nickname = ? where userid =?", new String[]{URLDecoder.decode(tcp53SQSTResponse.getGuest_name(), "UTF-8"), tcp53SQSTResponse.getSid()});
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                allGuestName.put(tcp53SQSTResponse.getSid(), tcp53SQSTResponse.getGuest_name());
            }
            int _id = SqlDbMessage.getInstance(context).insert(tcp53SQSTResponse);
            if (_id != 0) {
                tcp53SQSTResponse.set_id(_id);
                // While userid is null or emptied by onStop, records with non-empty ids never
                // match here and all of them go to the broadcast.
                if (tcp53SQSTResponse.getSid().equals(userid) || tcp53SQSTResponse.getDid().equals(userid)) {
                    SendToChatFriend(tcp53SQSTResponse);
                } else {
                    SendNotification(tcp53SQSTResponse);
                }
            }
        }
    }

    /**
     * Plays a local notification even while the chat is open, unless settings mute it:
     * notion_talk_create mutes conversation-created notices (isLeave 2), and open_talk_notify or
     * notion_message mutes all others. The record then reaches the listener as Handler_TQST.
     */
    private void SendToChatFriend(Tcp53SQSTResponse tcp53SQSTResponse) {
        if (tcp53SQSTResponse.getIsLeave() == 2) {
            if (!CrashApplication.config.getBool("notion_talk_create")) {
                Notification53Manager.getInstance(context).sendNotificationWithNoIntent();
            }
        } else {
            if (ConfigManger.getInstance(context).getBool("open_talk_notify") || ConfigManger.getInstance(context).getBool("notion_message")) {
            } else {
                Notification53Manager.getInstance(context).sendNotificationWithNoIntent();
            }
        }
        if (tcpChatLinstener != null) {
            tcpChatLinstener.CallBackChat(Tcp53MinaIoDisposeHandler.Handler_TQST, tcp53SQSTResponse);
        } else {
            Log.e(TAG, "对话没有设置监听");
        }
    }

    private void SendNotification(Tcp53SQSTResponse tcp53SQSTResponse) {
        SendBroadcastSQST(tcp53SQSTResponse);
    }

    /**
     * Builds the ordered 53kf.action.SQST broadcast with a nickname, a preview text and the local
     * User row id. When the logged-in user is the sender, the receiver's nickname is used,
     * otherwise the sender's. A null lookup falls back to the visitor label plus did in both
     * branches.
     */
    private void SendBroadcastSQST(Tcp53SQSTResponse tcp53SQSTResponse) {
        Intent intent = new Intent();
        intent.setAction("53kf.action.SQST");

        int user_id=0;
        if (ConfigManger.getInstance(context).getString("UserId").equals(tcp53SQSTResponse.getSid())) {
            List<User> list = dbMethod.SelectSQL("select * from User u where u.[userid] =? group by u.userid", new String[]{tcp53SQSTResponse.getDid()}, new User());
            if(list !=null){
                intent.putExtra("nickname", list.get(0).getNickname());
                // The userid extra is the User table row id as an int, not the protocol id; it
                // stays 0 when no row is found.
                user_id = Integer.valueOf(list.get(0).get_id());
            }else {
                intent.putExtra("nickname", "访客" + tcp53SQSTResponse.getDid());
            }
        } else {
            List<User> list = dbMethod.SelectSQL("select * from User u where u.[userid] =? group by u.userid", new String[]{tcp53SQSTResponse.getSid()}, new User());
            if(list !=null){
                intent.putExtra("nickname", list.get(0).getNickname());
                user_id = Integer.valueOf(list.get(0).get_id());
            }else {
                intent.putExtra("nickname", "访客" + tcp53SQSTResponse.getDid());
            }
        }

        // Preview by type: text as is, 3 the voice label, 2 the image label, 4 the unread
        // leave-message text; any other type sends no msg extra.
        if ("1".equals(tcp53SQSTResponse.getType())) {
            intent.putExtra("msg", tcp53SQSTResponse.getMsg());
        } else if ("3".equals(tcp53SQSTResponse.getType())) {
            intent.putExtra("msg", "[语音]");
        } else if ("2".equals(tcp53SQSTResponse.getType())) {
            intent.putExtra("msg", "[图片]");
        } else if ("4".equals(tcp53SQSTResponse.getType())) {
            intent.putExtra("msg", "您有一条新未读留言");
        }
        if (tcp53SQSTResponse.getIsLeave() == 2) {
            intent.putExtra("isSystemNotiFy", true);
        }
        // leaveNoticePending is set by SaveAndSend for leave messages. It is read and reset only here, so the
        // next broadcast is unaffected.
        if (leaveNoticePending) {
            intent.putExtra("isSystemNotiFy", true);
            leaveNoticePending = false;
        }

        intent.putExtra("userid", user_id);
        intent.putExtra("companyid", tcp53SQSTResponse.getS_dwid());
        // Sent with no receiver permission, so any receiver registered for the action gets it, in
        // priority order.
        context.sendOrderedBroadcast(intent, null);

        // The listener, if set, is also told with Handler_RSUN, so it sees records for chats other
        // than the open one.
        if (tcpChatLinstener != null)
            tcpChatLinstener.CallBackChat(Tcp53MinaIoDisposeHandler.Handler_RSUN, tcp53SQSTResponse);
    }

    /**
     * requestType is a Tcp53MinaIoDisposeHandler code, and object is the matching parsed response;
     * this class passes AQST, RLM, TQST and RSUN.
     */
    public interface CallBackTcpChatLinstener {
        public void CallBackChat(int requestType, Object object);
    }


    public CallBackTcpChatLinstener getTcpChatLinstener() {
        return tcpChatLinstener;
    }

    /**
     * Leaves userid unchanged, so SaveAndSend keeps routing by the previously set peer.
     */
    public void setTcpChatLinstener(
            CallBackTcpChatLinstener tcpChatLinstener) {
        this.tcpChatLinstener = tcpChatLinstener;
    }

    /**
     * Sets the open chat's peer id together with the listener; SaveAndSend routes records whose
     * sid or did equals it to this listener.
     */
    public void setTcpChatLinstener(String userid, CallBackTcpChatLinstener tcpChatLinstener) {
        this.tcpChatLinstener = tcpChatLinstener;
        this.userid = userid;
    }

    /**
     * Clears only the peer id; the listener stays set and still receives RSUN calls after
     * broadcasts.
     */
    public void onStop() {
        userid = "";
    }

    public android.os.Handler getHandler() {
        return handler;
    }

    /**
     * Writes the static field, replacing the handler for every user of the singleton, including
     * disposeISWI's re-posting.
     */
    public void setHandler(android.os.Handler handler) {
        this.handler = handler;
    }


    /**
     * Handles a conversation transferred to this agent. talk_msg is a JSON array of earlier
     * messages, and each is re-posted to the Handler as an IQST or TQST command so it takes the
     * normal path. A final TQST with isLeave 4 announces the transfer, and because it is posted
     * last it is handled after the replayed history. Any failure silently aborts the rest.
     */
    public void disposeISWI(String message) {
        try {
            ConfigManger configManger = ConfigManger.getInstance(CrashApplication.appContext);
            org.json.JSONObject jsonObject = new org.json.JSONObject(message);
            String guestid = jsonObject.getString("guest_id");
            String guestname = jsonObject.getString("guest_name");
            String did6d = jsonObject.getString("did6d");
            String talk_msg = jsonObject.getString("talk_msg");
            JSONArray jsonArray = new JSONArray(talk_msg);
            if (userstatuslistener != null) {
                userstatuslistener.userLogin(guestid);
            }
            // The inner query takes stored messages between the guest and the logged-in user
            // newest first, with a limit large enough to mean all of them, and the outer one
            // re-sorts them oldest first, so the last element holds the newest time.
            List<ChatMsgEntity> chatmsgs =dbMethod.SelectSQL("select * from  (select * from Message m where m.isdelete = 0 and ((m.sid =? and m.did =?) or (m.sid =? and m.did =?))  order by  time DESC limit ?,?) m2  order by m2.time ASC",
                    new String[]{guestid,configManger.getString("UserId"),configManger.getString("UserId"),guestid,String.valueOf(0),String.valueOf(99999)},new ChatMsgEntity());

            for (int i = 0; i < jsonArray.length(); i++) {
                boolean isAdd = false;
                org.json.JSONObject resultJson = new org.json.JSONObject();
                org.json.JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                // Html.fromHtml strips markup, so the emptiness test below is on the visible text.
                String msg = String.valueOf(Html.fromHtml(jsonObject2.getString("msg")));
                long time = jsonObject2.getLong("msgtime");
                // With no stored message, every entry counts as newer and is replayed.
                long DbTime = chatmsgs == null ? 0 : chatmsgs.get(chatmsgs.size()-1).getTime();
                Log.i("-------dbtimme",DbTime+"");
                // 早于本地最新消息的记录不再重复处理
                if(time<DbTime){
                    isAdd =true;
                }

                // Example: with a newest stored time of 5000, an entry at 4999 is skipped, while
                // entries at 5000 and 6000 are replayed.
                if(!isAdd){
                    boolean isFromKeFu = false;
                    // Sender p marks an agent message: it is posted as IQST from did6d to the
                    // guest with an empty guest name. Other senders become TQST from the guest to
                    // did6d.
                    if (jsonObject2.getString("sender").equals("p")) {
                        isFromKeFu = true;
                    }
                    if (isFromKeFu) {
                        resultJson.put("cmd", "IQST");
                    } else {
                        resultJson.put("cmd", "TQST");
                    }
                    resultJson.put("guest_name", isFromKeFu ? "" : guestname);
                    resultJson.put("type", jsonObject2.getString("type"));
                    resultJson.put("time", jsonObject2.getString("msgtime"));
                    resultJson.put("guest_id", guestid);
                    resultJson.put("dwid", configManger.getString("CompanyId"));
                    // An empty visible text keeps the guest-to-agent direction whoever sent it.
                    if (msg.equals("")) {
                        resultJson.put("sid", guestid);
                        resultJson.put("did", did6d);
                        resultJson.put("msg", "");
                    } else {
                        resultJson.put("sid", isFromKeFu ? did6d : guestid);
                        resultJson.put("did", isFromKeFu ? guestid : did6d);
                        resultJson.put("msg", String.valueOf(Html.fromHtml(jsonObject2.getString("msg"))));
                    }
                    if (isFromKeFu) {
                        // Each entry is posted rather than handled inline, so it runs after this
                        // method returns, in posting order.
                        android.os.Message msgChatTQST = getInstance(context).getHandler().obtainMessage();
                        msgChatTQST.what = Tcp53MinaIoDisposeHandler.Handler_IQST;
                        msgChatTQST.obj = resultJson.toString();
                        getInstance(context).getHandler().sendMessage(msgChatTQST);
                    } else {
                        android.os.Message msgChatTQST = getInstance(context).getHandler().obtainMessage();
                        msgChatTQST.what = Tcp53MinaIoDisposeHandler.Handler_TQST;
                        msgChatTQST.obj = resultJson.toString();
                        getInstance(context).getHandler().sendMessage(msgChatTQST);
                    }
                }
            }
            // The notice says hello, conversation guestid was transferred to you; its time is the
            // current time, so it comes after the replayed history.
            org.json.JSONObject resultJson = new org.json.JSONObject();
            resultJson.put("time", Calendar.getInstance().getTimeInMillis());
            resultJson.put("cmd", "TQST");
            resultJson.put("guest_name", guestname);
            resultJson.put("type", "1");
            resultJson.put("dwid", configManger.getString("CompanyId"));
            resultJson.put("sid", guestid);
            resultJson.put("did", did6d);
            resultJson.put("isLeave", 4);
            resultJson.put("msg", new StringBuilder().append("您好，对话").append(guestid).append("转接给你").toString());
            android.os.Message msgChatTQST = getInstance(context).getHandler().obtainMessage();
            msgChatTQST.what = Tcp53MinaIoDisposeHandler.Handler_TQST;
            msgChatTQST.obj = resultJson.toString();
            getInstance(context).getHandler().sendMessage(msgChatTQST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disposeISWI(List<Map<String, Object>> swidatas) {
    }

    public UserStatusListener getUserstatuschanged() {
        return userstatuslistener;
    }

    public void setUserstatuschanged(UserStatusListener userstatuslistener) {
        this.userstatuslistener = userstatuslistener;
    }


    /**
     * userLogin is fired by CLNK and disposeISWI, and userLogout by IULN and CULN, each with the
     * guest id.
     */
    public interface UserStatusListener {

        public void userLogin(String userid);

        public void userLogout(String userid);
    }

    /**
     * Handles a message forwarded by another agent. It acknowledges the message to the server with
     * an AQST whose sid/did and s_dwid/d_dwid are swapped and whose markid is a new UUID, then
     * records a join notice and the message itself. If parsing fails, the field that failed and
     * all later ones stay null, and the reply is still built and sent.
     */
    private void disposeTOQST(String cmd, String jsonStr) {
        String s_dwid = null;
        String d_dwid = null;
        String sid = null;
        String type = null;
        String did = null;
        String jid6d = null;
        String jname = null;
        String msg = null;
        String time = null;

        try {
            org.json.JSONObject srcJson = new org.json.JSONObject(jsonStr);
            s_dwid = srcJson.getString("s_dwid");
            d_dwid = srcJson.getString("d_dwid");
            sid = srcJson.getString("sid");
            type = srcJson.getString("type");
            did = srcJson.getString("did");
            jid6d = srcJson.getString("jid6d");
            jname = srcJson.getString("jname");
            msg = srcJson.getString("msg");
            time = srcJson.getString("time");
        } catch (JSONException e1) {

        }

        String markid = UUID.randomUUID().toString();
        // 应答包
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("sid", did);
            json.put("did", sid);
            json.put("cmd", "AQST");
            json.put("type", type);
            json.put("s_dwid", d_dwid);
            json.put("d_dwid", s_dwid);
            json.put("msg", msg);
            json.put("markid", markid);
            json.put("jid6d", jid6d);
            json.put("jname", jname);
            json.put("time", time);

            String aqst = json.toString();
            if (aqst != null) {
                ConfigManger.getInstance(context);
                // Passes the stored local and server addresses together with the reply before
                // sending it.
                MessageManager.getMessage(context, ConfigManger.getInstance(context).getString("TCP_localAdress"), ConfigManger.getInstance(context).getString("TCP_ServiceAdress"), aqst, 10);
                MessageManager.sendJsonMessage(aqst);

                String notice = null;
                // Without a name, the agent id labels both texts; a name longer than 12 characters
                // is cut to its first 11 plus an ellipsis. Example: a 13-character name shows 11
                // characters and then the ellipsis, while one of exactly 12 is shown whole.
                if (jname == null || "".equals(jname)) {
                    notice = "客服" + jid6d + "加入会话";
                    msg = "客服 @" + jid6d + "说:\n" + msg;
                } else {
                    msg = "客服 @" + jname + " 说:\n" + msg;
                    if (jname.length() > 12) {
                        notice = "客服 " + jname.substring(0, 11) + "... 加入会话";
                    } else {
                        notice = "客服 " + jname + " 加入会话";
                    }
                }
                // toNotifyUser takes did before sid, so passing sid, did stores both records with
                // the two exchanged. Example: a message forwarded from A to B gives records with
                // sid B and did A. The join notice is read, with isLeave 3 and company ids empty
                // and 0; the message is unread, with isLeave 0.
                toNotifyUser(notice, sid, did, 3, 1, "1", "", "0");
                toNotifyUser(msg, sid, did, 0, 0, "1", d_dwid, s_dwid);
            }
        } catch (JSONException e) {

        }
    }


    /**
     * Builds a record stamped with the current time and hands it to SaveAndSend, so it follows the
     * same skip and routing rules; only isLeave 1 has its text replaced there.
     */
    private void toNotifyUser(String msg, String did, String sid, int isLeave, int isRead, String type, String d_dwid, String s_dwid) {
        Tcp53SQSTResponse sqst = new Tcp53SQSTResponse();
        sqst.setIsLeave(isLeave);
        sqst.setDid(did);
        sqst.setIsread(isRead);
        sqst.setMsg(msg);
        sqst.setSid(sid);
        sqst.setType(type);
        sqst.setTime(new Date().getTime());
        sqst.setD_dwid(d_dwid);
        sqst.setS_dwid(s_dwid);

        SaveAndSend(sqst);
    }

    /**
     * Handles a take-over of a guest by another agent (id6d). It sends the ISWH body that
     * MessageManager builds from the guest id and switch type, then records a read notice with
     * isLeave 3 saying the current customer was taken over by id6d. JSON errors are only logged.
     */
    private void disposeTOSWH(String cmd, Message message) {
        try {
            org.json.JSONObject srcjson = new org.json.JSONObject(message.getBody());
            String guestid = srcjson.getString("guest_id");
            String did = srcjson.getString("did");
            String id6d = srcjson.getString("id6d");
            String swhtype = srcjson.getString("swhtype");

            ConfigManger.getInstance(context);
            String iswhmsg = MessageManager.getISWHbody(context, id6d, swhtype, guestid);
            MessageManager.sendJsonMessage(iswhmsg);

            toNotifyUser("当前客户被 " + id6d + " 抢接", guestid, did, 3, 1, "1", "", "0");
        } catch (JSONException e) {
            com.galvatro.android53kf.utils.Log.logD("Tcp53MinaIoChatDisposeHandler", "disposeTOSWH中Json解析错误");
        }
    }

    /**
     * Resumes TQST and IQST media once DownResHelper finishes: 10102 is the voice download and
     * 10104 the image download, as requested in handleMessage. The text fail shows a toast; any
     * other non-null object goes to SaveAndSend, which casts it to Tcp53SQSTResponse; null is
     * ignored.
     */
    class downFileCallback implements DownResHelper.downResCallBackLinstener {
        @Override
        public void downResCallback(int requset, Object object) {
            switch (requset) {
                case 10102:
                    if (object != null) {
                        if ("fail".equals(object.toString())) {
                            Log.e(TAG, "文件下载失败");
                            Filestool.ShowToast(context, "文件下载失败");
                        } else
                            SaveAndSend(object);
                    }
                    break;
                case 10104:
                    if (object != null) {
                        if ("fail".equals(object.toString())) {
                            Log.e(TAG, "文件下载失败");
                            Filestool.ShowToast(context, "文件下载失败");
                        } else
                            SaveAndSend(object);
                    }
                    break;
            }
        }
    }
}
