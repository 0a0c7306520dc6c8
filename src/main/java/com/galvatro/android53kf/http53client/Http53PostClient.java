package com.galvatro.android53kf.http53client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galvatro.android53kf.SqlliteDB.SQL;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.Tcp53Service.Tcp53ConnectService;
import com.galvatro.android53kf.activity.loginmodule.ResetPassWord;
import com.galvatro.android53kf.activity.loginmodule.ValidationPhone;
import com.galvatro.android53kf.activity.main.Main53kf;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.kf.visitors.service.ConnVistorsService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 53KF HTTP 表单请求. execute posts in the background and hands the reply to the listener on the
 * main thread with the caller's request code; httpBeginPost posts and waits.
 * With no listener set, the reply goes to the login module's own steps (see onLoginModuleReply):
 * the login screens set none. Their replies are JSON {"status":"ok"|"error","msg":...}; a login
 * reply also carries "data", the settings of LOGIN_SETTINGS.
 */
public class Http53PostClient {

    /** 登录模块: LGN, APY, VEF, REA, REF, FGT, PWD (field cmd) */
    public static final String URLlogin = "http://login.api.vendor.example/mobile/login.php";
    /** SaaS 接口: password change, dynamic token, CRM temp token (field action) */
    public static final String SaasUrlLGI = "http://saas.api.vendor.example/saas/api.php";
    /** 绑定手机 */
    public static final String BindPhone_URL = "http://saas.api.vendor.example/saas/bind_phone.php";
    /** CRM 接口; callers append "action=...&key=..." */
    public static final String CrmUrl = "http://crm.api.vendor.example/crm/api.php?";
    /** 开通CRM; callers append the temp token */
    public static final String CRM_OPEN_ADDRESS = "http://crm.api.vendor.example/crm/open.php?temp_token=";
    /** CRM介绍 */
    public static final String CRM_INTR_ADDRESS = "http://crm.api.vendor.example/crm/intro.html";

    /** 忘记密码 FGT request code; it is also ValidationPhone's HTTP_FGT_PASSWORD_KEY */
    public static final int FGT_CODE = 1010;

    /**
     * Settings that a login reply carries, stored under these same preference names. TCP_port
     * and TCP_Acc_Port are read with getInt, time_dif with getLong, crm_on and operate_token with
     * getBool; the rest are strings.
     */
    private static final String[] LOGIN_SETTINGS = {"UserId", "CompanyId", "Account", "TCP_ServiceAdress",
            "TCP_port", "TCP_Ips", "TCP_Acc_Port", "TCP_localAdress", "TCP_serviceToken",
            "cloud_host_http_port", "alias", "worker_id", "ManagerName", "ManagerCall", "Saas_Token",
            "phone_token", "time_dif", "crm_on", "operate_token", "jd_permission", "dhzj_permission",
            "fkdq_permission", "fkly_permission", "fkzz_permission", "qzdh_permission",
            "yqdh_permission", "webvistorcheck_permission", "permission", "ly_permission"};

    private static OkHttpClient okHttpClient;

    private Context context;
    private CallBackListener callBackListener;
    private Map<String, String> tempHashMap = new HashMap<String, String>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface CallBackListener {
        void onSuccess(int code, String result);

        void onFailure(int code, String result);
    }

    public Http53PostClient() {
    }

    public Http53PostClient(Context context) {
        this.context = context;
    }

    public void setCallBackListener(CallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }

    /** Values a caller keeps with this request. */
    public Map<String, String> getTempHashMap() {
        return tempHashMap;
    }

    private static synchronized OkHttpClient getClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    private static Request buildRequest(String url, Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return new Request.Builder().url(url).post(body.build()).build();
    }

    public void execute(String url, Map<String, String> params, int code) {
        execute(url, params, code, 0);
    }

