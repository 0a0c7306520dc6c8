/*
 * Second page of the emoji picker. It looks up drawables b21 to b40 by field name through
 * reflection on R.drawable, adds a trailing delete icon and binds them to the grid with a
 * SimpleAdapter. A tap posts a message to ChatFriend's static handler with what set to
 * Second_Emoji and obj set to the tapped position. Position 0 is b21, and position 20 is the
 * delete icon.
 */
package com.galvatro.android53kf.activity.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.galvatro.android53kf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_second_emoji extends Fragment {

    private static final String TAG = "Fragment_first_emoji";
    private Activity activity;
    private List<Map<String, Integer>> expressionlist = new ArrayList<>();
    private GridView second_grid_view;

    public Fragment_second_emoji() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for the SimpleAdapter built in setAdapter.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_second_emoji, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list and the grid must both be ready before setAdapter binds them and setListener
        // attaches the tap handler.
        getExpressionImageList();

        initView();

        setAdapter();

        setListener();
    }

    private void initView() {
        second_grid_view = (GridView) getView().findViewById(R.id.second_emoji_grad_view);
    }

    private void setAdapter() {
        SimpleAdapter simpleAdapter = new SimpleAdapter(activity, expressionlist,
                R.layout.item_single_expression_layout, new String[]{"image"},
                new int[]{R.id.expression_img});
        second_grid_view.setAdapter(simpleAdapter);
    }

    private void setListener() {
        second_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taken from the handler's pool and sent back to that same handler.
                Message message = ChatFriend.getChatHandler().obtainMessage();
                message.what = ChatFriend.Second_Emoji;
                message.obj = i;
                ChatFriend.getChatHandler().sendMessage(message);
            }
        });
    }

    private void getExpressionImageList() {
        // Cleared so that a repeated onActivityCreated on the same instance does not duplicate the
        // icons.
        expressionlist.clear();
        try {
            for (int i = 1; i <= 20; i++) {
                Map<String, Integer> map = new HashMap<>();
                // The offset shifts this page by 20: i = 1 looks up b21 and i = 20 looks up b40. A
                // missing field ends the whole try, leaving no delete icon.
                map.put("image", Integer.parseInt(R.drawable.class.getDeclaredField("b" + (i + 20)).get(null).toString()));
                expressionlist.add(map);
            }
            // Added last, so it always sits at position 20 when all twenty icons are found.
            int delImg = Integer.parseInt(R.drawable.class.getDeclaredField("delete").get(null).toString());
            Map<String, Integer> m = new HashMap<>();
            m.put("image", delImg);
            expressionlist.add(m);
        } catch (Exception e) {
            Log.e(TAG, "getExpressionImageList： " + e.toString());
        }
    }
}
