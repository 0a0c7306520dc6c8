/*
 * Takes server replies delivered as Android messages, whose what is one of the command codes below
 * and whose obj is the reply text, and acts on each one in handleMessage. Some replies are
 * re-posted to the Tcp53MinaIoChatDisposeHandler singleton, and some are parsed with Gson and
 * handed to the one registered CallBackTcpLinstener. LGN and COT replies are written to the SQLite
 * tables. The forced-offline codes stop Tcp53ConnectService and reopen LoginActivity. The
 * constructor builds the Handler, caches the config and DB singletons and registers this object
 * with TimeClientHandler, so it must run before a listener is set.
 */
package com.galvatro.android53kf.Tcp53Service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kf.companycontact.entity.GroupInfo;
import com.kf.companycontact.entity.Group_Member;
import com.kf.companycontact.entity.LGCBodyEntity;
import com.kf.companycontact.entity.TempGroupInfo;
import com.kf.companycontact.entity.TempGroupMember;
import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.SqlliteDB.Entities.Company;
import com.galvatro.android53kf.SqlliteDB.Entities.GroupMembers;
import com.galvatro.android53kf.SqlliteDB.Entities.Relation;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbCompany;
import com.galvatro.android53kf.SqlliteDB.SqlDbGroupInfo;
import com.galvatro.android53kf.SqlliteDB.SqlDbGroupMembers;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.SqlliteDB.SqlDbRelation;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.Tcp53Response.Tcp53COTResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53EUSRResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53ISWIResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53LGNResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53QCOMResponse;
import com.galvatro.android53kf.Tcp53Response.Tcp53QUSRResponse;
import com.galvatro.android53kf.activity.fragment.fragmentMainTitle;
import com.galvatro.android53kf.activity.fragment.fragmentMain_vistors;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.revision.set.Fragment_new_set;
import com.galvatro.android53kf.handler.TimeClientHandler;
import com.galvatro.android53kf.log.CrashApplication;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Notification53Manager;
import com.galvatro.android53kf.utils.TcpTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 处理TCP返回的结构
 */
public class Tcp53MinaIoDisposeHandler implements Handler.Callback {
    private static final String TAG = "TcpIoDisposeHandler";
    public CallBackTcpLinstener getCallBackTcpLinstener() {
        return callBackTcpLinstener;
    }
    /**
     * Keeps a single listener, so a later call replaces the earlier one. It also registers this
     * object with TimeClientHandler again. When context is null, as when the object was built with
     * a null context, only a log line is written.
     */
    public void setCallBackTcpLinstener(CallBackTcpLinstener callBackTcpLinstener) {
        this.callBackTcpLinstener = callBackTcpLinstener;
        if (context != null) {
            Log.e(context.getClass().getSimpleName(), "上下文为:" + context.getClass().getSimpleName());
            TimeClientHandler.getInstance(context).setHandler(this);
        } else {
                Logger.d("context丢失 是否没有先 new 一个 Tcp53MinaIoDisposeHandler 对象,就注册函数了");
        }
    }
    /*服务器返回的CMD命令*/
    public static final int Handler_LGN = 105001; // 用户登录
    public static final int Handler_QUSR = 105002; // 查询用户数据
    public static final int Handler_COT = 105003; // 得到当前客服能接待的用户
    public static final int Handler_VUSR = 105004; // 查询用户数据
    public static final int Handler_EUSR = 105005; // 修改用户资料
    public static final int Handler_SIGN = 105006; // 用户签名
    public static final int Handler_AQST = 105007; // 别的客服的转移
    public static final int Handler_TQST = 105008; // 客服传过来的
    public static final int Handler_GET = 105009; // 点签
    public static final int Handler_AUSR = 105010; // 增加用户
    public static final int Handler_LMSG = 105011; // 长留言
    public static final int Handler_PDT = 105012; // 文件上传(图片)
    public static final int Handler_VDT = 105013; // 语音上传
    public static final int Handler_QCOM = 105014; // 查询公司资料
    public static final int Handler_ACOM = 105015; // 修改公司资料
    public static final int Handler_EDT = 105016; // 关闭窗口
    public static final int Handler_NCO = 105017; // 未登录就下线
    public static final int Handler_QCD = 105018; //通讯录信息
    public static final int Handler_DELR = 105019; //删除好友
    public static final int Handler_LGI = 105020; //加入群
    public static final int Handler_LGC = 105021; //登錄患者通道
    public static final int Handler_ACL = 105022; //客服分房间
    public static final int Handler_ACC = 105023; //接入患者通道
    public static final int Handler_SRV = 105024; //服务通讯回执
    public static final int Handler_LEV = 105025; //服务通讯回应
    public static final int Handler_CLNK = 105026; //接入通道
    public static final int Handler_CULN = 105027;
    public static final int Handler_IQST = 105028;
    public static final int Handler_GUI = 105029;
    public static final int Handler_SUI = 105030;
    public static final int Handler_QLM = 105031;
    public static final int Handler_RLM = 105032;
    public static final int Handler_FBK = 105033;
    public static final int Handler_ISWO = 105034; //送出邀請
    public static final int Handler_ISWI = 105035; //接受到邀请
    public static final int Handler_ILST = 105036; //队列信息
    public static final int Handler_UORI = 105037;
    public static final int Handler_TOQST = 105038;
    public static final int Handler_TOSWH = 105039;
    public static final int Handler_CCOL = 105040;
    public static final int Handler_IIOK = 105041; //邀请结果
    public static final int Handler_STQ = 105042; //设置密码
    public static final int Handler_CCDT = 105043; //通話時長
    public static final int Handler_RSUN = 105044; //重置未讀消息
    public static final int Handler_GAI = 105045; //网页自定义
    public static final int Handler_CVOT = 105046; //设置投票
    public static final int Handler_CBLK = 105047; //黑名单操作
    public static final int Handler_MCULN = 105048; //客服关闭房间
    public static final int Handler_STE = 105049; //发送消息cid
    public static final int Handler_ILOK = 105050; //邀请确定
    public static final int Handler_IULN = 105051; //链接用户子事件
    public static final int Handler_QUIT = 105052; //客服退出
    public static final int Handler_ICOL = 105053; //被强制下线
    /**
     * Generic server error code.
     */
    public static final int Handler_error = 9999;

