/*
 * Shows one picture full screen. It reads a URL string from the intent extra keyed by showPic,
 * loads it into the image view with Glide and attaches a MulitPointTouchListener to that view.
 * When the extra is missing or empty, the screen closes at once.
 */
package com.galvatro.android53kf.activity.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galvatro.android53kf.R;
import com.galvatro.android53kf.activity.MainFragmentActivity;
import com.galvatro.android53kf.utils.MulitPointTouchListener;

public class ChatFriendShowPic extends MainFragmentActivity {

    private ImageView chat_showpic_img;
    /**
     * Extra key under which callers put the URL of the picture to show.
     */
    public static final String showPic = "ShowPic";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_friend_show_pic);
        chat_showpic_img = (ImageView) findViewById(R.id.chat_showpic_img);
        String picUrl = getIntent().getStringExtra(ChatFriendShowPic.showPic);
        if (!TextUtils.isEmpty(picUrl)) {
            if (picUrl != null) {
                Glide.with(this).load(picUrl).into(chat_showpic_img);
                //图片的放大缩小移动
                chat_showpic_img.setOnTouchListener(new MulitPointTouchListener(chat_showpic_img));
            } else {
                finish();
            }
        } else {
            // A null or empty URL leaves nothing to show, so the activity finishes straight away.
            finish();
        }
    }
}
