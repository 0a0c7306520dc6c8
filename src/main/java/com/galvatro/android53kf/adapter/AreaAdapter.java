package com.galvatro.android53kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvatro.android53kf.R;
import com.galvatro.android53kf.area.Province;

import java.util.List;

/**
 * Rows of the province list of SetMyArea: one name a row.
 */
public class AreaAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Province> provinces;

    public AreaAdapter(Context context, List<Province> provinces) {
        this.inflater = LayoutInflater.from(context);
        this.provinces = provinces;
    }

    @Override
    public int getCount() {
        return provinces.size();
    }

    @Override
    public Object getItem(int position) {
        return provinces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_set, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_list_set_before_tv)).setText(provinces.get(position).name);
        return convertView;
    }
}
