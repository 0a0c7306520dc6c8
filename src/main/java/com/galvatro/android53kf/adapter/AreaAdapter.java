/*
 * Fills the area picker lists from one list of any element type. Each row shows String.valueOf of
 * its element, so the text comes from the element's toString; Province and City both return their
 * name.
 */
package com.galvatro.android53kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import java.util.List;

/**
 * Rows of the area picker's lists (provinces in SetMyArea, cities in SetMyAreaCity): one name a row.
 */
public class AreaAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The wildcard type lets the same adapter take provinces or cities.
     */
    private List<?> areas;

    public AreaAdapter(Context context, List<?> areas) {
        this.inflater = LayoutInflater.from(context);
        this.areas = areas;
    }

    @Override
    public int getCount() {
        return areas.size();
    }

    @Override
    public Object getItem(int position) {
        return areas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a click handler indexes the same list with it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_set, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_list_set_before_tv)).setText(String.valueOf(areas.get(position)));
        return convertView;
    }
}
