/*
 * Keeps its own sorted copy of the visitor list and changes it only through messages handled on
 * the handler installed in onCreate. After each change it re-sorts using the overridable compare,
 * refreshes the adapter once the view exists, and sends the new count to WebVistorsActivity.
 * Subclasses share this logic but keep a separate static handler through setHandler.
 */
package com.kf.visitors.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.kf.visitors.adapter.VistorsViewAdapter;
import com.kf.visitors.entity.VistorsEntity;
import com.galvatro.android53kf.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * WebVistorsActivity's "by time" tab: the visitor list sorted by arrival time.
 * WebVistorsActivity drives it through getHandler(): 0 = sort (obj 0 ascending, 1 descending),
 * 1 = the whole list (List of VistorsEntity), 2 = one arriving visitor (may be null),
 * 3 = the khid of a visitor who left.
 */
public class WebVistorsFargmentTime extends Fragment implements Handler.Callback {

    /**
     * Static, so WebVistorsActivity can reach the tab without holding the fragment. The subclass
     * has its own field, so the two tabs never share one.
     */
    private static Handler handler;

    /**
     * Created lazily so a caller gets a handler even before onCreate has replaced it with one that
     * runs handleMessage.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    private List<VistorsEntity> listData = new ArrayList<VistorsEntity>();
    private VistorsViewAdapter adapter;
    // The newest first until the tab is tapped again (the first tap sends 0).
    private int sortType = 1;

    /**
     * Overridden by subclasses so onCreate stores the handler in the subclass's own static field.
     */
    protected void setHandler(Handler h) {
        handler = h;
    }

    /**
     * The order of this tab: arrival time (yyyy-MM-dd HH:mm:ss sorts as text).
     */
    protected int compare(VistorsEntity a, VistorsEntity b) {
        // String.valueOf turns a null time into the text "null", so comparing never throws on a
        // missing time.
        return String.valueOf(a.getLoadTime()).compareTo(String.valueOf(b.getLoadTime()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHandler(new Handler(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_vistors_list, container, false);
        // The adapter wraps listData itself, so the in-place clear, add and remove calls in
        // handleMessage only need notifyDataSetChanged.
        adapter = new VistorsViewAdapter(listData, getActivity());
        ((ListView) view.findViewById(R.id.web_vistors_list)).setAdapter(adapter);
        return view;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // A bare sort change is not reported back, because the count does not change.
                sortType = (Integer) msg.obj;
                break;
            case 1:
                listData.clear();
                listData.addAll((List<VistorsEntity>) msg.obj);
                break;
            case 2:
                // A null arrival is consumed without re-sorting or reporting a count.
                if (msg.obj == null) {
                    return true;
                }
                VistorsEntity entity = (VistorsEntity) msg.obj;
                // Removing any row with the same khid first keeps one row per visitor, so a
                // repeated arrival replaces the old row.
                removeVistor(entity.getKhid());
                listData.add(entity);
                break;
            case 3:
                removeVistor((String) msg.obj);
                break;
            default:
                return false;
        }
        Collections.sort(listData, new Comparator<VistorsEntity>() {
            @Override
            public int compare(VistorsEntity a, VistorsEntity b) {
                // Order 0 is ascending. Any other value swaps the arguments, so with page counts 3
                // and 7 the order is 3, 7 for 0 and 7, 3 for 1.
                return sortType == 0 ? WebVistorsFargmentTime.this.compare(a, b)
                        : WebVistorsFargmentTime.this.compare(b, a);
            }
        });
        // Messages can arrive before onCreateView has made the adapter, and the data is still kept
        // and sorted.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (msg.what != 0) {
            WebVistorsActivity.getHandler().sendMessage(Message.obtain(null, 1, listData.size()));
        }
        return true;
    }

    /**
     * Removes every match, not just the first, through the iterator so the list can shrink while
     * it is walked.
     */
    private void removeVistor(String khid) {
        for (Iterator<VistorsEntity> it = listData.iterator(); it.hasNext(); ) {
            if (it.next().getKhid().equals(khid)) {
                it.remove();
            }
        }
    }
}
