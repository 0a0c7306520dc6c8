/*
 * Delivers incoming packages to the screens. Tcp53MinaIoAccHandlerAdapter posts each package as an
 * Android Message whose what code is one of the Handler_ constants and whose obj is the
 * AccMessage, and handleMessage runs on the Looper thread of the Handler held here. Each case
 * hands the package body to the registered CallBackTcpLinstener; for ACL and ACC it falls back to
 * fragmentMain_vistors when no listener is set. ACC also raises a new-visitor notification unless
 * open_vistor_notify is on. Building an instance or setting a listener registers it with the
 * adapter singleton, so the latest one receives all packages.
 */
package com.kf.visitors.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.fragment.fragmentMain_vistors;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.utils.Notification53Manager;

import org.json.JSONException;
import org.json.JSONObject;

public class Tcp53AccMinaIoDisposeHandler  implements Handler.Callback {
    private static final String TAG = "AccMinaIoDisposeHandler";
    private Tcp53AccMinaIoDisposeHandler.CallBackTcpLinstener callBackTcpLinstener;
    /**
     * These what codes are shared with the adapter, which maps the cmd values LGI, ACC, ACL and
     * LEV onto them; any other what value falls through the switch with no action.
     */
    public static final  int Handler_LGI  = 105020;
    public static final  int Handler_ACC  = 105023;
    public static final  int Handler_ACL  = 105022;
    public static final  int Handler_LEV  = 105025;
    public static final  int Handler_error      = 9999;
    private Handler handler;
    private Context context;
    private ConfigManger configManger;
    private SqlDbMethod dbMethod;

    public Tcp53AccMinaIoDisposeHandler(Context context){
        this.context =context;
        Init();
    }
    public Tcp53AccMinaIoDisposeHandler(Context context, Handler _handler){
        this.context = context;
        this.handler = _handler;
        Init();
    }

    private void Init(){
        if (handler == null) {

            // 当前线程没有 Looper 时需先调用 Looper.prepare() 再创建 Handler
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // The Handler uses this object as its callback, so messages posted to it reach
            // handleMessage on the thread whose Looper it bound to.
            handler = new Handler(this);

        }
        configManger = ConfigManger.getInstance(context);
        dbMethod = SqlDbMethod.getInstance(context);
        // From here on the adapter posts into this handler, replacing any handler registered
        // earlier.
        Tcp53MinaIoAccHandlerAdapter.getInstance(context).setHandler(this);

    }