    /**
     * handleMessage obtains its spare Message from this handler, so it must be non-null before any
     * reply is processed, which Init guarantees.
     */
    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Built once in Init when null. Its looper decides the thread that handleMessage runs on.
     */
    private Handler handler;
    private CallBackTcpLinstener callBackTcpLinstener;
    /**
     * Used for the singletons, toasts and activity starts. Starting LoginActivity from it needs
     * FLAG_ACTIVITY_NEW_TASK when it is not an Activity.
     */
    private Context context;

    /**
     * Init must run here, because handleMessage and the listener setter rely on handler,
     * configManger and the TimeClientHandler registration.
     */
    public Tcp53MinaIoDisposeHandler(Context context) {
        this.context = context;
        Init();
    }

    private void Init() {
        if (handler == null) {
            // If the calling thread has no Looper, one is prepared for it but never looped, and
            // the handler is bound to the main looper. Otherwise it is bound to the caller's
            // looper. The null check also keeps Looper.prepare from being called twice on one
            // thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
                Logger.d("DaemonService Looper.loop()");
                handler = new Handler(Looper.getMainLooper(), this);
            } else {
                handler = new Handler(this);
            }
        }
        // These are cached after the handler exists. configManger supplies "UserId" for LGN and
        // COT.
        configManger = ConfigManger.getInstance(context);
        dbMethod = SqlDbMethod.getInstance(context);
        TimeClientHandler.getInstance(context).setHandler(this);
    }
    /**
     * Read for "UserId" when LGN and COT rows are built.
     */
    private ConfigManger configManger;
    private SqlDbMethod dbMethod;

    // MSG {"cmd":"EUSR|LGN|QUSR","result":"1","body":RECORD_GROUP}
    @Override
    public boolean handleMessage(android.os.Message msg) {
        Logger.d("DaemonServiceDispose");
        // This message is replaced in every branch that forwards something, so the one obtained
        // here is only a spare.
        android.os.Message message = getHandler().obtainMessage();
        // obj is cast to String, so any other object type throws ClassCastException before the
        // switch.
        String  result = (String) msg.obj;
        JSONObject jsonObject = null;
        // If the text is not JSON, jsonObject stays null. Branches that use it inside a try block
        // then log and skip, while the forwarding branches call toString() outside a try.
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (msg.what) {
            // The order is: send the ICOL reply if connected, cancel notification 10086, finish
            // the main screen, then stop the service and end the process on a separate thread. Any
            // exception in this block is ignored.
            case Handler_ICOL:
                //被强制下线
                try {
                    if (Filestool.isConnect(context))
                        MessageManager.sendJsonMessage(MessageManager.getICOLbody(context));
                    Notification53Manager.getInstance(CrashApplication.appContext).cancel( 10086);
                    if (Main53kf.getMain53Activity() != null) {
                        Logger.d("强制下线  Tcp53MinaIoDisposeHandler Handler_CCOL 812");
                        Main53kf.getMain53Activity().finish();
                    }

                    // The one-second sleep runs on a new thread, so the handler's own looper is
                    // not blocked while it waits.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                Filestool.TryStopService(CrashApplication.appContext, Tcp53ConnectService.class.getName());
                                // This ends the whole app process, this handler included. The
                                // service is stopped before that.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception e) {

                }
                break;
            // Unlike ICOL, this sleep runs on the handler's own thread. The branch ends at the
            // login screen with a toast instead of ending the process, and exceptions are ignored.
            case Handler_CCOL:
                try {
                    Thread.sleep(100);
                    Notification53Manager.getInstance(context).cancel( 10086);
                    Filestool.TryStopService(context, Tcp53ConnectService.class.getName());
                    if (Main53kf.getMain53Activity() != null) {
                        Logger.d("强制下线  Tcp53MinaIoDisposeHandler Handler_CCOL 812");
                        Main53kf.getMain53Activity().finish();
                    }
                    Filestool.ShowToast(context, "您的账号已经被强制下线");
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {

                }
                break;
            case Handler_IIOK:
                //邀请有回执的
                if (msg.obj != null) {
                    // The original obj is passed unchanged to the visitor list's handler as a
                    // StatusChange message.
                    android.os.Message vistorMessage = fragmentMain_vistors.getHandler().obtainMessage();
                    vistorMessage.what=fragmentMain_vistors.StatusChange;
                    vistorMessage.obj = msg.obj;
                    fragmentMain_vistors.getHandler().sendMessage(vistorMessage);
                }

                break;

            // ILOK and CLNK both start the session in the chat handler as CLNK.
            case Handler_CLNK:
            case Handler_ILOK:
                // Both codes reach the chat handler as Handler_CLNK. The JSON is re-serialized
                // from the parsed object, so the chat handler receives jsonObject.toString() and
                // not the raw reply text.
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = Handler_CLNK;
                message.obj = jsonObject.toString();
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);
                break;
            case Handler_IULN:
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = Handler_IULN;
                message.obj = jsonObject.toString();
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);
                break;
            // These two keep their own code when forwarded, so the chat handler tells them apart
            // by what.
            case Handler_CULN:
            case Handler_IQST:
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = msg.what;
                message.obj = jsonObject.toString();
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);
                break;
            // RLM forwards the original obj untouched, with no re-serialization.
            case Handler_RLM:
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = Handler_RLM;
                message.obj = msg.obj;
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);
                break;
            case Handler_QUIT: {
                // 客服退出，交给连接服务回应
                android.os.Message quitMessage = new android.os.Message();
                quitMessage.what = Tcp53ConnectService.Service_handler_send_Message;
                quitMessage.obj = TcpTools.responseQUIT();
                Tcp53ConnectService.getHandler().sendMessage(quitMessage);
                break;
            }
            case Handler_ILST:
                //队列
                disposeILST(jsonObject);
                break;
            // 发送消息
            case Handler_TQST:
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = Handler_TQST;
                message.obj = jsonObject.toString();
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);
                break;
            // 接受消息
            case Handler_AQST:

                // AQST forwards the raw reply text, not the re-serialized JSON.
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = Handler_AQST;
                message.obj = result;
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);
                break;
            // LGN
            case Handler_LGN:
                // TimeClientHandler has stored the reply's isLogin as "state"; the title's dot follows it.
                if (Main53kf.getMain53Activity() != null && "huihua".equals(fragmentMainTitle.getTabId()))
                    fragmentMainTitle.ChangBtnView("huihua");
                try {
                    Gson gson = new Gson();
                    Tcp53LGNResponse tcp53LGNResponse = gson.fromJson(jsonObject.toString(), Tcp53LGNResponse.class);
                    // Status "2" finishes the main screen and opens login. Status "1" stores the
                    // agent. Status "0" does nothing. A null status throws NullPointerException,
                    // which the catch below logs.
                    if (tcp53LGNResponse.getStatus().equals("2")){
                        Filestool.ShowToast(context,"该工号已被停职");
                        if (Main53kf.getMain53Activity() != null)
                            Main53kf.getMain53Activity().finish();
                        Intent intent =new Intent(context,LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    else if (tcp53LGNResponse.getStatus().equals("1")) {
                        // The same reply is parsed a second time as a User. Its userid and account
                        // are then overwritten with the values saved in ConfigManger.
                        User user = gson.fromJson(jsonObject.toString(), User.class);
                        user.setUserid(configManger.getString("UserId"));
                        user.setAccount(ConfigManger.getInstance(context).getString("Account"));
                        SqlDbUser db = SqlDbUser.getInstance(context);
                        // A failed insert shows a toast. Fragment_new_set is told only after a
                        // successful insert and only when its handler exists. The COT request
                        // after this if-else is sent in both cases.
                        if (!db.insert(user)) Filestool.ShowToast(context, "保存客服信息失败");
                        else if (Fragment_new_set.getHandler() != null)
                            Fragment_new_set.getHandler().sendEmptyMessage(Handler_LGN);
                        // the agent's company and contacts (COT) follow a successful login
                        MessageManager.sendJsonMessage(MessageManager.getCOTbody(context));
                    } else if (tcp53LGNResponse.getStatus().equals("0")) {
                    }
                } catch (Exception e) {
                    Log.e("TcpIoDisposeHandler","LGN "+e.toString());
                }
                break;
            case Handler_EUSR:
                try {
                    Gson gson = new Gson();
                    // If no listener is registered, the parsed reply is dropped.
                    Tcp53EUSRResponse tcp53EUSRResponse = gson.fromJson(jsonObject.toString(), Tcp53EUSRResponse.class);
                    if (callBackTcpLinstener != null)
                        callBackTcpLinstener.handleCallBack(Handler_EUSR, tcp53EUSRResponse);
                } catch (Exception e) {
                    Log.e("TcpIoDisposeHandler", "EUSR: " + e.toString());
                }
                break;
            case Handler_COT:
                try {
                    // A parse or insert error inside event_cot is logged here, and no listener
                    // call follows.
                    event_cot(new Gson().fromJson(jsonObject.toString(), Tcp53COTResponse.class));
                } catch (Exception e) {
                    Log.e(TAG, "COT: " + e.toString());
                }
                break;
            // Replies that screens wait for, passed on as the objects they cast to.
            case Handler_QUSR:
            case Handler_QCOM:
            case Handler_ACOM:
            case Handler_QCD:
            case Handler_SIGN:
            case Handler_STQ:
            case Handler_CCDT:
                try {
                    // The reply is only built when a listener exists. A missing key, such as
                    // "total" for SIGN, throws JSONException, which is logged with the numeric
                    // code.
                    if (callBackTcpLinstener != null)
                        callBackTcpLinstener.handleCallBack(msg.what, reply(msg.what, jsonObject));
                } catch (Exception e) {
                    Log.e(TAG, msg.what + ": " + e.toString());
                }
                break;
           
            // 发送点签
            case Handler_GET:
                break;
           
            case Handler_AUSR:
                break;
            case Handler_LMSG:
                break;
            case Handler_PDT:
            case Handler_VDT:
                break;
            case Handler_VUSR:
                break;
            
            // 发送登出
            case Handler_EDT:
                break;
            // 未登录就下线
            case Handler_NCO:
                // This follows CCOL without the sleep and the toast. LoginActivity receives the
                // extra isForceToLeave="NCO".
                try {
                    Logger.d("强制下线 Tcp53MinaIoDisposeHandler NCO");
                    Notification53Manager.getInstance(context).cancel( 10086);
                    Filestool.TryStopService(context, Tcp53ConnectService.class.getName());
                    if (Main53kf.getMain53Activity() != null)
                        Main53kf.getMain53Activity().finish();
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("isForceToLeave", "NCO");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e("TcpIoDisposeHandler", "Handler_NCO:" + e.toString());
                }
                break;
           
            case Handler_QLM:
                break;
            case Handler_SUI:
                break;
            case Handler_LGI:
                break;
            case Handler_UORI:
                break;
            case Handler_LGC:
                break;
            case Handler_TOQST:
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = Handler_TOQST;
                message.obj = jsonObject.toString();
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);

                break;
            case Handler_TOSWH:
                break;
            // 客服链接拉人接口
            case Handler_ISWI:
                // Only the re-serialized JSON is forwarded here. disposeISWI(Message) is not
                // called from this switch.
                message = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                message.what = Handler_ISWI;
                message.obj = jsonObject.toString();
                Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(message);
                break;
            case Handler_ISWO:
                disposeISWO(jsonObject);
                break;
            // Login opens only when the failed command was "LGN". A missing "cmd" key throws
            // before the toast, so in that case the toast is skipped too.
            case Handler_error:
                try {
                    if ("LGN".equals(jsonObject.getString("cmd"))) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    Filestool.ShowToast(context,"服务异常，请重试!");
                } catch (Exception e) {
                    Log.e(TAG, "服务器错误！code:9999: " + e.toString());
                }
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, and a plain Handler
        // does nothing there.
        return false;
    }

    /**
     * QUSR: the found user; QCOM: the companies, or null when there is none; ACOM: status_code;
     * QCD: the users in detail; SIGN: the sign-in total; CCDT: the token notice's operate
     * ("close"/"change"); STQ: the reply's JSON, whose code the screen reads.
     */
    private Object reply(int what, JSONObject jsonObject) throws JSONException {
        // STQ has no case of its own and falls to default, so its listener receives the reply as a
        // JSON string.
        Gson gson = new Gson();
        switch (what) {
            case Handler_QUSR:
                return gson.fromJson(jsonObject.toString(), Tcp53QUSRResponse.class);
            case Handler_QCOM:
                Tcp53QCOMResponse qcom = gson.fromJson(jsonObject.toString(), Tcp53QCOMResponse.class);
                // A missing detail array and an empty one both give null. For example, detail=[]
                // reaches the listener as null, not as an empty response.
                return qcom.getDetail() == null || qcom.getDetail().length == 0 ? null : qcom;
            case Handler_ACOM:
                return jsonObject.getString("status_code");
            case Handler_QCD:
                // Only the "detail" array is mapped. The TypeToken makes Gson build User elements
                // rather than maps. A missing "detail" throws JSONException to the caller.
                return gson.fromJson(jsonObject.getJSONArray("detail").toString(), new TypeToken<List<User>>() {}.getType());
            case Handler_SIGN:
                return jsonObject.getString("total");
            case Handler_CCDT:
                return jsonObject.getString("operate");
            default:
                return jsonObject.toString();
        }
    }

    /**
     * Each personal contact becomes a User with companyid "0" plus a Relation linking it to the
     * current UserId. Each company becomes a Company plus a Relation whose userid is "-1". The
     * three lists are then inserted in the order users, companies, relations, and the listener
     * gets Handler_COT with an empty string.
     */
    private void event_cot(Tcp53COTResponse tcp53COTResponse) {
        List<User> users = new ArrayList<>();
        List<Company> companies = new ArrayList<>();
        List<Relation> relations = new ArrayList<>();
        if (tcp53COTResponse.getPersonal() != null)
            for (User u : tcp53COTResponse.getPersonal()) {
                // The companyid is set before the Relation reads it, so every personal relation
                // carries companyid "0".
                u.setCompanyid("0");
                users.add(u);
                Relation relation = new Relation();
                relation.setCompanyid(u.getCompanyid());
                relation.setMyid(configManger.getString("UserId"));
                relation.setUserid(u.getUserid());
                relation.setIsAble("1");
                relations.add(relation);
            }
        // A null company array throws NullPointerException here, before any insert. The caller
        // logs it, so personal contacts gathered so far are not saved.
        for (Company c : tcp53COTResponse.getCompany()) {
            // An empty or null company name is stored as "未命名公司".
            if (TextUtils.isEmpty(c.getCompany_name())) c.setCompany_name("未命名公司");
            companies.add(c);
            Relation relation = new Relation();
            relation.setCompanyid(c.getCompany_id());
            relation.setMyid(configManger.getString("UserId"));
            relation.setUserid("-1");
            relation.setIsAble("1");
            relations.add(relation);
        }
        // Inserts run even for empty lists. A reply with no personal contacts still inserts its
        // companies and relations.
        SqlDbUser.getInstance(context).insert(users);
        SqlDbCompany.getInstance(context).insert(companies);
        SqlDbRelation.getInstance(context).insert(relations);
        try {
            if (callBackTcpLinstener != null)
                callBackTcpLinstener.handleCallBack(Handler_COT, "");
            else
                Log.e("TcpIoDisposeHandler", "CoT :没有注册监听");
        } catch (Exception e) {
            Log.e("TcpIoDisposeHandler", "CoT" + e.toString());
        }
    }

    /**
     * Each call passes one of the class's command codes and a payload whose type depends on the
     * code, such as a String, a parsed response, a List<User> or a JSONObject.
     */
    public interface CallBackTcpLinstener {
        /**
         * 接收到来自服务器的CMD反馈
         *
         * @param CMD       服务器反馈的CMD命令，请与上述类常量对应
         * @param something 反馈的数据
         */
        void handleCallBack(int CMD, Object something);
    }

    /**
     * Temporary groups are stored with isTemp "1", an empty company_id and their creation time.
     * Regular groups are stored with isTemp "0" and an empty time, and each group's members are
     * inserted one row at a time. An exception stops the remaining inserts, and rows already
     * inserted stay.
     */
    private void updateSqliteDB_group(LGCBodyEntity lgcBodyEntity) {
        if (lgcBodyEntity != null) {
            try {
                TempGroupInfo[] temp_chat_groups = lgcBodyEntity.getTemp_chat_group();
                GroupInfo[] group_infos = lgcBodyEntity.getGroup_info();
                if (temp_chat_groups != null)
                    for (TempGroupInfo tempGroupInfo : temp_chat_groups) {
                        com.galvatro.android53kf.SqlliteDB.Entities.GroupInfo groupInfo = new com.galvatro.android53kf.SqlliteDB.Entities.GroupInfo();
                        groupInfo.setGroup_id(tempGroupInfo.getTemp_group_id());
                        groupInfo.setGroup_name(tempGroupInfo.getTemp_group_name());
                        groupInfo.setCompany_id("");
                        groupInfo.setGroup_time(tempGroupInfo.getTemp_group_cratetime());
                        groupInfo.setIsTemp("1");
                        SqlDbGroupInfo.getInstance(context).insert(groupInfo);
                        TempGroupMember[] tempGroupMembers = tempGroupInfo.getTemp_group_Members();
                        if (tempGroupMembers != null)
                            for (TempGroupMember tempGroupMember : tempGroupMembers) {
                                GroupMembers groupMembers = new GroupMembers();
                                groupMembers.setGroup_id(tempGroupInfo.getTemp_group_id());
                                groupMembers.setUserid(tempGroupMember.getUser_id());
                                groupMembers.setUser_name(tempGroupMember.getUser_name());
                                groupMembers.setCompany_id(tempGroupMember.getCompany_id());
                                groupMembers.setJoin_time("");
                                groupMembers.setAccount("");
                                SqlDbGroupMembers.getInstance(context).insert(groupMembers);
                            }
                    }
                if (group_infos != null)
                    for (GroupInfo groupinfo : group_infos) {
                        com.galvatro.android53kf.SqlliteDB.Entities.GroupInfo groupInfo = new com.galvatro.android53kf.SqlliteDB.Entities.GroupInfo();
                        groupInfo.setGroup_id(groupinfo.getGroup_id());
                        groupInfo.setGroup_name(groupinfo.getGroup_name());
                        groupInfo.setCompany_id("");
                        groupInfo.setGroup_time("");
                        groupInfo.setIsTemp("0");
                        SqlDbGroupInfo.getInstance(context).insert(groupInfo);
                        Group_Member[] group_members = groupinfo.getGroup_members();
                        if (group_members != null)
                            for (Group_Member group_member : group_members) {
                                GroupMembers groupMembers = new GroupMembers();
                                groupMembers.setGroup_id(groupinfo.getGroup_id());
                                groupMembers.setUserid(group_member.getUser_id());
                                groupMembers.setUser_name(group_member.getNickname());
                                groupMembers.setCompany_id(group_member.getCompany_id());
                                groupMembers.setJoin_time("");
                                groupMembers.setAccount(group_member.getAccount());
                                SqlDbGroupMembers.getInstance(context).insert(groupMembers);
                            }
                    }
            } catch (Exception e) {
                Logger.e("TcpIoDisposeHandler", "updateSqliteDB_group" + e.toString());
            }

        } else Logger.e("TcpIoDisposeHandler", "lgcBodyEntity2 is null");
    }

    private void sendAccNotification(Object object) {
        Intent intent = new Intent(context, Main53kf.class);
        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(object));
            intent.setAction("53kf.action.ACC");
            intent.putExtra("currenttab", "dongtai");
            String khid = jsonObject.getString("khid");
            String khname = jsonObject.getString("khname");
            // An empty name becomes "访客:" followed by khid, for example "访客:" plus the whole khid
            // string.
            if ("".equals(khname)) khname = "访客:" + khid;
            // The notification id is khid from its sixth character on, parsed as an Integer, so a
            // 10-character khid yields its last five characters. A shorter khid or non-digits
            // throw exceptions that the JSONException catch does not handle.
            Notification53Manager.getInstance(context).sendNotification(intent, "系统提醒，您有新访客", khname, "系统提醒，您有新访客", Integer.valueOf(khid.substring(5)), "vistor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ecode "0" with a listener gives a callback with "0" and forwards the reply to the chat
     * handler as IULN. Without a listener there is only a log line and nothing is forwarded. ecode
     * "1" calls back with "fail", and other codes do nothing.
     */
    public void disposeISWO(JSONObject jsonObject) {
        try {
            String code = jsonObject.getString("ecode");
            if ("0".equals(code)) {
                if (callBackTcpLinstener != null) {
                    callBackTcpLinstener.handleCallBack(Handler_ISWO, code);
                    android.os.Message msgIULN = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
                    msgIULN.what = Handler_IULN;
                    msgIULN.obj = jsonObject.toString();
                    Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(msgIULN);
                } else
                    Log.e("TcpIoDisposeHandler", "Handler_ISWO");
            }else if("1".equals(code)){
                    // This call runs without a null check. With no listener, the
                    // NullPointerException is caught and logged below.
                    callBackTcpLinstener.handleCallBack(Handler_ISWO,"fail");//被邀請人忙

            }
        } catch (Exception e) {
            Log.e("TcpIoDisposeHandler", "ISWO " + e.toString());
        }
    }

    public void disposeILST(JSONObject jsonObject) {
        // Without a listener the queue data is dropped.
        if (callBackTcpLinstener != null) {
            callBackTcpLinstener.handleCallBack(Handler_ILST, jsonObject);
        }
    }
    // 客服邀请拉人接口
    public void disposeISWI(Message message) {
        try {
            JSONObject jsonObject = new JSONObject(message.getBody());
            Tcp53ISWIResponse tcp53ISWIResponse = new Tcp53ISWIResponse();
            tcp53ISWIResponse.setBtoid6d(jsonObject.getString("btoid6d"));
            tcp53ISWIResponse.setFrompage(jsonObject.getString("frompage"));
            tcp53ISWIResponse.setGuestid(jsonObject.getString("guestid"));
            tcp53ISWIResponse.setLinkid(jsonObject.getString("linkid"));
            tcp53ISWIResponse.setTempid(jsonObject.getString("tempid"));
            tcp53ISWIResponse.setGuestname(jsonObject.getString("guestname"));
            tcp53ISWIResponse.setGuestip(jsonObject.getString("guestip"));
            tcp53ISWIResponse.setGuestipinfo(jsonObject.getString("guestipinfo"));
            tcp53ISWIResponse.setTalkpage(jsonObject.getString("talkpage"));
            tcp53ISWIResponse.setKeyword(jsonObject.getString("keyword"));
            tcp53ISWIResponse.setOutworkername(jsonObject.getString("outworkername"));
            tcp53ISWIResponse.setSwhtype(jsonObject.getString("swhtype"));
            tcp53ISWIResponse.setSwidatas(disposeISWI( jsonObject.getString("swidatas")));
            android.os.Message msgChatISWI = Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().obtainMessage();
            msgChatISWI.what = Handler_ISWI;
            msgChatISWI.obj = message;
            Tcp53MinaIoChatDisposeHandler.getInstance(context).getHandler().sendMessage(msgChatISWI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any input, so swidatas is always set to null.
     */
    public List<Map<String,Object>> disposeISWI(String xmlObject){

        return null;
    }
}
