/*
 * Shows, oldest first, every non-deleted stored message sent by or to one guest, each as a
 * two-line row with the sender and time above the text. Only the guestName and guestid extras are
 * read. The query matches the guest id against both sid and did, so the rows are not limited to
 * one talk.
 */
package com.galvatro.android53kf.activity.fragment;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.ChatMsgEntity;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.utils.ConfigManger;
import com.galvatro.android53kf.utils.TimerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One talk of the chat history (extras guestName, guestid, talk_id): the messages stored with that
 * guest, oldest first, each with its sender and time.
 */
public class TalkHistoryInfoActivity extends MainFragmentActivity {
    private String guestName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_history_info);
        guestName = getIntent().getStringExtra("guestName");
        String guestid = getIntent().getStringExtra("guestid");
        String myid = ConfigManger.getInstance(this).getString("UserId");
        // guestid is bound twice, once for the sid placeholder and once for the did placeholder;
        // rows with isdelete other than 0 are left out.
        List<ChatMsgEntity> entities = SqlDbMethod.getInstance(this).SelectSQL(
                "select * from Message m where m.isdelete = 0 and (m.sid = ? or m.did = ?) order by m.time ASC",
                new String[]{guestid, guestid}, new ChatMsgEntity());
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // A null result leaves rows empty, so the list shows nothing instead of failing.
        if (entities != null) {
            for (ChatMsgEntity entity : entities) {
                Map<String, String> row = new HashMap<String, String>();
                // The first line reads "我" when the message's sid equals the stored UserId and the
                // guest name otherwise, followed by two spaces and the formatted time.
                row.put("who", (myid.equals(entity.getSid()) ? "我" : guestName) + "  "
                        + TimerHelper.getInstance(this).setTimeViewdate(entity.getTime()));
                row.put("msg", entity.getMsg());
                rows.add(row);
            }
        }
        ListView listView = (ListView) findViewById(R.id.talk_history_info_list);
        // The keys who and msg map onto text1 and text2 of the platform two-line row, in that
        // order.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"who", "msg"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is set in onStart, so it is applied again each time this screen returns to the
        // front.
        fragmentTitle.setText(guestName);
    }
}
