/*
 * Builds the common settings screen, with two lists. On each creation it first copies the bundled
 * notification sounds to the SD card. Plain rows come from common_set_array, and a tap opens a
 * sub-screen chosen by the row's position. Switch rows pair common_switch_key with the labels of
 * common_switch_array, through ListSlipButtonListener and ListSlipButtonAdaper. Every resume
 * stores 2 under CurrentShowing.
 */
package com.galvatro.android53kf.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.adapter.ListSlipButtonAdaper;
import com.galvatro.android53kf.listener.ListSlipButtonListener;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.Constants;
import com.galvatro.android53kf.utils.Filestool;
import com.galvatro.android53kf.widget.ListViewBychuanshao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用设置: font size, talk and visitor notification, share, and the switches that the chat reads
 * (common_switch_key). This is page 2 of ListSlipButtonListener, which then saves the switches here
 * and in VoiceSetting.
 */
public class CommonSetting extends MainFragmentActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "CommonSetting";
    /**
     * Map key holding each row's label; SimpleAdapter uses it as the from-key that binds the label
     * to item_list_set_before_tv.
     */
    private static final String BeginName = "beginName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_setting);
        // Runs before the lists are built, on every creation; files already on the card are
        // skipped, so later runs copy only what is missing.
        copyNotifySounds();

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // One map per string, in array order, so the index of a string is the position that
        // onItemClick receives.
        for (String name : getResources().getStringArray(R.array.common_set_array)) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(BeginName, name);
            rows.add(map);
        }
        ListViewBychuanshao setList = (ListViewBychuanshao) findViewById(R.id.common_set_list);
        setList.setAdapter(new SimpleAdapter(this, rows, R.layout.item_list_set,
                new String[]{BeginName}, new int[]{R.id.item_list_set_before_tv}));
        setList.setOnItemClickListener(this);

        ListViewBychuanshao switchList = (ListViewBychuanshao) findViewById(R.id.common_switch_list);
        // The key and label arrays are matched by index, so they must keep the same length and
        // order.
        switchList.setAdapter(new ListSlipButtonAdaper(new ListSlipButtonListener(this,
                getResources().getStringArray(R.array.common_switch_key),
                getResources().getStringArray(R.array.common_switch_array))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than once, so coming back to this screen restores 2 whatever
        // was stored meanwhile.
        config.setInt(ConfigManger.CurrentShowing, 2);
    }

    /** Rows in the order of R.array.common_set_array. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past 3 fall to default and do nothing.
        switch (position) {
            case 0:
                startActivity(new Intent(this, SetfontActivity.class));
                break;
            case 1:
                // Only the talk entry passes SHOW_OTHER_SETING as false; the visitor entry leaves
                // it unset, so VoiceSetting sees its own default.
                startActivity(new Intent(this, VoiceSetting.class).putExtra("type", "talk")
                        .putExtra(VoiceSetting.SHOW_OTHER_SETING, false));
                break;
            case 2:
                startActivity(new Intent(this, VoiceSetting.class).putExtra("type", "vistor"));
                break;
            case 3:
                startActivity(new Intent(this, ShareActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Copies the notification sounds of assets/notify to SD/Constants.sPath_notify_voice, where
     * VoiceSetting and Notification53Manager play them. A sound can only be chosen from here.
     */
    private void copyNotifySounds() {
        try {
            // Names in the assets notify folder; each one maps to a file of the same name under
            // the notify path on the card.
            for (String name : getAssets().list("notify")) {
                File file = new File(Filestool.getSDPath(), Constants.sPath_notify_voice + name);
                // An existing file is never overwritten, even when the bundled sound with that
                // name differs.
                if (file.exists())
                    continue;
                // Creates the folder path on the first copy; when the folders already exist,
                // mkdirs simply returns false.
                file.getParentFile().mkdirs();
                InputStream is = getAssets().open("notify/" + name);
                OutputStream os = new FileOutputStream(file);
                // Copies in 4096-byte chunks and writes only the n bytes read, so a last partial
                // chunk is not padded.
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) != -1; )
                    os.write(buf, 0, n);
                os.close();
                is.close();
            }
        } catch (Exception e) {
            // Any failure ends the loop for this run and is only logged; the screen still opens.
            Log.e(TAG, "copyNotifySounds: " + e.toString());
        }
    }
}
