/*
 * Settings screen for notification reminders, in either "talk" or "vistor" mode as set by the
 * Intent extra "type". Three slip-button lists are filled from string arrays chosen by the mode. A
 * drop-down popup of six radio buttons lets the user pick a sound; the pick plays at once and its
 * file name is saved in ConfigManger under a key for the mode. OpenNotify shows or hides the extra
 * list when its switch changes. initData must run before FindView, because FindView and
 * getVoiceLabel read type, nameArray and list.
 */
package com.galvatro.android53kf.activity.set;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;
import com.galvatro.android53kf.adapter.ListSlipButtonAdaper;
import com.galvatro.android53kf.listener.ListSlipButtonListener;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 声音设置 --会话提醒设置
 */
public class VoiceSetting extends MainFragmentActivity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = VoiceSetting.class.getSimpleName();

    /**
     * Intent extra：为true时隐藏其他提醒设置
     */
    public static final String SHOW_OTHER_SETING = "com.galvatro.android53kf.activity.set.VoiceSetting.showother";

    private static final String VoiceName = "VoiceName";
    /**
     * File name of the chosen sound, such as dingdong.wav. It is not the display label.
     */
    private String chosen_voice_name = "";
    private TextView voice_Name_txView, set_voice_textView;
    private ConfigManger configManger;
    /**
     * Filled with the clicked view's screen coordinates when the popup is placed.
     */
    private int[] location;
    private LinearLayout voice_layout, voiceSetLayout;
    private RadioButton btClassics, btDingdong, btDengdeng, btBubble,
            btWindbell, btJow;
    private RadioButton voiceButtonTemp;
    private PopupWindow voicePopWindow;
    private String[] nameArray;
    private RadioGroup voiceRadioG;
    private ListView voiceListView;

    /**
     * Sound labels from voice_list_array. Index i here belongs to nameArray[i].
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private String type;

    private MediaPlayer mediaPlayer;
    private int popup_width;
    private int popup_height;
    private ListViewBychuanshao set_open_list, set_open_list_array,
            set_open_list_new;

    private ImageView icon_dropdown;
    private boolean showother;
    /**
     * Position of the last chosen sound in nameArray and list. playVoice uses it to pick the
     * label.
     */
    private int selectIndex = 0;
    private RelativeLayout lay_voice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_setting);
        configManger = ConfigManger.getInstance(this);
        location = new int[2];
        // Any exception during setup is only logged. The media player is created after the lists
        // are built.
        try {
            initData();
            FindView();
            showOpenbar();
            mediaPlayer = new MediaPlayer();

            if (showother) {
                openOther();
            } else {
                closeOther();
            }

        } catch (Exception e) {
            Log.e(TAG, "onCreate:" + e.toString());
        }
    }

    private void initData() {
        type = getIntent().getStringExtra("type");
        // showother is true only when the extra is explicitly false, so by default closeOther
        // hides the extra list.
        showother = !getIntent().getBooleanExtra(
                VoiceSetting.SHOW_OTHER_SETING, true);

        // This order must match the labels in voice_list_array and the indexes set in
        // onCheckedChanged.
        nameArray = new String[]{"notification_sound.wav", "dingdong.wav",
                "win8.wav", "shuipaosheng.wav", "dingling.wav", "zhonsheng.wav"};
        list = getData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onStart, so when open_talk_notify is true this hides the extra list
        // even though onStart just showed it for talk.
        if (configManger.getBool("open_talk_notify")) {
            set_open_list_new.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the Intent extras again on every start. A type other than talk or vistor leaves
        // the title and the extra list as they are.
        initData();
        if ("talk".equals(type)) {
            fragmentTitle.setText("会话提醒设置");
            set_open_list_new.setVisibility(View.VISIBLE);
        } else if ("vistor".equals(type)) {
            fragmentTitle.setText("访客提醒设置");
            set_open_list_new.setVisibility(View.GONE);
        }

    }

    private void FindView() {
        // 查询TextView
        voice_Name_txView = (TextView) findViewById(R.id.voice_value);
        // 查询布局
        set_open_list = (ListViewBychuanshao) findViewById(R.id.set_openbar);
        set_open_list_new = (ListViewBychuanshao) findViewById(R.id.set_openbar_new);
        set_open_list_array = (ListViewBychuanshao) findViewById(R.id.set_openbar_list);
        // The saved sound name comes from a key chosen by the mode. For any other type it stays
        // the empty string.
        if (type.equals("talk")) {
            chosen_voice_name = ConfigManger.getInstance(this).getString(
                    "notification_sound_name");
        } else if (type.equals("vistor")) {
            chosen_voice_name = ConfigManger.getInstance(this).getString(
                    "notification_vistor_sound_name");
        }
        lay_voice = (RelativeLayout) findViewById(R.id.layout_voice);
        lay_voice.setOnClickListener(this);
        icon_dropdown = (ImageView) findViewById(R.id.icon_dropdown);
        voice_Name_txView.setText(getVoiceLabel(chosen_voice_name));
        voiceSetLayout = (LinearLayout) findViewById(R.id.voice_set_layout);
    }

    private String getVoiceLabel(String name) {
        // Maps a file name to the label at the same index, for example win8.wav to the third
        // label. An empty name gives "声音" and an unknown name gives an empty label.
        if (!"".equals(name)) {
            for (int i = 0; i < nameArray.length; i++) {
                if (name.equals(nameArray[i])) {
                    return list.get(i).get(VoiceName).toString();
                }
            }
            return "";
        } else
            return "声音";

    }

    private String[] getVoiceItems_new() {

        // Only talk mode has items for the extra list. Other modes get an empty array, so that
        // list has no rows.
        if (type.equals("talk")) {

            return getResources().getStringArray(
                    R.array.set_talk_list_array_new);
        } else {
            return new String[]{};
        }

    }

    /**
     * The arrays for items and keys are paired by position for each mode.
     */
    private String[] getVoiceItems() {

        if (type.equals("talk")) {

            return getResources().getStringArray(R.array.set_talk_list_array);
        } else if (type.equals("vistor")) {
            return getResources().getStringArray(
                    R.array.set_vistor_Setting_list_array);
        } else {
            return new String[]{};
        }

    }

    private String[] getVoicekeys() {

        if (type.equals("talk")) {

            return getResources().getStringArray(
                    R.array.set_talk_Setting_list_array_key);
        } else if (type.equals("vistor")) {
            return getResources().getStringArray(
                    R.array.set_vistor_Setting_list_array_key);
        } else {
            return new String[]{};
        }

    }

    private String[] getVoicekeys_new() {

        if (type.equals("talk")) {

            return getResources().getStringArray(
                    R.array.set_talk_Setting_list_array_key_new);
        } else {
            return new String[]{};
        }

    }

    private String[] getOpenkeys() {

        if (type.equals("talk")) {

            return getResources().getStringArray(
                    R.array.set_open_talk_Notify_list_array_key);
        } else if (type.equals("vistor")) {
            return getResources().getStringArray(
                    R.array.set_open_vistor_Notify_list_array_key);
        } else {
            return new String[]{};
        }

    }

    private String[] getOpenItems() {

        if (type.equals("talk")) {

            return getResources().getStringArray(
                    R.array.set_open_talk_Notify_list_array);
        } else if (type.equals("vistor")) {
            return getResources().getStringArray(
                    R.array.set_open_vistor_Notify_list_array);
        } else {
            return new String[]{};
        }

    }

    private void openOther() {
        set_open_list_new.setVisibility(View.VISIBLE);
    }

    private void closeOther() {
        set_open_list_new.setVisibility(View.GONE);
    }

    private void showOpenbar() {
        // The top list uses OpenNotify, so flipping its switch also shows or hides the extra list.
        ListSlipButtonAdaper openList = new ListSlipButtonAdaper(
                new OpenNotify());
        // 设置适配器
        set_open_list.setAdapter(openList);

        ListSlipButtonAdaper newOpenList = new ListSlipButtonAdaper(
                new ListSlipButtonListener(this, getVoicekeys_new(),
                        getVoiceItems_new()));
        // 设置适配器
        set_open_list_new.setAdapter(newOpenList);

        ListSlipButtonAdaper listadaper = new ListSlipButtonAdaper(
                new ListSlipButtonListener(this, getVoicekeys(),
                        getVoiceItems()));
        // 设置适配器
        set_open_list_array.setAdapter(listadaper);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each case sets selectIndex before playVoice, because playVoice reads it to show the
        // matching label. The path is the SD path, a separator, the sound folder constant and the
        // file name.
        switch (checkedId) {

            case R.id.seting_talkvoice_btClassics:
                Log.i(TAG, "select seting_talkvoice_btClassics");
                String song = Filestool.getSDPath() + File.separator
                        + Constants.sPath_notify_voice
                        + "notification_sound.wav";
                selectIndex = 0;
                playVoice(song, "notification_sound.wav");
                break;
            case R.id.seting_talkvoice_btDingdong:
                Log.i(TAG, "select seting_talkvoice_btDingdong");
                String song1 = Filestool.getSDPath() + File.separator
                        + Constants.sPath_notify_voice + "dingdong.wav";
                selectIndex = 1;
                playVoice(song1, "dingdong.wav");
                break;
            case R.id.seting_talkvoice_btDengdeng:
                Log.i(TAG, "select seting_talkvoice_btDengdeng");
                String song2 = Filestool.getSDPath() + File.separator
                        + Constants.sPath_notify_voice + "win8.wav";
                selectIndex = 2;
                playVoice(song2, "win8.wav");
                break;
            case R.id.seting_talkvoice_btbubble:
                Log.i(TAG, "select seting_talkvoice_btbubble");
                String song3 = Filestool.getSDPath() + File.separator
                        + Constants.sPath_notify_voice + "shuipaosheng.wav";
                selectIndex = 3;
                playVoice(song3, "shuipaosheng.wav");
                break;
            case R.id.seting_talkvoice_btwindbell:
                Log.i(TAG, "select seting_talkvoice_btwindbell");
                String song4 = Filestool.getSDPath() + File.separator
                        + Constants.sPath_notify_voice + "dingling.wav";
                selectIndex = 4;
                playVoice(song4, "dingling.wav");
                break;
            case R.id.seting_talkvoice_btJow:
                Log.i(TAG, "select seting_talkvoice_btJow");
                String song5 = Filestool.getSDPath() + File.separator
                        + Constants.sPath_notify_voice + "zhonsheng.wav";
                selectIndex = 5;
                playVoice(song5, "zhonsheng.wav");
                break;
        }
    }

    /**
     * Checks the radio button for a saved file name and falls back to the classic sound for an
     * empty or unknown name. Because the group listener is already attached, a check change made
     * here is delivered to onCheckedChanged.
     */
    private void setRadioCheck(String name) {
        if ("dingdong.wav".equals(name)) {
            btDingdong.setChecked(true);
            voiceButtonTemp = btDingdong;
        } else if ("win8.wav".equals(name)) {
            btDengdeng.setChecked(true);
            voiceButtonTemp = btDengdeng;
        } else if ("shuipaosheng.wav".equals(name)) {
            btBubble.setChecked(true);
            voiceButtonTemp = btBubble;
        } else if ("dingling.wav".equals(name)) {
            btWindbell.setChecked(true);
            voiceButtonTemp = btWindbell;
        } else if ("zhonsheng.wav".equals(name)) {
            btJow.setChecked(true);
            voiceButtonTemp = btJow;
        } else {
            btClassics.setChecked(true);
            voiceButtonTemp = btClassics;
        }

    }

    private void playVoice(String path, String name) {
        // Stops any sound still playing so that picks made quickly one after another do not
        // overlap.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {

                if (type.equals("talk")) {
                    // The name is saved before the file is prepared, so it stays saved even if
                    // loading or playing throws. chosen_voice_name and the label change only when
                    // playback starts.
                    ConfigManger.getInstance(this)
                            .setString(
                                    "notification_sound_name",
                                    name);
                } else if (type.equals("vistor")) {
                    ConfigManger
                            .getInstance(this)
                            .setString(
                                    "notification_vistor_sound_name",
                                    name);

                }
                // reset returns the player to its idle state, so a new data source can be set on
                // each pick. prepare loads the file synchronously.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
                chosen_voice_name = name;
                // getData builds a fresh label list, and selectIndex picks the label that belongs
                // to the sound just played.
                voice_Name_txView.setText(getData().get(selectIndex)
                        .get(VoiceName).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_voice:
                // The first call builds the popup and measures popup_width, so the width is known
                // before the x position below is worked out.
                if (getVoiceWindow().isShowing()) {
                    getVoiceWindow().dismiss();
                } else {
                    // x lines up the popup's right edge with the drop-down icon's right edge, for
                    // example 900 + 60 - 400 = 560. y is the clicked row's top on screen.
                    v.getLocationOnScreen(location);
                    getVoiceWindow()
                            .showAtLocation(v, 0,
                                    (int) icon_dropdown.getX()
                                            + icon_dropdown.getWidth()
                                            - popup_width, location[1]);
                }
                break;
        }

    }

    /**
     * 获取声音选择PopupView
     */
    private PopupWindow getVoiceWindow() {
        // The popup and its radio buttons are built once and reused on later clicks.
        if (voicePopWindow == null) {
            // 加载PopupWindow布局文件
            View popupWindowView = LayoutInflater.from(this).inflate(
                    R.layout.spiner_window_layout, null, false);
            // 创建一个PopupWindow，宽高自适应内容，可获取焦点
            voicePopWindow = new PopupWindow(popupWindowView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 需要设置一下此参数，点击外边可消失 ,可以点击其他地方让其消失
            voicePopWindow.setBackgroundDrawable(new BitmapDrawable());

            // 初始化View控件
            voiceRadioG = (RadioGroup) popupWindowView
                    .findViewById(R.id.seting_talkvoice_radiogroup);

            voiceRadioG.setOnCheckedChangeListener(this);

            // 设置宽高
            popupWindowView.measure(0, 0);
            popup_width = popupWindowView.getMeasuredWidth();
            popup_height = popupWindowView.getMeasuredHeight();

            // 初始化Radiobutton
            btClassics = (RadioButton) popupWindowView
                    .findViewById(R.id.seting_talkvoice_btClassics);
            btDingdong = (RadioButton) popupWindowView
                    .findViewById(R.id.seting_talkvoice_btDingdong);
            btDengdeng = (RadioButton) popupWindowView
                    .findViewById(R.id.seting_talkvoice_btDengdeng);
            btBubble = (RadioButton) popupWindowView
                    .findViewById(R.id.seting_talkvoice_btbubble);
            btWindbell = (RadioButton) popupWindowView
                    .findViewById(R.id.seting_talkvoice_btwindbell);
            btJow = (RadioButton) popupWindowView
                    .findViewById(R.id.seting_talkvoice_btJow);
            setRadioCheck(chosen_voice_name);
        }
        return voicePopWindow;
    }

    /**
     * 生成声音名称列表
     */
    private List<Map<String, Object>> getData() {
        // The local list hides the field of the same name. Each call builds a new list from the
        // resource array.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        String[] listName = getResources()
                .getStringArray(R.array.voice_list_array);

        for (int i = 0; i < listName.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(VoiceName, listName[i]);
            list.add(map);
        }

        return list;

    }

    /**
     * 开启会话提醒
     */
    class OpenNotify extends ListSlipButtonListener {

        public OpenNotify() {
            // Takes the keys and items for the current mode, so type must be set before this runs.
            this(VoiceSetting.this, VoiceSetting.this.getOpenkeys(), VoiceSetting.this.getOpenItems());

        }

        public OpenNotify(Activity context, String[] keys, String[] items) {
            super(context, keys, items);
        }

        @Override
        public void onSwitched(boolean isSwitchOn, View slipButton, int pos) {
            // Turning the switch off shows the extra list and turning it on hides it. The base
            // class then receives the same event.
            if (!isSwitchOn) {
                openOther();
            } else {
                closeOther();
            }
            super.onSwitched(isSwitchOn, slipButton, pos);
        }

    }

}
