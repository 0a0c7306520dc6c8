/*
 * Shows the quick phrases of one group, one row per map. Only the content value is displayed; a
 * row is reused when offered and its text is set again.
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
import java.util.Map;

/**
 * Quick phrases of one group; each map holds "content" (the phrase) and "advance".
 */
public class PhraseBookListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Held by reference, so edits by the caller show after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> data;

	public PhraseBookListAdapter(Context context, List<Map<String, Object>> data) {
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered.
		View view = convertView != null ? convertView
				: mInflater.inflate(R.layout.item_phrase_content, parent, false);
		((TextView) view.findViewById(R.id.phrase_content_tv)).setText(
				String.valueOf(data.get(position).get("content")));
		return view;
	}
}