    /**
     * @param key ValidationPhone's HTTP_FGT_PASSWORD_KEY; both flows go on to ResetPassWord
     */
    public void execute(String url, final Map<String, String> params, final int code, final int key) {
        getClient().newCall(buildRequest(url, params)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(false, code, params, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    deliver(response.isSuccessful(), code, params, response.body().string());
                } catch (IOException e) {
                    deliver(false, code, params, null);
                }
            }
        });
    }

    private void deliver(final boolean ok, final int code, final Map<String, String> params, final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBackListener == null) {
                    onLoginModuleReply(ok, code, params, body);
                } else if (ok) {
                    callBackListener.onSuccess(code, body);
                } else {
                    callBackListener.onFailure(code, body);
                }
            }
        });
    }

    /** 同步表单请求: the reply body, or null when the request fails. */
    public String httpBeginPost(String url, Map<String, String> params) {
        try {
            Response response = getClient().newCall(buildRequest(url, params)).execute();
            try {
                return response.isSuccessful() ? response.body().string() : null;
            } finally {
                response.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** 登录模块的请求结果 */
    private void onLoginModuleReply(boolean ok, int code, Map<String, String> params, String body) {
        if (!ok || body == null) {
            Filestool.ShowToast(context, "网络有误请检查网络");
            return;
        }
        JSONObject reply;
        try {
            reply = new JSONObject(body);
        } catch (JSONException e) {
            Filestool.ShowToast(context, "服务异常，请重试!");
            return;
        }
        if (!"ok".equals(reply.optString("status"))) {
            Filestool.ShowToast(context, reply.optString("msg", "服务异常，请重试!"));
            return;
        }
        switch (code) {
            case 1001:// APY 获取验证码
                context.startActivity(new Intent(context, ValidationPhone.class));
                break;
            case FGT_CODE:// 忘记密码 获取验证码
                Intent intentFgt = new Intent(context, ValidationPhone.class);
                intentFgt.putExtra("HTTP_FGT_PASSWORD_KEY", FGT_CODE);
                context.startActivity(intentFgt);
                break;
            case 1002:// VEF 验证码正确, 设置密码 (找回密码或注册)
                context.startActivity(new Intent(context, ResetPassWord.class));
                break;
            case 1003:// REA, REF 重新获取验证码
            case 1008:
                Filestool.ShowToast(context, reply.optString("msg"));
                break;
            case 1005:// LGN
                loginDone(reply.optJSONObject("data"), params);
                break;
            case 1007:// PWD 密码已设置
                if (ResetPassWord.getResetPasswordHandler() != null) {
                    ResetPassWord.getResetPasswordHandler().sendEmptyMessage(1007);
                }
                break;
            default:
                break;
        }
    }

    /** 登录成功: store the settings and the account, start both connections, open the main screen. */
    private void loginDone(JSONObject data, Map<String, String> params) {
        ConfigManger config = ConfigManger.getInstance(context);
        String account = params.get("account");
        config.setString("Account", account);
        for (String name : LOGIN_SETTINGS) {
            if (!data.has(name)) {
                continue;
            }
            if ("TCP_port".equals(name) || "TCP_Acc_Port".equals(name)) {
                config.setInt(name, data.optInt(name));
            } else if ("time_dif".equals(name)) {
                config.setLong(name, data.optLong(name));
            } else if ("crm_on".equals(name) || "operate_token".equals(name)) {
                config.setBool(name, data.optBoolean(name));
            } else {
                config.setString(name, data.optString(name));
            }
        }
        // The saved account is marked used, so the next start logs in with it.
        SqlDbMethod db = SqlDbMethod.getInstance(context);
        String time = String.valueOf(System.currentTimeMillis());
        db.execSQL(SQL.SQLUserinfo.delete_user, new String[]{account});
        db.execSQL(SQL.SQLUserinfo.add_userinfo, new String[]{account, params.get("password"), "1", "1", time});
        // A logout leaves is_exit_app set, and the connection service connects only while isLgn
        // is set.
        config.setBool("is_exit_app", false);
        config.setBool("isLgn", true);
        context.startService(new Intent(context, Tcp53ConnectService.class));
        context.startService(new Intent(context, ConnVistorsService.class));
        Intent intent = new Intent(context, Main53kf.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