    private String headimg = "";
    public Handler getHandler() {
        return handler;
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public  boolean handleMessage(Message msg) {
        AccMessage acc_message = null;

        if (msg.obj != null){
            // The adapter sets obj to the AccMessage it received.
            acc_message = (AccMessage) msg.obj;

        }
        switch (msg.what) {

            case Handler_LEV:
                try {
                    if (callBackTcpLinstener != null) {
                        String body = acc_message.getBody();
                        callBackTcpLinstener.handleCallBack(Handler_LEV, body);
                    }

                    String strState = acc_message.getHeaders("State");
                    if ("no".equals(strState)) {
                        ;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Handler_LEV:" + e.toString());
                }
                break;


            case Handler_LGI:
                try {
                    if (callBackTcpLinstener != null) {
                        String body = acc_message.getBody();
                        callBackTcpLinstener.handleCallBack(Handler_LGI, body);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Handler_DELR:" + e.toString());
                }

                break;

            case Handler_ACL:
                String infosMessage = acc_message.getBody();
                Logger.d("53KFACL"+infosMessage);
                // ACL and ACC bodies go to the registered screen (the visitors' tab or
                // WebVistorsActivity), else to fragmentMain_vistors's handler under the same what code.
                if (callBackTcpLinstener != null) {
                    callBackTcpLinstener.handleCallBack(Handler_ACL, infosMessage);
                } else {
                    fragmentMain_vistors.getHandler().sendMessage(Message.obtain(null, Handler_ACL, acc_message.getBody()));
                }
                break;

            case Handler_ACC:
                String infosACCMessage = acc_message.getBody();
                Logger.d("53KFACC"+infosACCMessage);

                if (callBackTcpLinstener != null) {
                    callBackTcpLinstener.handleCallBack(Handler_ACC, infosACCMessage);
                } else {
                    fragmentMain_vistors.getHandler().sendMessage(Message.obtain(null, Handler_ACC, acc_message.getBody()));
                }
                // The notification follows either delivery path, so it is raised even when a
                // listener took the body.
                sendAccNotification(infosACCMessage);

                break;
            case Handler_error:
                try {
                    // Only a package whose cmd is LGN opens the login screen, and
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                    // Activity. The toast shows for every error message, whether or not the cmd is
                    // LGN.
                    if ("LGN".equals(Tcp53AccAnswerHelper.getInstance().parseTcpAccMessage(acc_message)))
                    {


                        Intent logintent = new Intent(context, LoginActivity.class);
                        logintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(logintent);
                    }
                    Filestool.ShowToast(context, "服务异常，请重试!");
                } catch (Exception e) {
                    Log.e(TAG, "服务器错误！code:9999: " + e.toString());
                }

                break;
        }

        // Returning false lets the Handler's own handleMessage run afterwards; for a plain Handler
        // built with this callback, that adds nothing.
        return false;
    }


    public CallBackTcpLinstener getCallBackTcpLinstener() {
        return callBackTcpLinstener;
    }
    public void setCallBackTcpLinstener(CallBackTcpLinstener callBackTcpLinstener) {
        this.callBackTcpLinstener = callBackTcpLinstener;
        if (context != null){
            Log.e(context.getClass().getSimpleName(),"上下文为:"+context.getClass().getSimpleName());
            // Registering again makes this handler the adapter's target, even if another handler
            // was built after it.
            Tcp53MinaIoAccHandlerAdapter.getInstance(context).setHandler(this);
        }
        else {
            Log.e(TAG,"context丢失 是否没有先 new 一个 Tcp53MinaIoDisposeHandler 对象,就注册函数了");
        }

    }
    //窗口消息监听中间类
    public interface CallBackTcpLinstener {
        void handleCallBack(int what, Object message);
    }





    private void  sendAccNotification( String objbody ) {

        if (!configManger.getBool("open_vistor_notify")) {

            JSONObject infojo = null;
            Intent intent = new Intent(context,
                Main53kf.class);
            try {


                String  json
                    =objbody;

                // A body starting with [ is treated as a one-element array, and its brackets are
                // cut off as parseTcpAccMessage does, so [{"khid":"a1"}] becomes {"khid":"a1"}.
                if(objbody.substring(0,1).equals("["))
                {
                    json = objbody.substring(1,objbody.length()-1);
                }

                infojo = new JSONObject(json);

                // The intent handed to the notification carries this action and a currenttab extra
                // of dongtai for Main53kf.
                intent.setAction("53kf.action.ACC");//action与接收器相同
                intent.putExtra("currenttab","dongtai");
                String khid = infojo.getString("khid");
                String khname = infojo.getString("khname");
                // An empty khname falls back to the visitor id: khid abc123 is shown as 访客:abc123.
                if("".equals(khname))
                {
                    khname="访客:"+khid;
                }

                Logger.d("53KFAC Notification");

                // Notification id is khid from index 5 parsed as int; khid "abcde42" gives 42.
                // A khid without such a numeric tail uses its hash code.
                String tail = khid.length() > 5 ? khid.substring(5) : "";
                Notification53Manager.getInstance(context).sendNotification(intent,
                    "系统提醒"+"，您有新访客", khname, "系统提醒"+"，您有新访客", tail.matches("\\d{1,9}") ? Integer.valueOf(tail) : khid.hashCode(),"vistor");
            } catch (JSONException e) {
                // A body without khid or khname ends here, and no notification is sent.
                e.printStackTrace();
            }


        }
    }
}
