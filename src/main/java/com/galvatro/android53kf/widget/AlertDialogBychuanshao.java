package com.galvatro.android53kf.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Titled list of choices. Each row view carries its AlertDialogItemMessage as tag, which the
 * item listener reads.
 */
public class AlertDialogBychuanshao extends Dialog {

    public AlertDialogBychuanshao(Context context, String title,
                                  final List<AlertDialogItemMessage> items,
                                  AdapterView.OnItemClickListener listener) {
        super(context);
        setTitle(title);
        ListView listView = new ListView(context);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                ((TextView) convertView).setText(items.get(position).getText());
                convertView.setTag(items.get(position));
                return convertView;
            }
        });
        listView.setOnItemClickListener(listener);
        setContentView(listView);
    }
}
