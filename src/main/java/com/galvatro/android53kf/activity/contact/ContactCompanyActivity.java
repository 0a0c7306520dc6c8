/*
 * Lists the colleagues of one company from the local database and opens a chat when one is tapped.
 * onCreate reads the three extras, runs the stored colleague query and turns each User into a
 * label. members keeps the same order as the labels, so a list position picks the matching User.
 * The click handler passes nickname, userid and the company id to ChatFriend, and onStart puts the
 * company name into the shared title.
 */
package com.galvatro.android53kf.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SQL;
import com.galvatro.android53kf.SqlliteDB.SqlDbMethod;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.chat.ChatFriend;
import com.galvatro.android53kf.activity.fragment.fragmentTitle;

import java.util.ArrayList;
import java.util.List;

/**
 * 公司同事：the agents of one company (extras Key_intent_Companyid, Key_intent_Companyname,
 * Key_intent_uid) as QCD stored them; a tap opens the chat with that colleague.
 */
public class ContactCompanyActivity extends MainFragmentActivity {

    private String companyid;
    private String companyname;
    private List<User> members;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_company);
        companyid = getIntent().getStringExtra("Key_intent_Companyid");
        companyname = getIntent().getStringExtra("Key_intent_Companyname");
        String uid = getIntent().getStringExtra("Key_intent_uid");

        // The four arguments bind in this order to the placeholders of
        // select_users_myCompanyfriend: the uid extra, the IsAble.True value, the text "kefu" and
        // the company id. Reordering them changes which rows match.
        members = SqlDbMethod.getInstance(getApplicationContext()).SelectSQL(
                SQL.SQLUser.select_users_myCompanyfriend,
                new String[]{uid, SQL.IsAble.True.getValue(), "kefu", companyid}, new User());
        // SelectSQL can return null, so null is replaced by an empty list; the adapter then shows
        // no rows and the click handler never indexes a null list.
        if (members == null) {
            members = new ArrayList<User>();
        }
        List<String> names = new ArrayList<String>();
        for (User user : members) {
            // A colleague with nickname kf and userid 1001 is shown as "kf(1001)".
            names.add(user.getNickname() + "(" + user.getUserid() + ")");
        }
        ListView listView = (ListView) findViewById(R.id.contact_company_listview);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_list_set,
                R.id.item_list_set_before_tv, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes members directly, which works because names was built from
                // members in the same order and neither list changes afterwards.
                User user = members.get(position);
                Intent intent = new Intent(ContactCompanyActivity.this, ChatFriend.class);
                intent.putExtra("nickname", user.getNickname());
                intent.putExtra("userid", user.getUserid());
                intent.putExtra("companyid", companyid);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is set in onStart rather than onCreate, so it is applied again each time this
        // screen comes back to the front.
        fragmentTitle.setText(companyname);
    }
}
