/*
 * Shows the single user found by a QUSR search and opens a chat with it. onCreate takes the reply
 * from the Intent. With no reply, a null userid or an empty userid, it shows a not-found text and
 * attaches no click handler, so openChat runs only when result has a userid.
 */
package com.galvatro.android53kf.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.SqlliteDB.Entities.User;
import com.galvatro.android53kf.SqlliteDB.SqlDbUser;
import com.galvatro.android53kf.Tcp53Response.Tcp53QUSRResponse;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.activity.chat.ChatFriend;

/**
 * 查询独立联系人的结果：shows the user of the QUSR reply (extra IntentKey_tcpQUSR); a tap stores the
 * user and opens the chat with it.
 */
public class ContactSearchResultActivity extends MainFragmentActivity {

    private Tcp53QUSRResponse result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search_result);
        result = (Tcp53QUSRResponse) getIntent().getSerializableExtra("IntentKey_tcpQUSR");
        TextView resultTv = (TextView) findViewById(R.id.contact_search_result_tv);
        if (result == null || result.getUserid() == null || "".equals(result.getUserid())) {
            resultTv.setText("没有找到该用户");
            return;
        }
        resultTv.setText(result.getNickname() + "(" + result.getUserid() + ")");
        resultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
    }

    /**
     * Stores the found user as a local User first, then starts ChatFriend; the same userid,
     * nickname and companyid go into both the stored row and the extras.
     */
    private void openChat() {
        User user = new User();
        user.setUserid(result.getUserid());
        user.setNickname(result.getNickname());
        user.setCompanyid(result.getCompanyid());
        SqlDbUser.getInstance(getApplicationContext()).insert(user);

        Intent intent = new Intent(this, ChatFriend.class);
        intent.putExtra("nickname", result.getNickname());
        intent.putExtra("userid", result.getUserid());
        intent.putExtra("companyid", result.getCompanyid());
        startActivity(intent);
    }
}
