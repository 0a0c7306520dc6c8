/*
 * Shows a popup form for viewing and editing one chat visitor's CRM record. The constructor reads
 * the user and company ids from config, installs a shared handler for area results, and posts a
 * getGuestInfo request whose reply (flag 1022) fills the form and sets isFound. initPopupWindowCRM
 * inflates and shows the form; its views must exist before that reply or an area message arrives,
 * because both write straight into them. Saving validates the fields, posts a signed editGuest
 * request, and on a "200" reply renames the visitor in the local User table and notifies
 * ChatFriend's handler.
 */
package com.galvatro.android53kf.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.set.SetMyArea;
import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.log.MD5Util;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class showPopupWindowCrm implements View.OnClickListener {
    Activity mActivity;
    Context context;
    private String guestid;
    private String more_info;
    private ConfigManger configManger;
    private SqlDbMethod sqlDbMethod;
    private String id6d;
    private String companyid;
    private EditText crm_name, crm_email, crm_phone_num, crm_more_info;
    private TextView crm_area, crm_tips;
    private Button cancel_crm_btn, add_crm_btn;
    PopupWindow popupWindow;
    private String area, name;
    private String email, phone_num;
    /**
     * Static, so there is one handler for all instances: each new popup replaces it, and
     * getHandler returns the one made by the most recent constructor.
     */
    static Handler mHandler;
    /**
     * Becomes true once getGuestInfo returns at least one record; sendCrmPost then sends flag 1024
     * instead of 1023.
     */
    private boolean isFound = false;
    /**
     * Province and city start empty and are set either by the 10088 area message or by the fetched
     * record. They are sent and signed as separate values, never parsed back from crm_area's text.
     */
    private String province = "";
    private String city = "";

    /**
     * getData must run before initData, because the request in initData signs and sends id6d and
     * companyid.
     */
    public showPopupWindowCrm(Context context, String guestid, String more_info, Activity mActivity) {
        this.context = context;
        this.guestid = guestid;
        this.more_info = more_info;
        this.mActivity = mActivity;
        getData();
        initData();
    }

    public static Handler getHandler() {
        return mHandler;
    }

    /**
     * Both ids come from the ConfigManger singleton under the keys "UserId" and "CompanyId".
     */
    public void getData() {
        configManger = ConfigManger.getInstance(context);
        sqlDbMethod = SqlDbMethod.getInstance(context);
        id6d = configManger.getString("UserId");
        companyid = configManger.getString("CompanyId");
    }

    private void initData() {
        // What 10088 carries an Intent whose "save_listmyinformation" extra is either
        // "province#city" or a province alone. With no "#", the province is set and the city
        // cleared. crm_area must already exist, so initPopupWindowCRM has to have run
        // first.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10088:
                        Intent intent = (Intent) msg.obj;
                        String s = intent.getStringExtra("save_listmyinformation");
                        // With "A#B", province is "A", city is "B" and the label shows "A B".
                        if (s.contains("#")) {
                            String[] str = s.split("#");
                            province = str[0];
                            city = str[1];
                            s = province+" "+city;

                        } else {
                            province = s;
                            city = "";
                        }
                        crm_area.setText(s);
                        break;
                    default:
                        break;
                }
            }
        };

        // The request carries guest_id, id6d and company_id in the POST body, while the action and
        // key go in the URL query.
        Http53PostClient http53PostClient = new Http53PostClient(context);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The key is the MD5 of a fixed prefix followed by guestid, id6d and companyid in that
        // order; reordering them changes the hash.
        String signstring = "YOUR_SIGN_SALT" + this.guestid + id6d + companyid;
        String key = MD5Util.MD5(signstring);
        params.put("guest_id", guestid);
        params.put("id6d", id6d);
        params.put("company_id", companyid);
        android.util.Log.i("----params", params.toString());
        http53PostClient.setCallBackListener(new CrmGetCallBackListener());
        // Flag 1022 is handed back to CrmGetCallBackListener.onSuccess, which selects the branch
        // that fills the form.
        http53PostClient.execute(Http53PostClient.CrmUrl + "action=getGuestInfo" + "&key=" + key, params, 1022);
    }

    /**
     * Pre-fills the form from name, area, email, phone_num and more_info. Of these, only more_info
     * is set before the getGuestInfo reply arrives. The popup is anchored centred on v's window.
     */
    public void initPopupWindowCRM(View v) {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.crm_activity_layout, null);
        crm_name = (EditText) contentView.findViewById(R.id.crm_name);
        crm_name.setText(name);
        /**
         * 省份
         */
        crm_area = (TextView) contentView.findViewById(R.id.crm_area);
        crm_area.setText(area);
        /**
         * 邮箱
         */
        crm_email = (EditText) contentView.findViewById(R.id.crm_email);
        crm_email.setText(email);
        crm_phone_num = (EditText) contentView.findViewById(R.id.crm_phone_num);
        crm_phone_num.setText(phone_num);
        /**
         * 详细信息
         */
        crm_more_info = (EditText) contentView.findViewById(R.id.crm_more_info);
        crm_more_info.setText(more_info);
        cancel_crm_btn = (Button) contentView.findViewById(R.id.cancel_crm);
        cancel_crm_btn.setOnClickListener(this);
        add_crm_btn = (Button) contentView.findViewById(R.id.add_crm);
        add_crm_btn.setOnClickListener(this);
        crm_area.setOnClickListener(this);
        crm_tips = (TextView) contentView.findViewById(R.id.crm_tips);

        SpannableStringBuilder style = new SpannableStringBuilder(crm_tips.getText().toString());
        ForegroundColorSpan purple = new ForegroundColorSpan(context.getResources().getColor(R.color.purple_color));
        // Colours characters 12 to 15 (end exclusive) of the tips text, so that text needs at
        // least 16 characters or setSpan throws.
        style.setSpan(purple, 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置指定位置textview的颜色
        crm_tips.setText(style);

        // 显示PopupWindow
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup was created focusable so its EditTexts can take input. Outside touches,
        // together with the background drawable set below, let a tap outside dismiss it.
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        // 设置背景图片
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));

        // 居中显示
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: the area label opens the area picker, cancel dismisses the popup,
        // and add runs the save with the current isFound.
        switch (v.getId()) {
            case R.id.crm_area:
                startmyarea(crm_area.getText().toString());
                break;
            case R.id.cancel_crm:
                popupWindow.dismiss();
                break;
            case R.id.add_crm:
                sendCrmPost(isFound);
                break;
            default:
                break;
        }
    }

    /**
     * 开启我的地区
     */
    private void startmyarea(String myarea) {
        // Passes the current area text under the same extra key that the 10088 handler later
        // reads, and starts SetMyArea with request code 1008.
        Intent intentStartMyArea = new Intent();
        intentStartMyArea.setClass(context, SetMyArea.class);
        intentStartMyArea.putExtra("save_listmyinformation",
                myarea);
        mActivity.startActivityForResult(
                intentStartMyArea, 1008);
    }

    /**
     * Checks run in order and the first failure shows a toast and stops. The name is required,
     * while email and phone are checked only when they are non-empty.
     */
    private void sendCrmPost(boolean isExist) {

        if (TextUtils.isEmpty(crm_name.getText().toString())) {
            Filestool.ShowToast(context, "请输入姓名");
        } else if ((!TextUtils.isEmpty(crm_email.getText().toString())) && !Filestool.isEmail(crm_email.getText().toString())) {
            Filestool.ShowToast(context, "请输入正确的邮箱");
        } else if ((!TextUtils.isEmpty(crm_phone_num.getText().toString())) && !Filestool.isMobileNO(crm_phone_num.getText().toString())) {
            Filestool.ShowToast(context, "请输入正确的手机号");
        } else {
            Http53PostClient http53PostClient = new Http53PostClient(context);

            // The signature concatenates the fixed prefix with the values in the same order they
            // are put into the LinkedHashMap below, which keeps insertion order, so params and key
            // stay aligned.
            String signstring = "YOUR_SIGN_SALT" + guestid + crm_name.getText().toString() + crm_phone_num.getText().toString() + crm_email.getText().toString() + province + city + crm_more_info.getText().toString() + id6d + companyid;
            String key = MD5Util.MD5(signstring);

            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("guest_id", guestid);
            params.put("name", crm_name.getText().toString());
            params.put("mobile", crm_phone_num.getText().toString());
            params.put("email", crm_email.getText().toString());
            params.put("province", province);
            params.put("city", city);
            params.put("remark", crm_more_info.getText().toString());
            params.put("id6d", id6d);
            params.put("company_id", companyid);
            android.util.Log.i("----crmg", params.toString());
            http53PostClient.setCallBackListener(new CrmGetCallBackListener());
            // Both branches post editGuest; only the flag differs, and it selects the 1024 or 1023
            // case in the callback.
            if (isExist) {
                http53PostClient.execute(Http53PostClient.CrmUrl + "action=editGuest" + "&key=" + key, params, 1024);
            } else {
                http53PostClient.execute(Http53PostClient.CrmUrl + "action=editGuest" + "&key=" + key, params, 1023);
            }
        }
    }

    /**
     * Writes the form's name as the nickname of the User row whose userid is guestid.
     */
    private void resetName() {
        boolean issuccess = sqlDbMethod.execSQL("update User set nickname = ? where userid =?",
                new String[]{crm_name.getText().toString(), guestid});
        // On success the new name goes to ChatFriend's handler as change_vistor_name and the popup
        // closes. On failure it stays open so the user can press add again.
        if (issuccess) {
            Message message = ChatFriend.getChatHandler().obtainMessage();
            message.what = ChatFriend.change_vistor_name;
            message.obj = crm_name.getText().toString();
            ChatFriend.getChatHandler().sendMessage(message);
            popupWindow.dismiss();

        } else {
            Filestool.ShowToast(context, "数据错误，请重试");
        }
    }

    /**
     * Routes each reply by the flag passed to execute. A reply whose JSON fails to parse is only
     * printed, and the form is left as it was.
     */
    class CrmGetCallBackListener implements Http53PostClient.CallBackListener {
        @Override
        public void onSuccess(int flag, String result) {
            // 得到服务器返回的具体内容
            switch (flag) {
                // Cases 1023 and 1024 behave the same: a code of "200" shows a toast and runs
                // resetName, and any other code does nothing.
                case 1023:
                    try {
                        JSONObject reply = new JSONObject(result);
                        android.util.Log.i("----crma", reply.toString());
                        String recode = reply.getString("code");
                        if ("200".equals(recode)) {
                            Filestool.ShowToast(context, "添加成功");
                            resetName();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Reads the "msg" array of visitor records and copies each one into the form's
                // fields and views.
                case 1022:  //name, mobile, email, province_zh, city_zh  remark
                    try {
                        JSONObject reply = new JSONObject(result);
                        android.util.Log.i("----crmg", reply.toString());
                        String recode = reply.getString("code");
                        JSONArray msg = reply.getJSONArray("msg");
                        android.util.Log.i("---msgarray", msg.toString());
                        // Each record overwrites the previous one, so the last record wins. A
                        // missing key throws JSONException and ends the loop before isFound is set
                        // for that record.
                        for (int i = 0; i < msg.length(); i++) {
                            JSONObject record = msg.getJSONObject(i);
                            name = record.getString("name");
                            crm_name.setText(name);
                            phone_num = record.getString("mobile");
                            crm_phone_num.setText(phone_num);
                            email = record.getString("email");
                            crm_email.setText(email);
                            province = record.getString("province_zh");
                            city = record.getString("city_zh");
                            String remark = record.getString("remark");
                            // Unlike the area handler, no separator is added here: province "A"
                            // and city "B" show as "AB".
                            area = province + city;
                            crm_area.setText(area);
                            // The remark is put before whatever text the box already holds: remark
                            // "R" and box text "X" give "RX".
                            more_info = remark + crm_more_info.getText().toString();
                            crm_more_info.setText(more_info);
                            isFound = true;
                        }
                        if ("200".equals(recode)) {

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1024:
                    try {
                        JSONObject reply = new JSONObject(result);
                        android.util.Log.i("----crm", reply.toString());
                        String recode = reply.getString("code");
                        if("200".equals(recode)){
                            Filestool.ShowToast(context,"添加成功");
                            resetName();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * A failed request shows nothing and leaves the form unchanged.
         */
        @Override
        public void onFailure(int flag, String callback) {
        }
    }
}
