/*
 * Page of recently used emoji. Its arguments carry a string array under "list", which is stored in
 * a static field. It builds a static catalogue of drawables b1 to b40 by reflection, then shows as
 * many catalogue icons as the array has entries, plus a delete icon. Only the array's length is
 * used: with three entries, the grid shows b1, b2, b3 and delete. A tap posts recent_Emoji and the
 * position to ChatFriend's handler.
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

public class Fragment_recent_emoji extends Fragment {

    private static final String TAG = "Fragment_recent_emoji";
    /**
     * Static, so the catalogue is shared by every instance and rebuilt each time any instance
     * reaches onActivityCreated.
     */
    private static List<Map<String, Integer>> expressionlist = new ArrayList<>();
    /**
     * Static, so it keeps the last array set by any instance.
     */
    private static String[] saveStr = new String[]{};
    private List<Map<String, Integer>> savedExpressionlist = new ArrayList<>();
    private GridView recent_grid_view;
    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Replaced only when arguments are supplied; otherwise the array from an earlier
            // instance, or the initial empty array, is used.
            saveStr = bundle.getStringArray("list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_recent_emoji, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The catalogue must exist before initView, because getList indexes into it.
        getExpressionImageList();

        initView();
    }

    private void initView() {
        recent_grid_view = (GridView) getView().findViewById(R.id.recent_emoji_grid_view);
        setView(getList(saveStr));
    }

    private void setView(List<Map<String, Integer>> exrlist) {
        // getList assigns savedExpressionlist only for a non-empty array, so an empty array leaves
        // the grid with no adapter and no click listener.
        if (savedExpressionlist.size() == 0 || null == savedExpressionlist)
            return;

        SimpleAdapter simpleAdapter = new SimpleAdapter(activity, exrlist,
                R.layout.item_single_expression_layout, new String[]{"image"},
                new int[]{R.id.expression_img});
        recent_grid_view.setAdapter(simpleAdapter);
        recent_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Message message = ChatFriend.getChatHandler().obtainMessage();
                message.what = ChatFriend.recent_Emoji;
                message.obj = i;
                ChatFriend.getChatHandler().sendMessage(message);
            }
        });
    }

    private List<Map<String, Integer>> getList(String[] saveStr) {
        if (saveStr.length != 0) {
            savedExpressionlist = new ArrayList<>();
            for (int i = 0; i < saveStr.length; i++) {
                // Entry i takes catalogue icon i, so the array must not be longer than the number
                // of icons the catalogue holds.
                savedExpressionlist.add(expressionlist.get(i));
            }
            try {
                // The delete icon always comes last, after the recent icons.
                int delImg = Integer.parseInt(R.drawable.class.getDeclaredField("delete").get(null).toString());
                Map<String, Integer> m = new HashMap<>();
                m.put("image", delImg);
                savedExpressionlist.add(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return savedExpressionlist;
        } else {
            return null;
        }
    }

    private void getExpressionImageList() {
        expressionlist.clear();
        // A missing field ends the loop, so the catalogue holds only the unbroken run of icons
        // counting up from b1.
        for (int i = 1; i <= 40; i++) {
            try {
                Map<String, Integer> map = new HashMap<>();
                map.put("image", Integer.parseInt(R.drawable.class.getDeclaredField("b" + i).get(null).toString()));
                expressionlist.add(map);
            } catch (Exception e) {
                Log.e(TAG, "getExpressionImageList： " + e.toString());
                break;
            }
        }
    }
}
