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
 * Rows of the city list of SetMyAreaCity: one name a row.
 */
public class AreaAdapterCity extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Province.City> cities;

    public AreaAdapterCity(Context context, List<Province.City> cities) {
        this.inflater = LayoutInflater.from(context);
        this.cities = cities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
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
        ((TextView) convertView.findViewById(R.id.item_list_set_before_tv)).setText(cities.get(position).name);
        return convertView;
    }
}
