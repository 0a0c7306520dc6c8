/*
 * Handles the toggles of a list of slip switches, acting on the page number stored in the config
 * under currentShowing. On page 1 the first switch posts a bind or unbind request, and the nested
 * callback either saves the result as bind_phone or flips the switch back. On page 2 each switch's
 * state is saved under the key matching its position. The slipButton and requestedOn fields carry
 * the switch and the requested state from onSwitched to the callback, so a second toggle before a
 * reply overwrites them.
 */
package com.galvatro.android53kf.listener;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.galvatro.android53kf.http53client.Http53PostClient;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.SlipButtonBychuanshao;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解决开关按钮的一些问题
 * 注意：需要在配置中设置当前是哪个页面（currentShowing）
 */
public class ListSlipButtonListener implements SlipButtonBychuanshao.OnSwitchListener {

    /**
     * Set when a page-1 request is about to be sent; the callback uses it to flip the switch back
     * when the request does not succeed.
     */
    private SlipButtonBychuanshao slipButton;
    private ConfigManger config;
    private Activity context;
    private String[] keys;
    private String[] items;
    private boolean showToast = true;
    /**
     * The state the last request asked for: true for bind, false for unbind.
     */
    private boolean requestedOn = false;
    private Http53PostClient http53PostClient;

    public ListSlipButtonListener(Activity context, String[] keys,
                                  String[] items) {
        // keys[i] is the config key and items[i] the label for the switch at position i, so both
        // arrays must be the same length.
        if (keys.length != items.length)
            throw new IllegalArgumentException("keys 和 items 必须相等，且可以会保存到配置文件中的key值");
        this.context = context;
        this.keys = keys;
        this.items = items;
        config = ConfigManger.getInstance(context);
        http53PostClient = new Http53PostClient(context);
        http53PostClient.setCallBackListener(new MyCallBackListener());
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    @Override
    public void onSwitched(boolean on, View buttonView, int position) {

        String msg;
        // On page 1 the switch sends a request and waits for the server; on page 2 it is stored
        // locally. Any other page value, or a position other than 0 on page 1, does nothing.
        int current= config.getInt("currentShowing");
        if(current==1)
            //更新绑定手机=1;应用功能=2
            switch (position) {
                case 0:
                    // Kept before the network check so that the callback can reach the switch that
                    // sent the request.
                    slipButton = (SlipButtonBychuanshao) buttonView;
                    if (on) {
                        Map<String,String> params = new HashMap<String,String>();
                        params.put("action","BindPhone");
                        params.put("account",config.getString("Account"));
                        // Only the bind request carries the device id; unbind sends account, app
                        // key and cmd.
                        params.put("device_id", Filestool.getDeviceIdS(context));
                        params.put("app_key","YOUR_APP_KEY");
                        params.put("cmd","bind");
                        if (Filestool.isConnect(context)) {
                            // The request code 1445 is passed along, but the callbacks do not look
                            // at it.
                            http53PostClient.execute(Http53PostClient.BindPhone_URL, params, 1445);
                            // When offline nothing is sent and the switch is set back to off, so
                            // requestedOn keeps its old value.
                            requestedOn = on;
                        } else {
                            Toast.makeText(context, "未连接网络", Toast.LENGTH_SHORT).show();
                            ((SlipButtonBychuanshao)buttonView).updateSwitchState(false);
                        }
                    } else {
                        Map<String,String> params = new HashMap<String,String>();
                        params.put("action","BindPhone");
                        params.put("account",config.getString("Account"));
                        params.put("app_key","YOUR_APP_KEY");
                        params.put("cmd", "unbind");
                        if (Filestool.isConnect(context)) {
                            http53PostClient.execute(Http53PostClient.BindPhone_URL, params, 1445);
                            requestedOn = on;
                        } else {
                            Toast.makeText(context, "未连接网络", Toast.LENGTH_SHORT).show();
                            ((SlipButtonBychuanshao)buttonView).updateSwitchState(true);
                        }
                    }
                    break;
            }
         else if(current==2)
            {
                    // position indexes both items and keys; a value outside the arrays throws
                    // ArrayIndexOutOfBoundsException.
                    if (on)
                        msg = "开启了" + items[position];
                    else
                        msg = "关闭了" + items[position];

                    if (showToast)
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    config.setBool(keys[position], on);
        }
    }

    public Activity getActivity() {
        return context;
    }

    public String[] getItems() {
        return items;
    }

    public String[] getKeys() {
        return keys;
    }

    class MyCallBackListener implements Http53PostClient.CallBackListener {
        @Override
        public void onSuccess(int requestCode, String jsonData) {

            // If the reply is not JSON or lacks server_response.details.code, status_code stays
            // empty and the default branch runs, showing whatever msg was read (possibly empty)
            // and reverting the switch.
            String status_code = "";
            String msg = "";
            try {
                JSONObject jobj = new JSONObject(jsonData);
                JSONObject data = jobj.getJSONObject("server_response").getJSONObject("details");
                status_code = data.getString("code");
                msg = data.getString("msg");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Only code "1" counts as success; bind_phone is then set to requestedOn, so a
            // successful unbind stores false.
            switch (status_code) {
                case "1":
                    if(requestedOn)
                    {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        config.setBool("bind_phone", requestedOn);
                    }
                    else
                    {
                        Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
                        config.setBool("bind_phone", requestedOn);
                    }

                    break;
                default:
                    Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
                    // A failed bind turns the switch off and a failed unbind turns it back on,
                    // leaving bind_phone unchanged.
                    if(requestedOn)
                        slipButton.updateSwitchState(false);
                    else
                        slipButton.updateSwitchState(true);
                    break;
            }
        }

        @Override
        public void onFailure(int requestCode, String content) {
            // A transport failure reverts the switch the same way as a non-success code.
            Toast.makeText(context, "失败！", Toast.LENGTH_SHORT).show();
            if(requestedOn)
                slipButton.updateSwitchState(false);
            else
                slipButton.updateSwitchState(true);
        }

    }

}
