/*
 * Lists visitor details, with one value a row under a label. The label comes from
 * visitor_info_labels at the same index as the value, so the caller must add values in the label
 * order.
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
 * Rows of the visitor info popup: ip, duration, keyword, source and page, each under its label.
 */
public class ItemAdapter extends BaseAdapter {
	private List<String> items;
	private LayoutInflater mInflater;
	/**
	 * Loaded once in the constructor; it is not reloaded if the resources change.
	 */
	private String[] labels;

	public ItemAdapter(List<String> items, Context context) {
		this.items = items;
		this.mInflater = LayoutInflater.from(context);
		this.labels = context.getResources().getStringArray(R.array.visitor_info_labels);
	}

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
		// A recycled row is reused as it is; both texts are set again below, so no value from an
		// earlier row remains.
		View view = convertView != null ? convertView
				: mInflater.inflate(R.layout.item_visitor_info, parent, false);
		((TextView) view.findViewById(R.id.visitor_info_label)).setText(
				position < labels.length ? labels[position] : "");
		((TextView) view.findViewById(R.id.visitor_info_value)).setText(items.get(position));
		return view;
	}
}
