/*
 * Title bar fragment whose title, left text, background and right-side control come from layout
 * attributes read in onInflate and applied in FindView once the view exists. The saveflag
 * attribute chooses which right-side control is shown, and clicks on any of them go to a single
 * static listener registered through registeredLinstener. Text views, icon layouts, context and
 * listener are static, so the static setters act on the most recently built title and work only
 * after its FindView has run. The back area finishes the hosting activity.
 */
package com.galvatro.android53kf.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.loginmodule.LoginActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class fragmentTitle extends Fragment {
    private static final String TAG = "fragmentTitle";
    /*********头层参数**************/
    private CharSequence text;
    private CharSequence leftText;
    /**
     * Right-side mode from the cs14_saveflag attribute; it is -1 when the attribute is absent,
     * which shows no right-side control.
     */
    private int saveflag;
    private Drawable background;
    private LinearLayout fragmenttitle_bg_lt;

    private Activity activity;
    /**
     * Set by setContext and compared against 88 in setSaveflagavailable.
     */
    static int mflag;

    /******显示聊天窗口logo***********/
    private ImageButton fragmenttitle_btn;
    private ImageView chatfriend_detail_imv;
    /*******点版权窗口logo***************/
    private Button btn_copyright_titile;
    /*******修改保存logo***************/
    private Button fragmenttitile_saveflag_btn;
    /**
     * Static so the static setters can reach them; each FindView overwrites them, and they stay
     * null until a title with the matching saveflag has been built.
     */
    private static RelativeLayout save_show_icon, copyright_show_icon, chatfriend_show_icon;
    private RelativeLayout back_layout;
    /*********保存修改以后的logo显示值**************/
    private static TextView fragmenttitile_tv;
    private static TextView fragmenttitle_left_tv;
    /**
     * Application context kept by setContext; setSaveflagavailable reads configuration and colors
     * through it, so setContext must be called first.
     */
    public static Context mContext;
    //计时器
    private Timer timer;
    //* 防止按得两次导致返回两次
    private boolean mback = true;
    /**
     * Single shared listener; registering replaces the previous one, and with none registered the
     * right-side clicks do nothing.
     */
    private static onSaveBtnClickListener savebtnclickLinstener;

    public static void setText(String Text) {
        // Valid only after FindView has assigned fragmenttitile_tv.
        fragmenttitile_tv.setText(Text);
    }

    public static void setFragmenttitle_left_tv(String text) {
        fragmenttitle_left_tv.setText(text);
    }

    public interface onSaveBtnClickListener {
        public void onSaveBtnClick();
    }

    public static void registeredLinstener(onSaveBtnClickListener linstener) {
        savebtnclickLinstener = linstener;
    }

    public static void setFriendViewDetailGone() {
        if (chatfriend_show_icon != null) {
            chatfriend_show_icon.setVisibility(View.GONE);
        }

    }

    public static void setContext(Context context, int flag) {
        mContext = context.getApplicationContext();
        mflag = flag;
    }
    //保存按钮是否可以设置没加用户权限

    public static void setSaveflagavailable(boolean available) {
        // Does nothing until a save-type title has built save_show_icon.
        if (save_show_icon != null) {
            Button v = (Button) save_show_icon.findViewById(R.id.fragmenttitile_saveflag_btn);
            ConfigManger.getInstance(mContext).getString("dhzj_permission");
            // Visible only when mflag is 88 and the dhzj_permission setting is "admin" or "1",
            // since && binds tighter than ||; e.g. "admin" with mflag 3 leaves the button
            // invisible but still taking its space.
            if (("admin").equals(ConfigManger.getInstance(mContext).getString("dhzj_permission")) && mflag == 88
                    || ("1").equals(ConfigManger.getInstance(mContext).getString("dhzj_permission")) && mflag == 88) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
            // Availability is separate from visibility: unavailable greys the text, clears the tag
            // and stops clicks, while available makes it white, tags it true and clickable.
            if (!available) {
                v.setTextColor(mContext.getResources().getColor(R.color.gray8A8A8A));
                v.setTag(null);
                v.setClickable(false);
            } else {
                v.setTextColor(Color.WHITE);
                v.setTag(true);
                v.setClickable(true);
            }
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
                          Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        this.activity = activity;
        // 首先从常规属性解析
        TypedArray attrsArray = activity.obtainStyledAttributes(attrs,
                R.styleable.chuanshao);
        TypedArray attrsLeftArray = activity.obtainStyledAttributes(attrs,
                R.styleable.chuanshaoleft);
        text = attrsArray.getText(R.styleable.chuanshao_cs00_text);
        leftText = attrsLeftArray.getText(R.styleable.chuanshaoleft_csleft_text);
        background = attrsArray.getDrawable(R.styleable.chuanshao_cs06_background);
        Log.logD(TAG, "background:" + background);
        saveflag = attrsArray.getInt(R.styleable.chuanshao_cs14_saveflag, -1);
        Log.logD(TAG, "saveflag:" + saveflag);
        attrsArray.recycle();
        attrsLeftArray.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmenttitle_layout, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FindView();
    }

    /**
     * 找到view
     */
    private void FindView() {
        // 部分头部场景
        fragmenttitle_btn = (ImageButton) getView().findViewById(
                R.id.fragmenttitle_btn);
        // The static views are assigned here, so from now on the static setters act on this
        // instance's title.
        fragmenttitile_tv = (TextView) getView().findViewById(
                R.id.fragmenttitile_tv);
        fragmenttitile_tv.setText(text);
        fragmenttitle_left_tv = (TextView) getView().findViewById(
                R.id.fragmenttitle_lift_text);
        fragmenttitle_left_tv.setText(leftText);
        //退出
        back_layout = (RelativeLayout) getView().findViewById(
                R.id.back_layout);
        back_layout.setOnClickListener(new btnClicke());
        // 设置默认背景
        if (background != null) {
            fragmenttitle_bg_lt = (LinearLayout) getView().findViewById(
                    R.id.fragmenttitle_bg_lt);
            fragmenttitle_bg_lt.setBackgroundDrawable(background);
        }
        //部分需求编辑逻辑 所有标签混和处理
        if (saveflag == 11 || saveflag == 12 || saveflag == 14
                || saveflag == 15 || saveflag == 16 || saveflag == 17 || saveflag == 18 || saveflag == 19 || saveflag == 21) {
            save_show_icon = (RelativeLayout) getView().findViewById(
                    R.id.save_show_icon);
            save_show_icon.setVisibility(View.VISIBLE);
            fragmenttitile_saveflag_btn = (Button) getView().findViewById(
                    R.id.fragmenttitile_saveflag_btn);
            fragmenttitile_saveflag_btn.setOnClickListener(new btnClicke());
            if (saveflag == 14) {
                fragmenttitile_saveflag_btn.setText("查找");
            }
            if (saveflag == 18) {
                fragmenttitile_saveflag_btn.setText("转接");
            }
            if (saveflag == 19) {
                fragmenttitile_saveflag_btn.setText("提交");
            }
            if (saveflag == 21) {
                fragmenttitile_saveflag_btn.setText("重置");
            }
        } else if (saveflag == 13) {//版权需求逻辑
            copyright_show_icon = (RelativeLayout) getView().findViewById(
                    R.id.copyright_show_icon);
            copyright_show_icon.setVisibility(View.VISIBLE);
            btn_copyright_titile = (Button) getView().findViewById(
                    R.id.btn_copyright_titile);
            btn_copyright_titile
                    .setOnClickListener(new btnClicke());
        } else if (saveflag == 18) {//聊天窗口
            chatfriend_show_icon = (RelativeLayout) getView().findViewById(
                    R.id.chatfriend_show_icon);
            chatfriend_show_icon.setVisibility(View.VISIBLE);
            chatfriend_detail_imv = (ImageView) getView().findViewById(
                    R.id.chatfriend_detail_imv);
            chatfriend_detail_imv
                    .setOnClickListener(new btnClicke());

        }
    }

    /**
     * 点击事件监听器
     */
    class btnClicke implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_layout:
                    // A back press on the login screen starts a fresh LoginActivity before
                    // finishing; any other host is just finished.
                    String ActivityNamess = activity.getClass().getSimpleName();
                    if (("LoginActivity").equals(ActivityNamess)) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        activity.finish();
                    }
                    break;

                case R.id.fragmenttitle_btn://头部普通logo
                    String ActivityName = activity.getClass().getSimpleName();
                    if (("LoginActivity").equals(ActivityName)) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        activity.finish();
                    }
                    break;
                // All three right-side controls reach the same registered listener, which must
                // tell the cases apart itself.
                case R.id.fragmenttitile_saveflag_btn://部分内容编辑添加
                case R.id.btn_copyright_titile://设置版权
                case R.id.chatfriend_detail_imv://聊天窗口
                    clickSaveBtn();
                    break;
                default:
                    break;
            }
        }
    }

    private void clickSaveBtn() {
        if (savebtnclickLinstener != null) {
            savebtnclickLinstener.onSaveBtnClick();
        }
    }

    //模拟退出更新
    private void backevent() {
        // Sends the system back key (keycode 4) through the shell input command, then blocks
        // repeats for 1000 ms until Timertaskone resets mback.
        if (mback) {
            try {
                Runtime.getRuntime().exec("input keyevent 4");
                mback = false;
                timer = new Timer();
                timer.schedule(new Timertaskone(), 1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    class Timertaskone extends TimerTask {
        @Override
        public void run() {
            // Cancels both the timer and this task so the timer thread ends, then allows backevent
            // to run again.
            if (timer != null) {
                timer.cancel();
                cancel();
                Log.logD(TAG, "cancelTimer:");
                mback = true;
            }
        }
    }
}
