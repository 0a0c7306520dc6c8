/*
 * First page of the emoji picker. Once the host activity is created, it finds the grid and looks
 * up drawables b1 to b20 by field name through reflection on R.drawable, then adds a trailing
 * delete icon and binds them all with a SimpleAdapter. A tap posts a message to ChatFriend's
 * static handler with what set to First_Emoji and obj set to the tapped position, so position 20
 * is the delete icon.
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

public class Fragment_first_emoji extends Fragment {

    private static final String TAG = "Fragment_first_emoji";
    private Activity activity;
    private List<Map<String, Integer>> expressionlist = new ArrayList<>();
    private GridView first_grid_view;

    public Fragment_first_emoji() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for the SimpleAdapter built in setGridView.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_first_emoji, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid must be found before setGridView and setListener use it, and the list must be
        // filled before the adapter is built.
        initView();

        getExpressionImageList();

        setGridView();

        setListener();
    }

    private void initView() {
        first_grid_view = (GridView) getView().findViewById(R.id.first_emoji_grid_view);
    }

    private void getExpressionImageList() {
        // Cleared because onActivityCreated can run again on the same instance, which would
        // otherwise duplicate the icons.
        expressionlist.clear();
        try {
            for (int i = 1; i <= 20; i++) {
                Map<String, Integer> map = new HashMap<>();
                // Reading the static R.drawable field gives its resource id. If any field is
                // missing, the exception ends the whole try, leaving only the icons found so far
                // and no delete icon.
                map.put("image", Integer.parseInt(R.drawable.class.getDeclaredField("b" + i).get(null).toString()));
                expressionlist.add(map);
            }

            int delImg = Integer.parseInt(R.drawable.class.getDeclaredField("delete").get(null).toString());
            Map<String, Integer> m = new HashMap<>();
            m.put("image", delImg);
            expressionlist.add(m);
        } catch (Exception e) {
            Log.e(TAG, "getExpressionImageList： " + e.toString());
        }
    }

    private void setGridView() {
        SimpleAdapter simpleAdapter = new SimpleAdapter(activity, expressionlist,
                R.layout.item_single_expression_layout, new String[]{"image"},
                new int[]{R.id.expression_img});
        first_grid_view.setAdapter(simpleAdapter);
    }

    private void setListener() {
        first_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Message message = new Message();
                message.what = ChatFriend.First_Emoji;
                message.obj = i;
                // Positions 0 to 19 correspond to b1 to b20; ChatFriend decides what each position
                // inserts.
                ChatFriend.getChatHandler().sendMessage(message);
            }
        });
    }
}
